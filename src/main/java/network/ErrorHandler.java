/*
 * Shows an ErrorDialog with the given message and an OK button that dismisses it. The work is
 * posted to the main looper, so showError may be called from any thread while the dialog is still
 * built and shown on the main thread.
 */
package network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import dialogs.ErrorDialog;
import my.gov.norlenix.smbips.R;

public class ErrorHandler {

    public Context context;

    public ErrorHandler(Context context) {
        this.context = context;
    }

    // Called from OkHttp's thread: the dialog shows on the main thread
    public void showError(String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    ErrorDialog errorDialog = new ErrorDialog();
                    errorDialog.message = message;
                    errorDialog.buttonText = context.getString(R.string.SYSTEM_OK);
                    errorDialog.buttonListener = new DismissListener();
                    // context must be a FragmentActivity to supply a fragment manager. Any other
                    // context, or a state in which showing fails, ends in the catch and is only
                    // printed.
                    errorDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "ErrorHelper");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
