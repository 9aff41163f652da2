/*
 * A LoadingDialog whose message is always the SYSTEM_LOADING string, set just before the parent
 * builds the progress dialog.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import my.gov.norlenix.smbips.R;

public class DownloadingDialog extends LoadingDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        message = getString(R.string.SYSTEM_LOADING);
        return super.onCreateDialog(savedInstanceState);
    }
}
