/*
 * Tests how the page reacts to in-app update states by swapping a FakeAppUpdateManager into
 * page.appUpdateManager after start and driving it step by step. Each state change is followed by
 * a main-looper idle so the page's listeners run. The outcome is read from the view tree through
 * find, from a toast, or from the fake's own dialog and install screen.
 */
package my.gov.norlenix.smbips;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import updates.UpdateInfoCallback;

// No Play Store answers here: the test sets the library's FakeAppUpdateManager on the page
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Test
    public void availableUpdateStartsTheFlexibleFlowAndItsDownloadOffersInstall() {
        PAGE_Webview page = Pages.start();
        FakeAppUpdateManager fake = new FakeAppUpdateManager(page);
        page.appUpdateManager = fake;
        fake.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        // Registering UpdateInfoCallback stands in for the page's own update check. With a
        // flexible update available, it starts the flow, which shows the fake's confirmation
        // dialog.
        fake.getAppUpdateInfo().addOnSuccessListener(new UpdateInfoCallback(page));
        Pages.idle(0);
        assertTrue(fake.isConfirmationDialogVisible());

        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes();
        Pages.idle(0);
        View install = find(page.getWindow().getDecorView(), "Install");
        assertNotNull(find(page.getWindow().getDecorView(), "New update is ready"));
        // Clicking Install must reach the fake's install step, which the fake reports as its
        // install splash screen.
        install.performClick();
        assertTrue(fake.isInstallSplashScreenVisible());
    }

    @Test
    public void downloadedUpdateOffersInstallOnStartAndResume() {
        PAGE_Webview page = Pages.start("paramPageINIT", "true");
        FakeAppUpdateManager fake = downloaded(page);
        fake.getAppUpdateInfo().addOnSuccessListener(new UpdateInfoCallback(page));
        Pages.idle(0);
        assertNotNull(find(page.getWindow().getDecorView(), "New update is ready"));

        // A fresh page shows the same message on resume alone, without UpdateInfoCallback, once
        // its manager holds a downloaded update.
        page = Pages.start("paramPageINIT", "true");
        downloaded(page);
        Pages.controller.pause().resume();
        Pages.idle(0);
        assertNotNull(find(page.getWindow().getDecorView(), "New update is ready"));
    }

    @Test
    public void cancelledUpdateToastsAndAClosedPageStopsListening() {
        PAGE_Webview page = Pages.start();
        // 999 is the request code downloaded() uses for the update flow, and a cancelled result on
        // it only shows a toast.
        page.onActivityResult(999, Activity.RESULT_CANCELED, null);
        assertEquals("Update Cancel", ShadowToast.getTextOfLatestToast());

        FakeAppUpdateManager fake = new FakeAppUpdateManager(page);
        page.appUpdateManager = fake;
        fake.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        fake.getAppUpdateInfo().addOnSuccessListener(new UpdateInfoCallback(page));
        Pages.idle(0);
        // Once the page is destroyed, the download completing must leave no message, so the page's
        // install-state listener has to be gone by then.
        Pages.controller.pause().stop().destroy();
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes();
        Pages.idle(0);
        assertNull(find(page.getWindow().getDecorView(), "New update is ready"));
    }

    // A fake Play Store that has downloaded an update for the page
    static FakeAppUpdateManager downloaded(PAGE_Webview page) {
        FakeAppUpdateManager fake = new FakeAppUpdateManager(page);
        page.appUpdateManager = fake;
        fake.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        fake.startUpdateFlowForResult(fake.getAppUpdateInfo().getResult(), AppUpdateType.FLEXIBLE, page, 999);
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes();
        return fake;
    }

    /**
     * Depth-first search, in child order, for the first TextView whose whole text equals text.
     * contentEquals also matches styled CharSequence text, and the result is null when nothing
     * matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
