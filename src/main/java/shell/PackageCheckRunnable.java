/*
 * Runnable that calls the page's bsIsAppInstalledCallback with the status, the request code and
 * found as a quoted string. For example, ret 1, code 2 and found true give (1, 2, 'true').
 */
package shell;

import my.gov.norlenix.smbips.PAGE_Webview;

public class PackageCheckRunnable implements Runnable {

    public PAGE_Webview activity;
    public int ret;
    public int requestCode;
    public boolean found;

    public PackageCheckRunnable(PAGE_Webview activity, int ret, int requestCode, boolean found) {
        this.activity = activity;
        this.ret = ret;
        this.requestCode = requestCode;
        this.found = found;
    }

    @Override
    public void run() {
        activity.webView.loadUrl("javascript:bsIsAppInstalledCallback(" + ret + ", " + requestCode + ", '" + found + "')");
    }
}
