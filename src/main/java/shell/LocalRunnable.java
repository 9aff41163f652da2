/*
 * Runnable that loads the activity's pageUrl through the activity's own loadUrl method. pageUrl is
 * read when the runnable runs, not when it is built.
 */
package shell;

import my.gov.norlenix.smbips.PAGE_Webview;

public class LocalRunnable implements Runnable {

    public PAGE_Webview activity;

    public LocalRunnable(PAGE_Webview activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.loadUrl(activity.pageUrl);
    }
}
