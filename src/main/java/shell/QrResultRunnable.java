/*
 * Runnable that hands a reader result to the page's bsReaderCallback as status, request code and
 * text in single quotes. For example, status 1, code 5 and text abc give (1, 5, 'abc').
 */
package shell;

import my.gov.norlenix.smbips.PAGE_Webview;

public class QrResultRunnable implements Runnable {

    public PAGE_Webview activity;
    public int status;
    public int requestCode;
    public String result;

    public QrResultRunnable(PAGE_Webview activity, int status, int requestCode, String result) {
        this.activity = activity;
        this.status = status;
        this.requestCode = requestCode;
        this.result = result;
    }

    @Override
    public void run() {
        activity.webView.loadUrl("javascript:bsReaderCallback(" + status + ", " + requestCode + ", '" + result + "')");
    }
}
