/*
 * Handles the result of the Play update check. When a flexible update is available, it registers
 * the activity's install listener and starts the flexible flow. When an update has already been
 * downloaded, it shows the update snackbar instead. Any exception is only printed.
 */
package updates;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import my.gov.norlenix.smbips.PAGE_Webview;

public class UpdateInfoCallback implements OnSuccessListener<AppUpdateInfo> {

    public PAGE_Webview activity;

    public UpdateInfoCallback(PAGE_Webview activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(AppUpdateInfo appUpdateInfo) {
        try {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                // The listener is registered before the flow starts, so install status changes
                // from this download reach it.
                activity.appUpdateManager.registerListener(activity.updateListener);
                // 999 is the request code under which the flow's result returns to the activity.
                activity.appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, activity, 999);
            } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                PAGE_Webview.showUpdateSnackbar(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
