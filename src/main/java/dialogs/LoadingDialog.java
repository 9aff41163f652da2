/*
 * A DialogFragment that wraps a ProgressDialog. message must be set before the dialog is created;
 * a subclass may set it in onCreateDialog before calling super.
 */
package dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class LoadingDialog extends DialogFragment {

    public String message;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(requireContext());
        dialog.setMessage(message);
        return dialog;
    }
}
