/*
 * Runnable that runs bsOpenPageCallback(), with no arguments, in the activity's WebView.
 */
package shell;

import my.gov.norlenix.smbips.PAGE_Webview;

public class ReturnRunnable implements Runnable {

    public PAGE_Webview activity;

    public ReturnRunnable(PAGE_Webview activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.webView.loadUrl("javascript:bsOpenPageCallback()");
    }
}
