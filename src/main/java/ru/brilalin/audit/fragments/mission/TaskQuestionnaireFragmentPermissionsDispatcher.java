/*
 * Runs the photo-capture call only after both the camera and external-storage permissions are
 * granted. dispatchTakePictureIntentWithPermissionCheck either calls the fragment at once or
 * stores a pending request in a static field and asks for both permissions under one request code.
 * The fragment's onRequestPermissionsResult must forward here so the pending request is granted,
 * or the denied or never-ask-again message is shown.
 */
package ru.brilalin.audit.fragments.mission;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

@SuppressWarnings("StaticFieldLeak")
final class TaskQuestionnaireFragmentPermissionsDispatcher {
  /**
   * Results arriving under any other code fall to the default branch and are ignored.
   */
  private static final int REQUEST_DISPATCHTAKEPICTUREINTENT = 9;

  private static final String[] PERMISSION_DISPATCHTAKEPICTUREINTENT = new String[] {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE"};

  /**
   * A single slot: a second request before the first result replaces it, so only the latest
   * identifier gets the photo.
   */
  private static GrantableRequest PENDING_DISPATCHTAKEPICTUREINTENT;

  private TaskQuestionnaireFragmentPermissionsDispatcher() {
  }

  static void dispatchTakePictureIntentWithPermissionCheck(TaskQuestionnaireFragment target,
      String identifier) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_DISPATCHTAKEPICTUREINTENT)) {
      target.dispatchTakePictureIntent(identifier);
    } else {
      PENDING_DISPATCHTAKEPICTUREINTENT = new TaskQuestionnaireFragmentDispatchTakePictureIntentPermissionRequest(target, identifier);
      target.requestPermissions(PERMISSION_DISPATCHTAKEPICTUREINTENT, REQUEST_DISPATCHTAKEPICTUREINTENT);
    }
  }

  static void onRequestPermissionsResult(TaskQuestionnaireFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_DISPATCHTAKEPICTUREINTENT:
      // verifyPermissions requires every result to be granted; after a denial, no rationale to
      // show means the never-ask-again path.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        if (PENDING_DISPATCHTAKEPICTUREINTENT != null) {
          PENDING_DISPATCHTAKEPICTUREINTENT.grant();
        }
      } else {
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DISPATCHTAKEPICTUREINTENT)) {
          target.showNeverAskForLocation();
        } else {
          target.showDeniedForLocation();
        }
      }
      // The slot is cleared after either outcome, so a later unrelated result cannot fire an old
      // request.
      PENDING_DISPATCHTAKEPICTUREINTENT = null;
        break;
      default:
        break;
    }
  }

  private static final class TaskQuestionnaireFragmentDispatchTakePictureIntentPermissionRequest implements GrantableRequest {
    /**
     * The weak reference keeps a pending request from holding the fragment; each method does
     * nothing once it has been collected.
     */
    private final WeakReference<TaskQuestionnaireFragment> weakTarget;

    private final String identifier;

    private TaskQuestionnaireFragmentDispatchTakePictureIntentPermissionRequest(TaskQuestionnaireFragment target,
        String identifier) {
      this.weakTarget = new WeakReference<>(target);
      this.identifier = identifier;
    }

    @Override
    public void proceed() {
      TaskQuestionnaireFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_DISPATCHTAKEPICTUREINTENT, REQUEST_DISPATCHTAKEPICTUREINTENT);
    }

    @Override
    public void cancel() {
      TaskQuestionnaireFragment target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForLocation();
    }

    @Override
    public void grant() {
      TaskQuestionnaireFragment target = weakTarget.get();
      if (target == null) return;
      target.dispatchTakePictureIntent(identifier);
    }
  }
}
