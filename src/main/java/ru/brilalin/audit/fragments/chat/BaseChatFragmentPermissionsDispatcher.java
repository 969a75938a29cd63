/*
 * Takes a chat picture only after camera and storage-read permissions are both held. If they
 * already are, the picture is taken at once; otherwise the fragment requests them, and the call
 * finishes in onRequestPermissionsResult, which the fragment must forward here.
 */
package ru.brilalin.audit.fragments.chat;

import android.support.annotation.NonNull;

import permissions.dispatcher.PermissionUtils;

/**
 * Routes taking a chat picture through a runtime check for camera and storage read permissions,
 * taking it once both are granted.
 */
final class BaseChatFragmentPermissionsDispatcher {

    private static final int REQUEST_DISPATCHTAKEPICTUREINTENT = 4;

    private static final String[] PERMISSION_DISPATCHTAKEPICTUREINTENT =
            new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE"};

    private BaseChatFragmentPermissionsDispatcher() {
    }

    static void dispatchTakePictureIntentWithPermissionCheck(@NonNull BaseChatFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_DISPATCHTAKEPICTUREINTENT)) {
            target.dispatchTakePictureIntent();
        } else {
            // Requesting through the fragment sends the result to the fragment's own
            // onRequestPermissionsResult, not the activity's.
            target.requestPermissions(PERMISSION_DISPATCHTAKEPICTUREINTENT, REQUEST_DISPATCHTAKEPICTUREINTENT);
        }
    }

    static void onRequestPermissionsResult(@NonNull BaseChatFragment target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_DISPATCHTAKEPICTUREINTENT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.dispatchTakePictureIntent();
                } else {
                    // After a denial, no rationale to show means the user chose never to ask
                    // again, so that case gets its own message.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DISPATCHTAKEPICTUREINTENT)) {
                        target.showNeverAskForLocation();
                    } else {
                        target.showDeniedForLocation();
                    }
                }
                break;
            // Request codes other than this one are ignored.
            default:
                break;
        }
    }
}
