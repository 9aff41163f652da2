/*
 * Runnable that reloads whatever page the activity's WebView currently shows.
 */
package shell;

import my.gov.norlenix.smbips.PAGE_Webview;

public class PageReloadRunnable implements Runnable {

    public PAGE_Webview activity;

    public PageReloadRunnable(PAGE_Webview activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.webView.reload();
    }
}
