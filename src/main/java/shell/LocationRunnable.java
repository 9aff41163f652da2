/*
 * Runnable that calls bsIsLocationServiceEnableCallback with the status, the request code and
 * enabled as a quoted string. For example, ret 1, code 3 and enabled false give
 * bsIsLocationServiceEnableCallback(1, 3, 'false').
 */
package shell;

import my.gov.norlenix.smbips.PAGE_Webview;

public class LocationRunnable implements Runnable {

    public PAGE_Webview activity;
    public int ret;
    public int requestCode;
    public boolean enabled;

    public LocationRunnable(PAGE_Webview activity, int ret, int requestCode, boolean enabled) {
        this.activity = activity;
        this.ret = ret;
        this.requestCode = requestCode;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        activity.webView.loadUrl("javascript:bsIsLocationServiceEnableCallback(" + ret + ", " + requestCode + ", '" + enabled + "')");
    }
}
