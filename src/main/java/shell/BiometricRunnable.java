/*
 * Runnable that calls the page's bsIsBiometricEnableCallback with the option, the request code and
 * canDo as a quoted string. For example, option 1, code 7 and canDo true run
 * bsIsBiometricEnableCallback(1, 7, 'true').
 */
package shell;

import my.gov.norlenix.smbips.PAGE_Webview;

public class BiometricRunnable implements Runnable {

    public PAGE_Webview activity;
    public int option;
    public int requestCode;
    public boolean canDo;

    public BiometricRunnable(PAGE_Webview activity, int option, int requestCode, boolean canDo) {
        this.activity = activity;
        this.option = option;
        this.requestCode = requestCode;
        this.canDo = canDo;
    }

    @Override
    public void run() {
        activity.webView.loadUrl("javascript:bsIsBiometricEnableCallback(" + option + ", " + requestCode + ", '" + canDo + "')");
    }
}
