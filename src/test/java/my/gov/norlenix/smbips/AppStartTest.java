/*
 * Robolectric test of the start path. It resolves the manifest's launcher intent, builds that
 * activity, takes the intent the activity started, and builds PAGE_Webview from that intent. It
 * then checks through the WebView shadow that the last URL loaded was the home page and that the
 * load sent the expected Authorization header.
 */
package my.gov.norlenix.smbips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import permissions.PermissionHandler;

// The start: the manifest's launcher intent opens PAGE_Webview on the home page. Also the README's start command.
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensHomePageWithAuthorizationHeader() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the storage permissions before any activity runs, so permission checks during
        // setup find them granted.
        shadowOf(app).grantPermissions(PermissionHandler.STORAGE_PERMISSIONS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Returns the intent that the launcher passed to startActivity, extras included.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        PAGE_Webview page = Robolectric.buildActivity(PAGE_Webview.class, next).setup().get();

        ShadowWebView web = shadowOf(page.webView);
        System.out.println("first screen: activity " + page.getClass().getSimpleName() + ", title \""
                + page.getTitle() + "\", url " + web.getLastLoadedUrl());
        assertEquals(app.getString(R.string.home_page_url), web.getLastLoadedUrl());
        // getLastAdditionalHttpHeaders holds the headers from the most recent loadUrl call that
        // passed any headers.
        assertEquals("Bearer YOUR_API_TOKEN", web.getLastAdditionalHttpHeaders().get("Authorization"));
    }
}
