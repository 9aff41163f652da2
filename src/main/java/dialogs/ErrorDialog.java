/*
 * A DialogFragment that shows an AlertDialog with one positive button. The caller fills message,
 * buttonText and buttonListener before calling show, because onCreateDialog reads them only when
 * the dialog is built.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ErrorDialog extends DialogFragment {

    public String message;
    public String buttonText;
    public DialogInterface.OnClickListener buttonListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setPositiveButton(buttonText, buttonListener)
                .create();
    }
}
