/*
 * An activity that shows the camera preview full screen and runs ZXing's QR reader on each preview
 * frame until a decode succeeds. The camera needs both a ready surface and the CAMERA grant.
 * surfaceCreated, surfaceChanged and the permission result all call startCamera, and whichever of
 * them arrives last opens it. A decode returns the text and the caller's request code with
 * RESULT_OK. Back or a denied permission returns RESULT_CANCELED with the request code. Destroying
 * the surface releases the camera.
 */
package my.gov.norlenix.smbips.lib.webapp.component;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class QRScanner extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public String module;
    /**
     * Defaults to 0 when the caller passes no request code, and is echoed back under
     * sys_request_code in every result.
     */
    public int requestCode;
    public SurfaceView surfaceView;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; startCamera will not open the camera
     * while it is false.
     */
    public boolean surfaceReady = false;
    public Camera camera;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        module = getIntent().getStringExtra("paramModule");
        requestCode = getIntent().getIntExtra("paramRequestCode", 0);
        surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
        // Without a grant, the system asks here and onRequestPermissionsResult starts the camera.
        // With a grant, the surface callbacks start it.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        // An empty grantResults, which the system sends when the request is interrupted, counts as
        // a denial and closes the scanner as cancelled.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            onBackPressed();
        }
    }

    // The back camera previews once the surface exists and CAMERA is granted
    public void startCamera() {
        try {
            // The camera == null check means repeated calls, such as surfaceChanged right after
            // surfaceCreated, open the camera only once.
            if (camera == null && surfaceReady
                    && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                camera = Camera.open();
                camera.setPreviewDisplay(surfaceView.getHolder());
                camera.setPreviewCallback(this);
                camera.startPreview();
            }
        } catch (Exception e) {
            // An open or preview failure is only printed; no result is returned until back is
            // pressed.
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        startCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            // The callback is cleared before stopping, so no frame reaches onPreviewFrame after
            // release. camera is set to null so a new surface can open it again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // Preview frames use the default NV21 format, whose first width*height bytes are the
            // luminance plane that PlanarYUVLuminanceSource reads. For example, a 640x480 preview
            // gives 307200 luma bytes.
            Camera.Size size = camera.getParameters().getPreviewSize();
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Detaching the callback stops later frames from producing a second result before
            // finish() takes effect.
            camera.setPreviewCallback(null);
            Intent intent = new Intent();
            intent.putExtra("result", result.getText());
            intent.putExtra("sys_request_code", requestCode);
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            // no QR code in this frame: wait for the next one
        }
    }

    @Override
    public void onBackPressed() {
        // Also reached when the permission is denied, so every cancel carries the request code for
        // the caller to match.
        Intent intent = new Intent();
        intent.putExtra("sys_request_code", requestCode);
        setResult(RESULT_CANCELED, intent);
        finish();
    }
}
