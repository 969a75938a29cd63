/*
 * Gates the fragment's picture-taking call behind the camera and storage-read permissions. If both
 * are held, the fragment's method is called at once. Otherwise a pending request is stored and the
 * system is asked with request code 7. The fragment must pass its permission result to
 * onRequestPermissionsResult, which runs the pending request on a full grant or shows one of two
 * denial messages. The pending request lives in one static slot shared by every fragment instance,
 * so a new check replaces any earlier unanswered one.
 */
package ru.brilalin.audit.fragments.mission;

import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

import ru.brilalin.audit.models.mission.Question;

final class MissionBlockFragmentPermissionsDispatcher {

    /**
     * Only results carrying this code are handled in onRequestPermissionsResult; any other code
     * falls through to the empty default branch.
     */
    private static final int REQUEST_DISPATCHTAKEPICTUREINTENT = 7;

    private static final String[] PERMISSION_DISPATCHTAKEPICTUREINTENT =
            new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * Holds at most one request. It is set only when a permission is missing and is cleared after
     * every result with code 7.
     */
    private static GrantableRequest PENDING_DISPATCHTAKEPICTUREINTENT;

    private MissionBlockFragmentPermissionsDispatcher() {
    }

    static void dispatchTakePictureIntentWithPermissionCheck(@NonNull MissionBlockFragment target, Question question) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_DISPATCHTAKEPICTUREINTENT)) {
            target.dispatchTakePictureIntent(question);
        } else {
            // The question is captured here so the capture can resume after the asynchronous
            // permission dialog returns.
            PENDING_DISPATCHTAKEPICTUREINTENT = new MissionBlockFragmentDispatchTakePictureIntentPermissionRequest(target, question);
            target.requestPermissions(PERMISSION_DISPATCHTAKEPICTUREINTENT, REQUEST_DISPATCHTAKEPICTUREINTENT);
        }
    }

    static void onRequestPermissionsResult(@NonNull MissionBlockFragment target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_DISPATCHTAKEPICTUREINTENT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // If the slot is empty, a grant has no effect.
                    if (PENDING_DISPATCHTAKEPICTUREINTENT != null) {
                        PENDING_DISPATCHTAKEPICTUREINTENT.grant();
                    }
                } else {
                    // After a denial, if the system no longer offers a rationale,
                    // showNeverAskForLocation is called; otherwise showDeniedForLocation is
                    // called.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DISPATCHTAKEPICTUREINTENT)) {
                        target.showNeverAskForLocation();
                    } else {
                        target.showDeniedForLocation();
                    }
                }
                // Cleared on grant and denial alike, so a stale request can never run on a later
                // result.
                PENDING_DISPATCHTAKEPICTUREINTENT = null;
                break;
            default:
                break;
        }
    }

    /**
     * Holds the fragment through a WeakReference so the pending slot does not keep a destroyed
     * fragment alive. Each callback returns silently once the fragment has been collected.
     */
    private static final class MissionBlockFragmentDispatchTakePictureIntentPermissionRequest implements GrantableRequest {

        private final WeakReference<MissionBlockFragment> weakTarget;

        private final Question question;

        private MissionBlockFragmentDispatchTakePictureIntentPermissionRequest(
                MissionBlockFragment target, Question question) {
            this.weakTarget = new WeakReference<>(target);
            this.question = question;
        }

        @Override
        public void proceed() {
            MissionBlockFragment target = weakTarget.get();
            if (target == null) return;
            // proceed repeats the same system request with the same code 7, so its result comes
            // back through onRequestPermissionsResult.
            target.requestPermissions(
                    PERMISSION_DISPATCHTAKEPICTUREINTENT,
                    REQUEST_DISPATCHTAKEPICTUREINTENT
            );
        }

        @Override
        public void cancel() {
            MissionBlockFragment target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForLocation();
        }

        @Override
        public void grant() {
            MissionBlockFragment target = weakTarget.get();
            if (target == null) return;
            target.dispatchTakePictureIntent(question);
        }
    }
}
