package ru.brilalin.audit.fragments.mission;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;

import ru.brilalin.audit.models.helpers.FileAttachmentHelper;
import ru.brilalin.audit.models.mission.AttachmentFile;
import ru.brilalin.audit.models.mission.FileAttachmentEntity;

/**
 * Base {@link android.support.v4.app.Fragment} that supports attaching files to some sort
 * of entity that should be presented to the user as two entities (entity and file)
 * Contains set of functions for managing {@link FileAttachmentHelper}
 * @param <T> Type of entity to manage file attachments for
 */
public abstract class MissionFileAttachmentEntityFragment<T extends FileAttachmentEntity> extends MissionStatusCheckerFragment implements FileAttachmentHelper.FileAttachmentHelperCallbacks<T> {

    protected FileAttachmentHelper<T> fileAttachmentHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper must exist before state is restored into it. On a fresh start
        // savedInstanceState is null.
        fileAttachmentHelper = new FileAttachmentHelper<>(this);
        fileAttachmentHelper.restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fileAttachmentHelper.saveState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches the helper after the base class has seen it.
        fileAttachmentHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    @Override
    public void showToastMessage(@StringRes int RS_messageResource) {
        showInfoMessage(RS_messageResource);
    }

    @Override
    public void startGetAttachmentActivity(Intent intent, Integer idRequestTag) {
        // A null tag means no result is expected, so the activity is started without a request
        // code.
        if (idRequestTag != null) {
            startActivityForResult(intent, idRequestTag);
        } else {
            startActivity(intent);
        }
    }

    @Override
    public int getImageCompressRatio() {
        // Default compression ratio for attached images. Subclasses may override it; the product
        // questionnaire uses 70.
        return 100;
    }

    /**
     * Does nothing here. Subclasses may override it to react to a new photo.
     */
    @Override
    public void onPhotoAttachmentTaken(AttachmentFile file) {

    }
}
