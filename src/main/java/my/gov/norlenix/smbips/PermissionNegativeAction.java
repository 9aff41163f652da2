/*
 * Click listener for a permission dialog's negative button; it finishes the PAGE_Webview it was
 * built with.
 */
package my.gov.norlenix.smbips;

import android.content.DialogInterface;

public class PermissionNegativeAction implements DialogInterface.OnClickListener {

    public PAGE_Webview activity;

    public PermissionNegativeAction(PAGE_Webview activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
