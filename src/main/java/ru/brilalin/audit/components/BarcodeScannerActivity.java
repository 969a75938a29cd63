package ru.brilalin.audit.components;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;
import ru.brilalin.audit.R;

/**
 * Full-screen camera scanner. The first code read is returned to the caller as RESULT_OK with the
 * String extra KEY_BARCODE_RESULT; leaving with Back returns RESULT_CANCELED. Without the camera
 * permission the screen closes with a message.
 */
@RuntimePermissions
public class BarcodeScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    public static final String KEY_BARCODE_RESULT = "KEY_BARCODE_RESULT";

    private ZXingScannerView scannerView;
    /**
     * The camera may be started twice in a row, from the permission result and from the onResume
     * that follows it; the second call must not open it again.
     */
    private boolean isCameraStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A denied permission finishes the activity, and onResume still follows; asking again
        // then would loop.
        if (!isFinishing()) {
            BarcodeScannerActivityPermissionsDispatcher.startCameraWithPermissionCheck(this);
        }
    }

    @Override
    protected void onPause() {
        scannerView.stopCamera();
        isCameraStarted = false;
        super.onPause();
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    void startCamera() {
        if (isCameraStarted) {
            return;
        }
        scannerView.setResultHandler(this);
        scannerView.startCamera();
        isCameraStarted = true;
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    void showDeniedForCamera() {
        showInfoMessage(R.string.permission_denied_for_camera);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BarcodeScannerActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent data = new Intent();
        data.putExtra(KEY_BARCODE_RESULT, rawResult.getText());
        setResult(RESULT_OK, data);
        finish();
    }
}
