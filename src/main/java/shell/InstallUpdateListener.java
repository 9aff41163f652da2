/*
 * Click listener that tells the activity's AppUpdateManager to complete a downloaded flexible
 * update, which installs it and restarts the app.
 */
package shell;

import android.view.View;

import my.gov.norlenix.smbips.PAGE_Webview;

public class InstallUpdateListener implements View.OnClickListener {

    public PAGE_Webview activity;

    public InstallUpdateListener(PAGE_Webview activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.appUpdateManager.completeUpdate();
    }
}
