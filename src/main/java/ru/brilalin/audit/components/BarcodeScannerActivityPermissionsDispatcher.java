package ru.brilalin.audit.components;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Starts the camera of BarcodeScannerActivity at once if the permission is held. Otherwise it
 * requests it and finishes the call in onRequestPermissionsResult.
 */
final class BarcodeScannerActivityPermissionsDispatcher {
	private static final int REQUEST_STARTCAMERA = 0;

	private static final String[] PERMISSION_STARTCAMERA = new String[]{"android.permission.CAMERA"};

	private BarcodeScannerActivityPermissionsDispatcher() {
	}

	static void startCameraWithPermissionCheck(BarcodeScannerActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTCAMERA)) {
			target.startCamera();
		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_STARTCAMERA, REQUEST_STARTCAMERA);
		}
	}

	static void onRequestPermissionsResult(BarcodeScannerActivity target, int requestCode, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_STARTCAMERA:
				// Only @OnPermissionDenied is declared, so a denial with never-ask-again ends
				// there too.
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.startCamera();
				} else {
					target.showDeniedForCamera();
				}
				break;
			default:
				break;
		}
	}
}
