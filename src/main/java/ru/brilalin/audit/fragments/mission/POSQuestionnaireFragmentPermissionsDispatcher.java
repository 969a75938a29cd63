/*
 * Wraps the questionnaire fragment's picture-taking call, identified by a string, in a camera and
 * storage-read permission check. When both permissions are held, the fragment is called directly.
 * Otherwise the identifier is parked in a pending request and the system is asked with request
 * code 8. The fragment must forward its permission result to onRequestPermissionsResult, which
 * runs the parked request on a full grant or shows a denial message, and then always empties the
 * slot. One static slot is shared across instances, so a later check overwrites an unanswered
 * earlier one.
 */
package ru.brilalin.audit.fragments.mission;

import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class POSQuestionnaireFragmentPermissionsDispatcher {

    /**
     * Distinct from code 7 used for the mission-block fragment. onRequestPermissionsResult acts
     * only on this value.
     */
    private static final int REQUEST_DISPATCHTAKEPICTUREINTENT = 8;

    private static final String[] PERMISSION_DISPATCHTAKEPICTUREINTENT =
            new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * At most one request waits here. It is set only when a permission is missing and emptied
     * after each result with code 8.
     */
    private static GrantableRequest PENDING_DISPATCHTAKEPICTUREINTENT;

    private POSQuestionnaireFragmentPermissionsDispatcher() {
    }

    static void dispatchTakePictureIntentWithPermissionCheck(@NonNull POSQuestionnaireFragment target, String identifier) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_DISPATCHTAKEPICTUREINTENT)) {
            target.dispatchTakePictureIntent(identifier);
        } else {
            // The identifier is parked here so the picture request can continue once the system
            // dialog answers.
            PENDING_DISPATCHTAKEPICTUREINTENT = new POSQuestionnaireFragmentDispatchTakePictureIntentPermissionRequest(target, identifier);
            target.requestPermissions(PERMISSION_DISPATCHTAKEPICTUREINTENT, REQUEST_DISPATCHTAKEPICTUREINTENT);
        }
    }

    static void onRequestPermissionsResult(@NonNull POSQuestionnaireFragment target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_DISPATCHTAKEPICTUREINTENT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // A grant with nothing parked does nothing.
                    if (PENDING_DISPATCHTAKEPICTUREINTENT != null) {
                        PENDING_DISPATCHTAKEPICTUREINTENT.grant();
                    }
                } else {
                    // When the system will no longer show a rationale after a denial,
                    // showNeverAskForLocation is used; otherwise showDeniedForLocation is used.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DISPATCHTAKEPICTUREINTENT)) {
                        target.showNeverAskForLocation();
                    } else {
                        target.showDeniedForLocation();
                    }
                }
                // Emptied whether permission was granted or denied, so an old request cannot fire
                // on a later result.
                PENDING_DISPATCHTAKEPICTUREINTENT = null;
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the fragment only weakly, so the parked request does not hold it in memory; each
     * method exits quietly once the fragment is gone.
     */
    private static final class POSQuestionnaireFragmentDispatchTakePictureIntentPermissionRequest implements GrantableRequest {

        private final WeakReference<POSQuestionnaireFragment> weakTarget;

        private final String identifier;

        private POSQuestionnaireFragmentDispatchTakePictureIntentPermissionRequest(
                POSQuestionnaireFragment target, String identifier) {
            this.weakTarget = new WeakReference<>(target);
            this.identifier = identifier;
        }

        @Override
        public void proceed() {
            POSQuestionnaireFragment target = weakTarget.get();
            if (target == null) return;
            // proceed asks again with code 8, so the answer returns through
            // onRequestPermissionsResult.
            target.requestPermissions(
                    PERMISSION_DISPATCHTAKEPICTUREINTENT,
                    REQUEST_DISPATCHTAKEPICTUREINTENT
            );
        }

        @Override
        public void cancel() {
            POSQuestionnaireFragment target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForLocation();
        }

        @Override
        public void grant() {
            POSQuestionnaireFragment target = weakTarget.get();
            if (target == null) return;
            target.dispatchTakePictureIntent(identifier);
        }
    }
}
