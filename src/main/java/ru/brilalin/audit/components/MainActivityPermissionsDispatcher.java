/*
 * Runs the location permission checks for MainActivity. Each check method calls the target method
 * directly when fine and coarse location are both granted, and otherwise requests them under its
 * own request code. onRequestPermissionsResult maps that code back: if all are granted the target
 * method runs, a denial with no rationale to show goes to showNeverAskForLocation, and any other
 * denial goes to showDeniedForLocation.
 */
package ru.brilalin.audit.components;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
	private static final String[] PERMISSION_ONNEARMISSIONAVAILABLE = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

	private static final String[] PERMISSION_STARTTRACKING = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

	/**
	 * Request codes tell the two flows apart, so they must differ from each other.
	 */
	private static final int REQUEST_ONNEARMISSIONAVAILABLE = 5;

	private static final int REQUEST_STARTTRACKING = 6;

	private MainActivityPermissionsDispatcher() {
	}

	static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
		// Codes other than these two are ignored.
		switch (requestCode) {
			case REQUEST_ONNEARMISSIONAVAILABLE:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.onNearMissionAvailable();
				} else {
					if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONNEARMISSIONAVAILABLE)) {
						target.showNeverAskForLocation();
					} else {
						target.showDeniedForLocation();
					}
				}
				break;
			case REQUEST_STARTTRACKING:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.startTracking();
				} else {
					if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTTRACKING)) {
						target.showNeverAskForLocation();
					} else {
						target.showDeniedForLocation();
					}
				}
				break;
		}
	}

	static void onNearMissionAvailableWithPermissionCheck(MainActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONNEARMISSIONAVAILABLE)) {
			target.onNearMissionAvailable();
		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_ONNEARMISSIONAVAILABLE, REQUEST_ONNEARMISSIONAVAILABLE);
		}
	}

	static void startTrackingWithPermissionCheck(MainActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTTRACKING)) {
			target.startTracking();
		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_STARTTRACKING, REQUEST_STARTTRACKING);
		}
	}
}
