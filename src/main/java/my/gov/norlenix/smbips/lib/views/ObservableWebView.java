/*
 * A WebView subclass with only the constructor that layout inflation uses, so it can be declared
 * in XML.
 */
package my.gov.norlenix.smbips.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ObservableWebView extends WebView {

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
