package bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewClient;

public class WebClient extends WebViewClient {

    public Callbacks callbacks;

    public WebClient(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    // http and https load in the web view; tel:, mailto:, sms:, market:, intent: ... open in other apps
    public boolean handleUrl(Uri uri) {
        // getScheme() is null for a relative URI, which then fails both checks and goes to
        // ACTION_VIEW.
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        // With no app for the scheme, the start throws; it is printed and the URL still counts as
        // handled.
        try {
            callbacks.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public interface Callbacks {

        void startActivity(Intent intent);
    }
}
