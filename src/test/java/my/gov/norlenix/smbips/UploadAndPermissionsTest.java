package my.gov.norlenix.smbips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import permissions.PermissionHandler;

@RunWith(RobolectricTestRunner.class)
public class UploadAndPermissionsTest {

    static final Uri PICKED = Uri.parse("content://media/external/images/media/1");
    static final Uri OTHER = Uri.parse("content://media/external/images/media/2");

    @Test
    public void chooserAnswersThePageWithThePickedFiles() {
        // Registering a camera app before start lets the chooser add exactly one image-capture
        // intent among its initial intents.
        Pages.installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera.Capture");
        PAGE_Webview page = Pages.start();

        Received received = choose(page, "image/*");
        // The page starts a chooser whose EXTRA_INTENT is a GET_CONTENT picker limited to the
        // accepted MIME types.
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        Intent files = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, files.getAction());
        assertArrayEquals(new String[]{"image/*"}, files.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Parcelable[] capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, capture.length);
        // The capture intent writes to page.cameraPhotoUri, which is why a result without data
        // below resolves to that URI.
        assertEquals(page.cameraPhotoUri, ((Intent) capture[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The camera answers with no data: the photo it took
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{page.cameraPhotoUri}, received.value);

        received = choose(page, "image/*");
        // A single pick comes back as the result's data URI.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(PICKED));
        assertArrayEquals(new Uri[]{PICKED}, received.value);

        // An empty accept type still opens the chooser. Several files come back through ClipData
        // and keep their order.
        received = choose(page, "");
        Intent several = new Intent();
        several.setClipData(new ClipData("files", new String[]{"image/*"}, new ClipData.Item(PICKED)));
        several.getClipData().addItem(new ClipData.Item(OTHER));
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                several);
        assertArrayEquals(new Uri[]{PICKED, OTHER}, received.value);

        // A cancel still calls the callback, with null, and the called flag tells that apart from
        // no call at all.
        received = choose(page, "image/*");
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(received.called);
        assertNull(received.value);
    }

    @Test
    public void chooserWithoutStoragePermissionsAsksForThem() {
        PAGE_Webview page = Pages.start();
        // Storage is revoked after start, so the chooser returns false, asks for the storage
        // permissions again and keeps no callback.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PermissionHandler.STORAGE_PERMISSIONS);
        Received received = new Received();
        assertFalse(shadowOf(page.webView).getWebChromeClient().onShowFileChooser(page.webView, received,
                params("image/*")));
        assertArrayEquals(PermissionHandler.STORAGE_PERMISSIONS,
                shadowOf(page).getLastRequestedPermission().requestedPermissions);
        assertNull(page.fileChooserCallback);
    }

