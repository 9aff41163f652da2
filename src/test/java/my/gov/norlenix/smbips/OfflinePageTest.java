/*
 * Robolectric tests for how the page's web view client handles load failures and local assets.
 * Main-frame connection errors swap in the bundled offline page, served from assets under the
 * appassets.androidplatform.net host. That page shows no loading dialog, and RELOADPAGE can leave
 * it again. The helpers at the end build fake WebResourceRequest and WebResourceError objects and
 * hand them straight to the client.
 */
package my.gov.norlenix.smbips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OfflinePageTest {

    /**
     * The bundled offline page, at the asset host's www path.
     */
    static final String OFFLINE = "https://appassets.androidplatform.net/assets/www/index_offline_obs.html";

    @Test
    public void connectionErrorsOpenTheOfflinePageOnce() {
        PAGE_Webview page = Pages.start();
        // A host lookup failure on the current main-frame URL loads OFFLINE.
        failLoad(page, WebViewClient.ERROR_HOST_LOOKUP);
        assertEquals(OFFLINE, shadowOf(page.webView).getLastLoadedUrl());

        // While the offline page shows, or for a WebLog.hosts URL, an error loads nothing
        client(page).onPageStarted(page.webView, OFFLINE, null);
        // loadUrl sets the last loaded URL the assertions read, so an unchanged value shows the
        // error loaded nothing.
        page.webView.loadUrl(Pages.HOME);
        failLoad(page, WebViewClient.ERROR_CONNECT);
        assertEquals(Pages.HOME, shadowOf(page.webView).getLastLoadedUrl());
        client(page).onPageStarted(page.webView, Pages.HOME, null);
        page.webView.loadUrl("https://appassets.androidplatform.net/assets/www/missing.html");
        // A timeout on a URL under the asset host is ignored, so a missing asset cannot loop back
        // to the offline page.
        failLoad(page, WebViewClient.ERROR_TIMEOUT);
        assertEquals("https://appassets.androidplatform.net/assets/www/missing.html",
                shadowOf(page.webView).getLastLoadedUrl());
        // Other errors, and errors of a page's image or script, are left to the page
        page.webView.loadUrl(Pages.HOME);
        // ERROR_BAD_URL does not count as a connection error, so nothing new is loaded.
        failLoad(page, WebViewClient.ERROR_BAD_URL);
        assertEquals(Pages.HOME, shadowOf(page.webView).getLastLoadedUrl());
        // The same host lookup error on a subresource (mainFrame false) also leaves the page
        // alone.
        failLoad(page, request("https://cdn.example.com/logo.png", false), WebViewClient.ERROR_HOST_LOOKUP);
        assertEquals(Pages.HOME, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void bundledAssetsAreServedLocally() throws Exception {
        PAGE_Webview page = Pages.start();
        // The offline page is served as text/html with exactly the bytes of the asset file on
        // disk.
        WebResourceResponse offline = client(page).shouldInterceptRequest(page.webView, request(OFFLINE));
        assertEquals("text/html", offline.getMimeType());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/www/index_offline_obs.html")),
                offline.getData().readAllBytes());
        WebResourceResponse missing = client(page).shouldInterceptRequest(page.webView,
                request("https://appassets.androidplatform.net/assets/www/none.html"));
        // An asset that does not exist still gets a response object, but its data is null.
        assertNull(missing.getData());
        // Requests to other hosts return null, so the web view fetches them itself.
        assertNull(client(page).shouldInterceptRequest(page.webView, request(Pages.HOME + "app.js")));
    }

    @Test
    public void offlinePageShowsNoLoadingDialog() {
        PAGE_Webview page = Pages.start();
        client(page).onPageStarted(page.webView, OFFLINE, null);
        Pages.idle(0);
        // onPageStarted with the offline URL marks the page as offline and never creates a loading
        // dialog.
        assertTrue(page.isOfflinePage);
        assertNull(page.loadingDialog);
    }

    @Test
    public void retryLoadsThePageAgain() {
        PAGE_Webview page = Pages.start();
        page.webView.loadUrl(OFFLINE);
        // While offline, sys_is_local false changes nothing. true loads Pages.HOME through loadUrl
        // without a reload. With no flag, reload is called once.
        Pages.send(page, "sys_module", "RELOADPAGE", "sys_is_local", false);
        assertEquals(OFFLINE, shadowOf(page.webView).getLastLoadedUrl());
        Pages.send(page, "sys_module", "RELOADPAGE", "sys_is_local", true);
        assertEquals(Pages.HOME, shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(0, shadowOf(page.webView).getReloadInvocations());
        Pages.send(page, "sys_module", "RELOADPAGE");
        assertEquals(1, shadowOf(page.webView).getReloadInvocations());
    }

    static WebViewClient client(PAGE_Webview page) {
        return shadowOf(page.webView).getWebViewClient();
    }

    /**
     * Fails the web view's current URL as a main-frame request.
     */
    static void failLoad(PAGE_Webview page, int code) {
        failLoad(page, request(page.webView.getUrl()), code);
    }

    static void failLoad(PAGE_Webview page, WebResourceRequest request, int code) {
        client(page).onReceivedError(page.webView, request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "error " + code;
            }
        });
        // Idles so any load the error handler queues has run before the caller checks the URL.
        Pages.idle(0);
    }

    static WebResourceRequest request(String url) {
        return request(url, true);
    }

    /**
     * A GET request with a gesture, no redirect and no headers. mainFrame false marks it as a
     * subresource such as an image or script.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
