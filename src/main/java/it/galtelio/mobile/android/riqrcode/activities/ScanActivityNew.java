/*
 * Shows the camera preview on a SurfaceView and decodes one preview frame at a time with a ZXing
 * QR reader, re-arming a one-shot frame callback after every failed frame. On the first frame that
 * decodes, it opens the next activity with the text and finishes. The camera is opened from
 * onResume, or from the permission result when access was only just granted, and released in
 * onPause. The preview starts only once the camera is open and the surface exists: whichever of
 * apriCamera and surfaceCreated comes last starts it through avviaAnteprima.
 */
package it.galtelio.mobile.android.riqrcode.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

import it.galtelio.mobile.android.riqrcode.R;
import it.galtelio.mobile.android.riqrcode.util.activity.DownloadServiceActivity;

/**
 * Scanner QR: mostra l'anteprima della fotocamera e decodifica i frame finché trova un codice,
 * poi apre FirstDetailActivity con il testo letto e il token di sessione ricevuto.
 * Il chiamante chiede QR_CODE_MODE, per cui si legge solo il formato QR.
 */
public class ScanActivityNew extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    protected static final String TAG = ScanActivityNew.class.getSimpleName();
    /**
     * Request code for the camera permission; onRequestPermissionsResult ignores results carrying
     * any other code.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    /**
     * One reader is reused for every frame, since frames are decoded one after another on the
     * callback.
     */
    private final QRCodeReader mReader = new QRCodeReader();
    private SurfaceHolder mHolder;
    /**
     * Set and cleared by the surface callbacks; avviaAnteprima needs it true as well as an open
     * camera.
     */
    private boolean mSurfacePronta = false;
    private Camera mCamera;
    /**
     * Preview size read when the camera opens; every frame is wrapped with these dimensions, so
     * they must match the size frames arrive in.
     */
    private int mLarghezza, mAltezza;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_new);
        mHolder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
        mHolder.addCallback(this);
        // On a first launch without permission, onResume finds no grant, so the camera is opened
        // from onRequestPermissionsResult instead.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != RC_HANDLE_CAMERA_PERM) return;
        // An empty grantResults array, as for a cancelled request, counts as a denial and closes
        // the scanner.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) apriCamera();
        else finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            apriCamera();
    }

    @Override
    protected void onPause() {
        // Released before super.onPause so the camera is free while the activity is in the
        // background; onResume reopens it.
        rilasciaCamera();
        super.onPause();
    }

    /** Apre la fotocamera posteriore e registra la lettura dei frame; l'anteprima parte appena la superficie c'è. */
    private void apriCamera() {
        // Both onResume and the permission result can call this, so a second call while the camera
        // is open does nothing.
        if (mCamera != null) return;
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "Fotocamera non disponibile", e);
        }
        // A failed open or a null camera closes the scanner, because nothing else could be shown.
        if (mCamera == null) { finish(); return; }
        Camera.Parameters parametri = mCamera.getParameters();
        List<String> fuoco = parametri.getSupportedFocusModes();
        // Continuous focus is set only when the device lists it; otherwise the camera keeps its
        // default focus mode.
        if (fuoco != null && fuoco.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parametri.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parametri);
        }
        Camera.Size dimensione = parametri.getPreviewSize();
        mLarghezza = dimensione.width;
        mAltezza = dimensione.height;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        // getRotation returns 0 to 3 for the four display rotations, so multiplying by 90 gives
        // degrees.
        int rotazione = getWindowManager().getDefaultDisplay().getRotation() * 90;
        // Example: sensor orientation 90 with the display upright (0) gives 90; the display at 270
        // gives (90 - 270 + 360) % 360 = 180. Adding 360 keeps the value non-negative before the
        // modulo.
        mCamera.setDisplayOrientation((info.orientation - rotazione + 360) % 360);
        mCamera.setOneShotPreviewCallback(this);
        avviaAnteprima();
    }

    private void avviaAnteprima() {
        // Called from both apriCamera and surfaceCreated; only the call that finds both conditions
        // true starts the preview.
        if (mCamera == null || !mSurfacePronta) return;
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Anteprima non avviata", e);
        }
    }

    private void rilasciaCamera() {
        if (mCamera == null) return;
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    /** Il frame NV21 ha prima il piano Y (luminanza, un byte per pixel): solo quello serve a ZXing. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame delivered after rilasciaCamera is ignored, since the camera has already been
        // released.
        if (mCamera == null) return;
        // The crop covers the whole frame and is not mirrored; only the first width × height bytes
        // (the luminance plane) are read.
        PlanarYUVLuminanceSource sorgente = new PlanarYUVLuminanceSource(data, mLarghezza, mAltezza, 0, 0, mLarghezza, mAltezza, false);
        String codice;
        try {
            codice = mReader.decode(new BinaryBitmap(new HybridBinarizer(sorgente))).getText();
        } catch (ReaderException e) {
            // nessun QR leggibile in questo frame: si aspetta il prossimo
            mCamera.setOneShotPreviewCallback(this);
            return;
        }
        // Released before leaving, so no further frames arrive; the later onPause then finds
        // mCamera null and does nothing.
        rilasciaCamera();
        Intent intent = new Intent(this, FirstDetailActivity.class);
        intent.putExtra(FirstDetailActivity.EXTRA_BARCODE, codice);
        // The session extra is copied unchanged from the intent that started the scanner; it is
        // null if that intent had none.
        intent.putExtra(DownloadServiceActivity.EXTRA_SESSION, getIntent().getStringExtra(DownloadServiceActivity.EXTRA_SESSION));
        startActivity(intent);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfacePronta = true;
        avviaAnteprima();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfacePronta = false;
        // The camera stays open until onPause; if the surface is recreated, surfaceCreated starts
        // the preview again.
        if (mCamera != null) mCamera.stopPreview();
    }
}
