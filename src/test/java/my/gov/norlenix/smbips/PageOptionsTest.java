/*
 * Robolectric tests for how PAGE_Webview applies its paramPage intent extras and its toolbar. They
 * cover the title, back icon and toolbar colour, the hidden toolbar, the refresh item, the loading
 * dialog, the POST form, the back-button result and a toast on touch. The PostingWebView shadow is
 * enabled only for postRequestSendsTheForm, so the form body can be checked there.
 * navigationButton finds the toolbar's ImageButton so a tap on the back icon can be simulated.
 */
package my.gov.norlenix.smbips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageOptionsTest {

    @Test
    public void titleToolbarIconAndColour() {
        // The icon name CLOSE selects outline_close_24, and the colour string is parsed once for
        // all three places.
        PAGE_Webview page = Pages.start("paramPageTitle", "Claims", "paramPageToolbarBackButtonIcon", "CLOSE",
                "paramPageToolbarColor", "#336699");
        assertEquals("Claims", page.getTitle().toString());
        assertEquals(R.drawable.outline_close_24, shadowOf(page.toolbar.getNavigationIcon()).getCreatedFromResId());
        // The same colour goes on the toolbar background, the status bar and the navigation bar.
        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) page.toolbar.getBackground()).getColor());
        assertEquals(Color.parseColor("#336699"), page.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#336699"), page.getWindow().getNavigationBarColor());
        // Tapping the navigation icon finishes the page.
        navigationButton(page).performClick();
        assertTrue(page.isFinishing());

        // A hidden toolbar still keeps the default back arrow icon.
        page = Pages.start("paramPageToolbar", "false");
        assertEquals(View.GONE, page.toolbar.getVisibility());
        assertEquals(R.drawable.outline_arrow_back_ios_24,
                shadowOf(page.toolbar.getNavigationIcon()).getCreatedFromResId());
    }

    @Test
    public void refreshItemShowsAndLoadsTheCurrentUrlAgain() {
        PAGE_Webview page = Pages.start();
        assertTrue(page.toolbar.getMenu().findItem(R.id.menu_refresh).isVisible());
        page.webView.loadUrl("http://127.0.0.1:8080/news");
        // The refresh item loads the web view's current URL again, with the Authorization header
        // attached.
        assertTrue(shadowOf(page).clickMenuItem(R.id.menu_refresh));
        assertEquals("http://127.0.0.1:8080/news", shadowOf(page.webView).getLastLoadedUrl());
        assertNotNull(shadowOf(page.webView).getLastAdditionalHttpHeaders().get("Authorization"));

        // paramPageToolbarRefreshButton false hides the item instead of removing it.
        page = Pages.start("paramPageToolbarRefreshButton", "false");
        assertFalse(page.toolbar.getMenu().findItem(R.id.menu_refresh).isVisible());
    }

    @Test
    public void loadingDialogShowsWhileAPageLoads() {
        PAGE_Webview page = Pages.start();
        // onPageStarted shows a dialog with the loading text. onPageFinished clears the field and
        // dismisses the dialog.
        shadowOf(page.webView).getWebViewClient().onPageStarted(page.webView, Pages.HOME, null);
        Pages.idle(0);
        assertEquals(page.getString(R.string.SYSTEM_LOADING), page.loadingDialog.message);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, Pages.HOME);
        Pages.idle(0);
        assertNull(page.loadingDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void postRequestSendsTheForm() throws Exception {
        // The token is stored encoded, the way the page stores it. In the form, a b&c must come
        // out URL-encoded as a+b%26c.
        SYSTEM_Global.prefs.preferences.edit().putString("auth_token", SYSTEM_Global.prefs.encode("a b&c")).commit();
        PAGE_Webview page = Pages.start("paramPageIsPostRequest", "true", "paramPagePostRequestValue", "id=7&kind=a");
        PostingWebView web = Shadow.extract(page.webView);
        assertEquals(Pages.HOME, web.postedUrl);
        String form = new String(web.postedData, "UTF-8");
        // The form starts with the __BS_ fields, with an empty notification token as an empty
        // value. paramPagePostRequestValue is added at the end as given. The middle fields are not
        // checked.
        assertTrue(form, form.startsWith("__BS_AUTH_TOKEN__=a+b%26c&__BS_NOTIFICATION_TOKEN__=&__BS_DEVICE_OS__=android&"));
        assertTrue(form, form.endsWith("&__BS_APP_VERSION__=1.0.5&__BS_APP_ID__=my.gov.norlenix.smbips&id=7&kind=a"));
    }

    // Robolectric's web view keeps no record of posts: this one does
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Set by postUrl; they stay null if the page never posts.
         */
        public String postedUrl;
        public byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    @Test
    public void backFinishesWithResultOrAsksThePage() {
        PAGE_Webview page = Pages.start("paramPageRequestCode", "7");
        // With a request code, back finishes with RESULT_OK, an empty result string and
        // sys_request_code 7.
        page.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("", shadowOf(page).getResultIntent().getStringExtra("result"));
        assertEquals(7, shadowOf(page).getResultIntent().getIntExtra("sys_request_code", 0));

        // With the back button turned off, back is passed to the page as bsBackButtonCallback and
        // the activity stays open.
        page = Pages.start("paramPageToolbarBackButton", "false");
        page.onBackPressed();
        Pages.idle(150);
        assertFalse(page.isFinishing());
        assertEquals("javascript:bsBackButtonCallback()", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void touchOnTheWebViewShowsAToast() {
        PAGE_Webview page = Pages.start();
        page.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The toast appears after queued work runs, so the looper is idled for 500 first.
        Pages.idle(500);
        assertEquals("WebView clicked", ShadowToast.getTextOfLatestToast());
    }

    public static ImageButton navigationButton(PAGE_Webview page) {
        // Returns the first ImageButton child, taken to be the navigation button, or null if the
        // toolbar has none.
        for (int i = 0; i < page.toolbar.getChildCount(); i++) {
            if (page.toolbar.getChildAt(i) instanceof ImageButton) {
                return (ImageButton) page.toolbar.getChildAt(i);
            }
        }
        return null;
    }
}
