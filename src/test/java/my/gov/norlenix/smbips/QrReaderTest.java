/*
 * Tests the two scanning modules from start to finish under Robolectric. The page gets an APP
 * message through Pages.send and starts a scanner activity for result. The scanner's result is
 * handed back with receiveResult, and the page then loads a JavaScript callback carrying a success
 * flag, the request code and the escaped text. The scanner itself is driven by hand: the camera
 * permission is granted or answered, its surface callbacks are fired, and preview frames built
 * with ZXing's QR writer go to the shadow camera's preview callback.
 */
package my.gov.norlenix.smbips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import my.gov.norlenix.smbips.lib.webapp.component.QRScanner;
import reader.ReaderActivity;

@RunWith(RobolectricTestRunner.class)
public class QrReaderTest {

    @Test
    public void qrCodeModuleAnswersWithTheReadCode() throws Exception {
        PAGE_Webview page = Pages.start();
        // sys_request_code 12 comes back as the callback's second argument. 10001, asserted below,
        // is the request code the page uses when it starts QRScanner for the QRCODE module.
        Pages.send(page, "sys_module", "QRCODE", "sys_request_code", 12);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(10001, started.requestCode);
        assertEquals(QRScanner.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("QRCODE", started.intent.getStringExtra("paramModule"));

        QRScanner scanner = read(started.intent, "it's 42");
        shadowOf(page).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The apostrophe in the read text arrives escaped as \' inside the single-quoted
        // JavaScript string, and the first argument 1 marks a successful read.
        assertEquals("javascript:bsQRCodeReaderCallback(1, 12, 'it\\'s 42')", shadowOf(page.webView).getLastLoadedUrl());

        // A second scanner on the same intent, closed with back, gives RESULT_CANCELED, and the
        // page still answers with flag 0, request code 12 and an empty string.
        scanner = Robolectric.buildActivity(QRScanner.class, started.intent).setup().get();
        scanner.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        shadowOf(page).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("javascript:bsQRCodeReaderCallback(0, 12, '')", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void readerModuleAnswersThroughBsReaderCallback() throws Exception {
        PAGE_Webview page = Pages.start();
        Pages.send(page, "sys_module", "READER", "sys_request_code", 13);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(10003, started.requestCode);
        assertEquals(ReaderActivity.class.getName(), started.intent.getComponent().getClassName());

        // read() builds whichever class the intent names, so ReaderActivity, which must be a
        // QRScanner for the assignment to hold, goes through the same camera path.
        QRScanner reader = read(started.intent, "MEMBER'S-7");
        shadowOf(page).receiveResult(started.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        // Unlike the QR callback above, bsReaderCallback reaches the WebView only after the main
        // looper moves on 150 ms.
        Pages.idle(150);
        assertEquals("javascript:bsReaderCallback(1, 13, 'MEMBER\\'S-7')", shadowOf(page.webView).getLastLoadedUrl());

        // A cancel whose data holds only sys_request_code 13 still produces the failure callback
        // with that code.
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("sys_request_code", 13));
        Pages.idle(150);
        assertEquals("javascript:bsReaderCallback(0, 13, '')", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void scannerAsksForTheCameraThenReads() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRScanner.class).putExtra("paramRequestCode", 3);
        QRScanner scanner = Robolectric.buildActivity(QRScanner.class, intent).setup().get();
        // Nothing was granted, so setup asks for the camera at once, and a surface created before
        // the answer must leave the camera unopened.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(scanner).getLastRequestedPermission().requestedPermissions);
        surfaceCreated(scanner);
        assertNull(scanner.camera);

        // Granting opens the camera and starts the preview on the surface view's own holder.
        Pages.answer(scanner, PackageManager.PERMISSION_GRANTED);
        assertTrue(shadowOf(scanner.camera).isPreviewing());
        assertSame(scanner.surfaceView.getHolder(), shadowOf(scanner.camera).getPreviewDisplay());
        // A blank frame decodes to nothing and the scanner keeps running. The QR frame then
        // finishes it, with the text under result and paramRequestCode 3 copied to
        // sys_request_code.
        shadowOf(scanner.camera).invokePreviewCallback(frame(scanner.camera, null));
        assertFalse(scanner.isFinishing());
        shadowOf(scanner.camera).invokePreviewCallback(frame(scanner.camera, "hello"));
        assertTrue(scanner.isFinishing());
        assertEquals("hello", shadowOf(scanner).getResultIntent().getStringExtra("result"));
        assertEquals(3, shadowOf(scanner).getResultIntent().getIntExtra("sys_request_code", 0));
    }

    // The reader, with the camera granted, shown a QR code holding text
    static QRScanner read(Intent intent, String text) throws Exception {
        // Granting the camera before setup means no permission request is pending, so the surface
        // callback below opens the camera directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRScanner scanner = Robolectric.buildActivity((Class<? extends QRScanner>) Class.forName(
                intent.getComponent().getClassName()), intent).setup().get();
        surfaceCreated(scanner);
        shadowOf(scanner.camera).invokePreviewCallback(frame(scanner.camera, text));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        return scanner;
    }

    /**
     * Calls each callback the scanner registered on the surface view's fake holder, standing in
     * for the system's notice that the surface now exists.
     */
    static void surfaceCreated(QRScanner scanner) {
        for (SurfaceHolder.Callback callback : shadowOf(scanner.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(scanner.surfaceView.getHolder());
        }
    }

    // A preview frame's Y plane: the QR code of text, or a blank frame for null
    static byte[] frame(Camera camera, String text) throws Exception {
        // The buffer has NV21 size: width*height luminance bytes, then half as many chroma bytes.
        // For example, a 4x2 preview gives 12 bytes, and only the first 8 are filled, so the
        // chroma bytes stay 0.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] y = new byte[size.width * size.height * 3 / 2];
        // An empty BitMatrix has no set bits, so null gives an all-white frame; the QR writer
        // scales the code to fill the whole preview size.
        BitMatrix code = text == null ? new BitMatrix(size.width, size.height)
                : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        for (int row = 0; row < size.height; row++) {
            for (int col = 0; col < size.width; col++) {
                // Dark modules become luminance 0 and light ones 255 (stored as byte -1). get
                // takes column then row, which matches the row-major index.
                y[row * size.width + col] = (byte) (code.get(col, row) ? 0 : 255);
            }
        }
        return y;
    }
}
