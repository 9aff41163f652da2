/*
 * A WebChromeClient that only keeps a reference to the PAGE_Webview it serves and overrides no
 * callbacks.
 */
package bridge;

import android.webkit.WebChromeClient;

import my.gov.norlenix.smbips.PAGE_Webview;

public class ChromeClient extends WebChromeClient {

    public PAGE_Webview activity;

    public ChromeClient(PAGE_Webview activity) {
        this.activity = activity;
    }
}
