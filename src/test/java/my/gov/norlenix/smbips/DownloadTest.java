/*
 * Robolectric tests for the web view's download listener against a local MockWebServer. A
 * successful download is written to the app's external Downloads directory and opened through the
 * file provider. HTTP errors show an ErrorDialog whose message depends on the status code, and
 * missing storage permissions make the page ask for them before any request. Results after
 * onDownloadStart arrive later, so they are awaited, and the server is shut down after each test.
 */
package my.gov.norlenix.smbips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.webkit.DownloadListener;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import dialogs.ErrorDialog;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import permissions.PermissionHandler;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * A new server for each test; each enqueued response answers the next request in order.
     */
    MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void downloadIsSavedAndOpened() throws Exception {
        PAGE_Webview page = Pages.start();
        byte[] pdf = {'%', 'P', 'D', 'F', 0, 1, 2};
        server.enqueue(new MockResponse().setBody(new Buffer().write(pdf)));
        // The saved name comes from the filename in Content-Disposition: report.pdf.
        listener(page).onDownloadStart(server.url("/get?id=1").toString(), "", "attachment; filename=\"report.pdf\"",
                "application/pdf", pdf.length);
        // Waits for the viewer intent the page starts on the application once the file is written.
        Intent view = Pages.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        File file = new File(page.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The saved file is exposed through the fileprovider authority under files/Download, not
        // as a file path.
        assertEquals("content://my.gov.norlenix.smbips.fileprovider/files/Download/report.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        // The read grant lets the receiving app open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNull(page.getSupportFragmentManager().findFragmentByTag("LOADING"));

        // Without Content-Disposition the name comes from the URL's last segment; an unknown type opens as */*
        server.enqueue(new MockResponse().setBody("x"));
        listener(page).onDownloadStart(server.url("/files/notes.zzq").toString(), "", null, "", 1);
        view = Pages.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The bytes of the second file are found next to the first, in the same Downloads
        // directory.
        assertEquals("x", Files.readString(new File(file.getParentFile(), "notes.zzq").toPath()));
        assertEquals("*/*", view.getType());
    }

    @Test
    public void failedDownloadsShowTheError() throws Exception {
        PAGE_Webview page = Pages.start();
        // 404 gives the not-found message, 500 the server-error message, and another code such as
        // 403 the unknown-error message.
        assertEquals(page.getString(R.string.SYSTEM_NOT_FOUND), errorFor(page, 404));
        assertEquals(page.getString(R.string.SYSTEM_INTERNAL_SERVER_ERROR), errorFor(page, 500));
        assertEquals(page.getString(R.string.SYSTEM_UNKNOWN_ERROR), errorFor(page, 403));

        // With the server shut down the connection fails. The only check is that the loading
        // dialog is gone afterwards.
        server.shutdown();
        listener(page).onDownloadStart(server.url("/gone").toString(), "", null, "", 0);
        Pages.idle(0);
        assertTrue(Pages.await(() -> page.getSupportFragmentManager().findFragmentByTag("LOADING") == null));
    }

    @Test
    public void withoutStoragePermissionsThePermissionsAreAskedFor() throws Exception {
        PAGE_Webview page = Pages.start();
        // With storage permissions denied, the page requests exactly STORAGE_PERMISSIONS.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PermissionHandler.STORAGE_PERMISSIONS);
        listener(page).onDownloadStart(server.url("/file.pdf").toString(), "", null, "application/pdf", 1);
        Pages.idle(0);
        assertArrayEquals(PermissionHandler.STORAGE_PERMISSIONS,
                shadowOf(page).getLastRequestedPermission().requestedPermissions);
        // The server saw no request, so nothing was fetched before permission.
        assertEquals(0, server.getRequestCount());
    }

    // The error dialog's message for an HTTP code; its OK button dismisses it
    String errorFor(PAGE_Webview page, int code) throws Exception {
        // One error response is queued per call, so each call sees only its own code.
        server.enqueue(new MockResponse().setResponseCode(code));
        listener(page).onDownloadStart(server.url("/file.pdf").toString(), "", null, "application/pdf", 1);
        // The dialog appears once the failed response comes back, under the tag ErrorHelper, and
        // the loading dialog is already gone by then.
        ErrorDialog error = Pages.await(() -> (ErrorDialog) page.getSupportFragmentManager().findFragmentByTag("ErrorHelper"));
        assertNull(page.getSupportFragmentManager().findFragmentByTag("LOADING"));
        assertEquals(page.getString(R.string.SYSTEM_OK), error.buttonText);
        ((AlertDialog) error.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Pages.idle(0);
        assertNull(page.getSupportFragmentManager().findFragmentByTag("ErrorHelper"));
        // The message is read after the dialog is dismissed; the fragment is gone but its fields
        // are still set.
        return error.message;
    }

    /**
     * The listener the page set on its web view, called directly since nothing downloads by itself
     * here.
     */
    static DownloadListener listener(PAGE_Webview page) {
        return shadowOf(page.webView).getDownloadListener();
    }
}
