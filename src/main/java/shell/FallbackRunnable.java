/*
 * Runnable that answers the page's bsOpenAppCallback with status 1 or 0 taken from found, the
 * request code, and found again as 'true' or 'false'.
 */
package shell;

import my.gov.norlenix.smbips.PAGE_Webview;

public class FallbackRunnable implements Runnable {

    public PAGE_Webview activity;
    public int requestCode;
    public boolean found;

    public FallbackRunnable(PAGE_Webview activity, int requestCode, boolean found) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.found = found;
    }

    @Override
    public void run() {
        activity.webView.loadUrl("javascript:bsOpenAppCallback(" + (found ? 1 : 0) + ", " + requestCode + ", '" + found + "')");
    }
}
