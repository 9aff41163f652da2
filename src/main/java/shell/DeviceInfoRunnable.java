/*
 * Runnable that passes a JSON string to the page's bsDeviceInfoCallback with status 1 and the
 * request code, wrapping the JSON in single quotes inside a javascript: URL.
 */
package shell;

import my.gov.norlenix.smbips.PAGE_Webview;

public class DeviceInfoRunnable implements Runnable {

    public PAGE_Webview activity;
    public int requestCode;
    public String json;

    public DeviceInfoRunnable(PAGE_Webview activity, int requestCode, String json) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.json = json;
    }

    @Override
    public void run() {
        activity.webView.loadUrl("javascript:bsDeviceInfoCallback(1, " + requestCode + ", '" + json + "')");
    }
}