    @Test
    public void geolocationPromptFollowsTheLocationPermissions() {
        PAGE_Webview page = Pages.start();
        Geo geo = new Geo();
        shadowOf(page.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(Pages.HOME, geo);
        // Start granted only storage, so the first prompt asks for location and holds the callback
        // until the answer arrives.
        assertNull(geo.origin);
        Pages.answer(page, PackageManager.PERMISSION_GRANTED);
        assertEquals(Pages.HOME, geo.origin);
        assertTrue(geo.allow);

        // With location now granted, a second prompt is answered at once.
        geo = new Geo();
        shadowOf(page.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(Pages.HOME, geo);
        assertEquals(Pages.HOME, geo.origin);

        // After location is revoked and the new request refused, the page shows a "Permission
        // denied." dialog; this Geo is never checked.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PermissionHandler.LOCATION_PERMISSIONS);
        shadowOf(page.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(Pages.HOME, new Geo());
        Pages.answer(page, PackageManager.PERMISSION_DENIED);
        assertEquals("Permission denied.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void cameraGoesOnlyToThePagesOwnOrigin() {
        PAGE_Webview page = Pages.start();
        // A request from a path under HOME counts as the page's own origin and gets video capture.
        // Another origin is denied and granted nothing.
        Camera own = new Camera(Pages.HOME + "form");
        shadowOf(page.webView).getWebChromeClient().onPermissionRequest(own);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, own.granted);
        Camera other = new Camera("https://other.example.com/");
        shadowOf(page.webView).getWebChromeClient().onPermissionRequest(other);
        assertNull(other.granted);
        assertTrue(other.denied);
    }

    @Test
    public void refusedStoragePermissionsAtStartExplainAndLeadToSettings() {
        // startAsIs grants no storage, so the page asks for it at start and has no WebView until
        // the answer.
        PAGE_Webview page = Pages.startAsIs();
        assertNull(page.webView);
        Pages.answer(page, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal dialog names the permissions in the same words that
        // PermissionHandler.describePermissions gives.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(
                new PermissionHandler(page).describePermissions(PermissionHandler.STORAGE_PERMISSIONS)));
        // The positive button opens this app's details screen in system settings. On a fresh page
        // the negative button finishes it, and a fresh page that is granted loads HOME.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Pages.idle(0);
        Intent settings = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:my.gov.norlenix.smbips", settings.getDataString());

        page = Pages.startAsIs();
        Pages.answer(page, PackageManager.PERMISSION_DENIED);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Pages.idle(0);
        assertTrue(page.isFinishing());

        page = Pages.startAsIs();
        Pages.answer(page, PackageManager.PERMISSION_GRANTED);
        assertEquals(Pages.HOME, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void pickerResultGoesToTheWaitingChooser() {
        PAGE_Webview page = Pages.start();
        Received received = choose(page, "image/*");
        // A result that arrives through pickerLauncher, and not only through the chooser, goes to
        // the waiting callback, which is then cleared.
        page.pickerLauncher.launch(new Intent(Intent.ACTION_GET_CONTENT));
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(PICKED));
        assertArrayEquals(new Uri[]{PICKED}, received.value);
        assertNull(page.fileChooserCallback);
    }

    /**
     * Opens the chooser and asserts that the page took it, meaning onShowFileChooser returned
     * true.
     */
    static Received choose(PAGE_Webview page, String accept) {
        Received received = new Received();
        assertTrue(shadowOf(page.webView).getWebChromeClient().onShowFileChooser(page.webView, received,
                params(accept)));
        return received;
    }

    /**
     * Only the accept types and MODE_OPEN matter here, and the other members return neutral
     * values. createIntent returns null, so the chooser intent the tests inspect cannot come from
     * it.
     */
    static WebChromeClient.FileChooserParams params(String accept) {
        return new WebChromeClient.FileChooserParams() {
            public String[] getAcceptTypes() {
                return new String[]{accept};
            }

            public int getMode() {
                return MODE_OPEN;
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        };
    }

    /**
     * Records the value and, separately, that a call happened, since a cancel delivers null.
     */
    static class Received implements ValueCallback<Uri[]> {
        Uri[] value;
        boolean called;

        public void onReceiveValue(Uri[] value) {
            this.value = value;
            called = true;
        }
    }

    /**
     * A camera request from a chosen origin that records what the page grants or denies, with no
     * hardware involved.
     */
    static class Camera extends PermissionRequest {
        String origin;
        String[] granted;
        boolean denied;

        Camera(String origin) {
            this.origin = origin;
        }

        public Uri getOrigin() {
            return Uri.parse(origin);
        }

        public String[] getResources() {
            return new String[]{RESOURCE_VIDEO_CAPTURE};
        }

        public void grant(String[] resources) {
            granted = resources;
        }

        public void deny() {
            denied = true;
        }
    }

    /**
     * Keeps the origin and allow flag the page answers with; origin stays null until the page
     * invokes it, and retain is not kept.
     */
    static class Geo implements GeolocationPermissions.Callback {
        String origin;
        boolean allow;

        public void invoke(String origin, boolean allow, boolean retain) {
            this.origin = origin;
            this.allow = allow;
        }
    }
}
