/*
 * Runnable that loads the activity's offlineUrl into its WebView, replacing the page currently
 * shown.
 */
package shell;

import my.gov.norlenix.smbips.PAGE_Webview;

public class ErrorRetryRunnable implements Runnable {

    public PAGE_Webview activity;

    public ErrorRetryRunnable(PAGE_Webview activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.webView.loadUrl(activity.offlineUrl);
    }
}
