package results;

import android.app.Activity;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import my.gov.norlenix.smbips.PAGE_Webview;

public class PickerResultCallback implements ActivityResultCallback<ActivityResult> {

    public PAGE_Webview activity;

    public PickerResultCallback(PAGE_Webview activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Delivers only on RESULT_OK with data and a pending chooser callback.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null
                && activity.fileChooserCallback != null) {
            // Passes one URI, the result intent's getData().
            activity.fileChooserCallback.onReceiveValue(new Uri[]{result.getData().getData()});
            // Cleared after use, because a file chooser callback takes a single value.
            activity.fileChooserCallback = null;
        }
    }
}
