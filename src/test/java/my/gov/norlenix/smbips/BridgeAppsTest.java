/*
 * Robolectric tests that drive a PAGE_Webview through bridge messages and check what it starts,
 * returns or logs. The messages are key/value pairs sent with Pages.send. The tests cover the
 * activities started for OPENPAGE, OPENAPP and SHARE, the result CLOSEPAGE leaves, the vibration
 * and the PROBE log line, and how the web view client routes URL schemes other than web links.
 * Each test starts its own page with Pages.start, sends messages, then reads the started intents
 * or the last loaded URL from the shadows. The open helper at the end adds the OPENAPP prefix, so
 * each app type is checked in one line.
 */
package my.gov.norlenix.smbips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeAppsTest {

    @Test
    public void openPageStartsAChildPageAndHearsItsReturn() {
        PAGE_Webview page = Pages.start();
        // Every sys_ field should reach the child intent under a paramPage name. Each boolean is
        // sent as the opposite of the default read back below, so a field that is dropped makes
        // its assertion fail.
        Pages.send(page, "sys_module", "OPENPAGE", "sys_url", Pages.HOME + "child", "sys_title", "Child",
                "sys_toolbar", false, "sys_toolbar_back_button", true, "sys_toolbar_back_button_icon", "CLOSE",
                "sys_toolbar_color", "#336699", "sys_toolbar_refresh_button", false, "sys_progress_indicator", false,
                "sys_is_post", true, "sys_post_params", "a=1", "sys_request_code", 21);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        // The child is started with request code 11111, not the message's 21. The 21 travels
        // separately as the paramPageRequestCode extra, checked at the end.
        assertEquals(11111, started.requestCode);
        Intent open = started.intent;
        assertEquals(PAGE_Webview.class.getName(), open.getComponent().getClassName());
        assertEquals(Pages.HOME + "child", open.getStringExtra("paramPageURL"));
        assertEquals("Child", open.getStringExtra("paramPageTitle"));
        assertFalse(open.getBooleanExtra("paramPageToolbar", true));
        assertTrue(open.getBooleanExtra("paramPageToolbarBackButton", false));
        assertEquals("CLOSE", open.getStringExtra("paramPageToolbarBackButtonIcon"));
        assertEquals("#336699", open.getStringExtra("paramPageToolbarColor"));
        assertFalse(open.getBooleanExtra("paramPageToolbarRefreshButton", true));
        assertFalse(open.getBooleanExtra("paramPageProgressIndicator", true));
        assertTrue(open.getBooleanExtra("paramPageIsPostRequest", false));
        assertEquals("a=1", open.getStringExtra("paramPagePostRequestValue"));
        assertEquals(21, open.getIntExtra("paramPageRequestCode", 0));

        // The child is built from the same intent the page sent, so it reads those extras. Its
        // back press sets the result, and receiveResult hands that result back to the parent as
        // the system would.
        PAGE_Webview child = Robolectric.buildActivity(PAGE_Webview.class, open).setup().get();
        child.onBackPressed();
        shadowOf(page).receiveResult(open, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // The parent answers with bsOpenPageCallback only after queued work runs, so the looper is
        // idled before the web view's last URL is read.
        Pages.idle(150);
        assertEquals("javascript:bsOpenPageCallback()", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void closePageFinishesWithItsResult() {
        // Request code 4 is given as a string extra at start, and each CLOSEPAGE below carries the
        // same code.
        PAGE_Webview page = Pages.start("paramPageRequestCode", "4");
        // With sys_is_local false the page stays open. Only the later message with no sys_is_local
        // finishes it, with RESULT_OK.
        Pages.send(page, "sys_module", "CLOSEPAGE", "sys_is_local", false, "sys_request_code", 4);
        assertFalse(page.isFinishing());
        Pages.send(page, "sys_module", "CLOSEPAGE", "sys_request_code", 4);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(4, shadowOf(page).getResultIntent().getIntExtra("sys_request_code", 0));

        page = Pages.start("paramPageRequestCode", "4");
        // sys_is_local true also finishes the page, but with RESULT_CANCELED. Both results carry
        // request code 4 in sys_request_code.
        Pages.send(page, "sys_module", "CLOSEPAGE", "sys_is_local", true, "sys_request_code", 4);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        assertEquals(4, shadowOf(page).getResultIntent().getIntExtra("sys_request_code", 0));
    }

    @Test
    public void openAppOpensEachKindOfApp() {
        PAGE_Webview page = Pages.start();
        assertEquals("https://example.com/news", open(page, "BROWSER", "sys_url", "https://example.com/news").getDataString());
        // A watch URL with v=abc123 becomes vnd.youtube:abc123. Activity checks are off in this
        // test, so the first-choice intent is the one started.
        assertEquals("vnd.youtube:abc123",
                open(page, "YOUTUBE", "sys_url", "https://www.youtube.com/watch?v=abc123").getDataString());
        // MAP puts lat,lng (3.15,101.7) both in the geo: path and in its q= query, and pins the
        // intent to the Maps package. MAPWITHDIRECTION uses google.navigation:q= instead.
        Intent map = open(page, "MAP", "sys_lat", "3.15", "sys_lng", "101.7");
        assertEquals("geo:3.15,101.7?q=3.15,101.7", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());
        assertEquals("google.navigation:q=3.15,101.7",
                open(page, "MAPWITHDIRECTION", "sys_lat", "3.15", "sys_lng", "101.7").getDataString());
        assertEquals("market://details?id=com.example.other",
                open(page, "APPSTORE", "sys_app_android_id", "com.example.other").getDataString());
        // With no Facebook app installed, the page URL opens unchanged. sys_id 42 appears in
        // neither form.
        assertEquals("https://facebook.com/page",
                open(page, "FACEBOOK", "sys_url", "https://facebook.com/page", "sys_id", "42").getDataString());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002850;
        shadowOf(page.getPackageManager()).installPackage(facebook);
        assertEquals("fb://facewebmodal/f?href=https://facebook.com/page",
                open(page, "FACEBOOK", "sys_url", "https://facebook.com/page", "sys_id", "42").getDataString());

        // APP launches the MAIN/LAUNCHER activity of the package named by sys_app_android_id, so a
        // matching activity is installed first.
        Pages.installApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.example.other"), "com.example.other.Main");
        assertEquals("com.example.other.Main",
                open(page, "APP", "sys_app_android_id", "com.example.other").getComponent().getClassName());
    }

    @Test
    public void openAppFallsBackWhenNoAppTakesIt() {
        PAGE_Webview page = Pages.start();
        // checkActivities(true) makes starting an intent that nothing resolves fail, which forces
        // each type onto its fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only these two web URLs resolve, both to the same browser activity. So YouTube and
        // APPSTORE can only succeed through their http/https forms.
        Pages.installApp(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=abc123")), "com.example.browser.Main");
        Pages.installApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.other")), "com.example.browser.Main");
        assertEquals("http://www.youtube.com/watch?v=abc123",
                open(page, "YOUTUBE", "sys_url", "https://youtu.be/abc123").getDataString());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.other",
                open(page, "APPSTORE", "sys_app_android_id", "com.example.other").getDataString());
        // MAP and FACEBOOK have nothing to take them here. The answer is bsOpenAppCallback with 0,
        // the request code and 'false'.
        assertEquals("javascript:bsOpenAppCallback(0, 1, 'false')", Pages.send(page, "sys_module", "OPENAPP",
                "sys_type", "MAP", "sys_lat", "3.15", "sys_lng", "101.7", "sys_request_code", 1));
        assertEquals("javascript:bsOpenAppCallback(0, 2, 'false')", Pages.send(page, "sys_module", "OPENAPP",
                "sys_type", "FACEBOOK", "sys_url", "https://facebook.com/page", "sys_id", "42", "sys_request_code", 2));
    }

    @Test
    public void shareVibrateAndProbe() throws Exception {
        PAGE_Webview page = Pages.start();
        Pages.send(page, "sys_module", "SHARE", "sys_share_text", "Look at this");
        // SHARE starts a chooser that wraps an ACTION_SEND intent carrying the text in EXTRA_TEXT.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT));

        Pages.send(page, "sys_module", "VIBRATE");
        // VIBRATE runs the vibrator for 150 ms.
        assertEquals(150, shadowOf((Vibrator) page.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // This machine has no outside network: the probe's failure is logged
        Pages.send(page, "sys_module", "PROBE");
        // The probe's log line arrives later, so Pages.await keeps checking until a WebLog entry
        // starting with PROBE-> is present.
        assertTrue(Pages.await(() -> ShadowLog.getLogsForTag("WebLog").stream()
                .anyMatch(log -> log.msg.startsWith("PROBE->"))));
    }

    @Test
    public void otherSchemesOpenOtherAppsAndWebLinksLoadInThePage() {
        PAGE_Webview page = Pages.start();
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // tel: and mailto: URLs are handed to the system as ACTION_VIEW, and the client returns
        // true so the web view does not load them. Both the request overload and the plain-string
        // overload are covered.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, OfflinePageTest.request("tel:+60312345678")));
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:+60312345678"), call.getData());
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "mailto:help@example.com"));
        assertEquals("mailto:help@example.com", shadowOf(page).getNextStartedActivity().getDataString());

        // http and https return false, so the web view loads them itself, and no activity is
        // started for either.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, OfflinePageTest.request("https://example.com/a")));
        assertFalse(client.shouldOverrideUrlLoading(page.webView, "http://example.com/b"));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    /**
     * Builds an OPENAPP message with request code 1 ahead of the given fields. For two extra
     * fields x and y, the array is the six prefix entries then x and y, eight in all.
     */
    static Intent open(PAGE_Webview page, String type, String... fields) {
        Object[] app = new Object[fields.length + 6];
        System.arraycopy(new Object[]{"sys_module", "OPENAPP", "sys_type", type, "sys_request_code", 1}, 0, app, 0, 6);
        System.arraycopy(fields, 0, app, 6, fields.length);
        Pages.send(page, app);
        // Returns the next intent the page started, or null if it started none.
        return shadowOf(page).getNextStartedActivity();
    }
}
