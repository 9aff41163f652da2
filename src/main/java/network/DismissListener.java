/*
 * A dialog button listener that only dismisses the dialog it belongs to.
 */
package network;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
