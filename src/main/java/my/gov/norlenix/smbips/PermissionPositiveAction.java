/*
 * Click listener for a permission dialog's positive button. It opens the system app-details
 * settings screen for this app's own package, where the user can grant permissions. A failure to
 * start that screen is only printed.
 */
package my.gov.norlenix.smbips;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionPositiveAction implements DialogInterface.OnClickListener {

    public PAGE_Webview activity;

    public PermissionPositiveAction(PAGE_Webview activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
