/*
 * Base RecyclerView adapter that draws a FileAttachmentEntity's photo and audio attachments as
 * rows of small image views and opens the photo viewer or audio player when one is tapped.
 * Subclasses first call initializeAttachmentContainer once per row view to inflate the attachment
 * area, then call configureAttachmentContainer and the two update methods on each bind. The update
 * methods store the data each click needs as view tags, and the click listeners read those tags
 * back when they start an activity. The abstract isDisplayingReport and isEditingEnabled switch
 * between server report files and editable local files.
 */
package ru.brilalin.audit.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.adapters.viewholders.question.QuestionViewHolder;
import ru.brilalin.audit.components.AudioPlayerActivity;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.components.PhotoViewActivity;
import ru.brilalin.audit.extensions.AndroidDeviceUtils;
import ru.brilalin.audit.fragments.PhotoViewFragment;
import ru.brilalin.audit.helpers.URLHelper;
import ru.brilalin.audit.models.mission.AttachmentFile;
import ru.brilalin.audit.models.mission.FileAttachmentEntity;
import ru.brilalin.audit.models.mission.Question;

/**
 * T is the attachment entity drawn per row and K the subclass's view holder; this class implements
 * no binding of its own.
 */
public abstract class RVBaseMissionFileAttachmentEntityAdapter<T extends FileAttachmentEntity, K extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<K> {

    /**
     * Application context rather than an Activity, so every startActivity from here runs outside
     * an Activity task; the photo and audio player intents below add FLAG_ACTIVITY_NEW_TASK for that reason.
     */
    private Context context = AuditApplication.Companion.getInstance();

    /**
     * Local photo tap: needs the entity, index and identifier tags, which the update method sets
     * only in local, enabled mode. The viewer gets a new ArrayList built from the entity's image
     * list and allows deletion only while isEditingEnabled() is true.
     */
    private View.OnClickListener questionPhotoButtonClickListener = view -> {
        FileAttachmentEntity holderCopy = (FileAttachmentEntity) view.getTag();
        Integer photoIndex = (Integer) view.getTag(R.id.tag_index);
        String identifier = (String) view.getTag(R.id.tag_identifier);
        Integer type = (Integer) view.getTag(R.id.tag_type);

        if (holderCopy != null && photoIndex != null && identifier != null) {
            Bundle extras = new Bundle();
            extras.putInt(PhotoViewFragment.Companion.getKEY_TYPE(), type);
            extras.putString(PhotoViewFragment.Companion.getKEY_IDENTIFIER(), identifier);
            extras.putParcelableArrayList(PhotoViewFragment.Companion.getKEY_PHOTOS(), new ArrayList<>(holderCopy.getImageResponseFiles()));
            extras.putInt(PhotoViewFragment.Companion.getKEY_PHOTO_INDEX(), photoIndex);
            extras.putBoolean(PhotoViewFragment.Companion.getKEY_ENABLE_DELETE(), isEditingEnabled());

            Intent intent = new Intent(context, PhotoViewActivity.class)
                    .putExtras(extras)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    };

    /**
     * Report photo tap: forces the server-photo type and turns off deletion, so it needs only the
     * entity and index tags.
     */
    private View.OnClickListener questionResponsePhotoButtonClickListener = view -> {
        FileAttachmentEntity holderCopy = (FileAttachmentEntity) view.getTag();
        Integer photoIndex = (Integer) view.getTag(R.id.tag_index);

        if (holderCopy != null && photoIndex != null) {
            Bundle extras = new Bundle();
            extras.putInt(PhotoViewFragment.Companion.getKEY_TYPE(), PhotoViewFragment.Companion.getTYPE_SERVER_PHOTO());
            extras.putParcelableArrayList(PhotoViewFragment.Companion.getKEY_PHOTOS(), new ArrayList<>(holderCopy.getImageResponseFiles()));
            extras.putInt(PhotoViewFragment.Companion.getKEY_PHOTO_INDEX(), photoIndex);
            extras.putBoolean(PhotoViewFragment.Companion.getKEY_ENABLE_DELETE(), false);

            Intent intent = new Intent(context, PhotoViewActivity.class)
                    .putExtras(extras)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    };

    private View.OnClickListener questionAudioButtonClickListener = view -> {
        AttachmentFile audioFile = (AttachmentFile) view.getTag(R.id.tag_audio_attachment_file);

        if (audioFile != null) {
            startPlayerActivity(audioFile, false);
        }
    };

    /**
     * Rewrites the file's src to the report attachment URL before the player starts, so the player
     * is given a server address rather than the raw src.
     */
    private View.OnClickListener questionResponseAudioClickListener = view -> {
        AttachmentFile audioFile = (AttachmentFile) view.getTag(R.id.tag_audio_attachment_file);

        if (audioFile != null) {
            audioFile.setSrc(URLHelper.getReportAttachmentFileUrl(audioFile.getSrc()));
            startPlayerActivity(audioFile, true);
        }
    };

    /**
     * The question text comes from audioFile.getQuestion(), so each audio file passed here must
     * carry its question.
     */
    private void startPlayerActivity(final AttachmentFile audioFile, boolean isDisplayingReport) {
        //Начала прослушивания
        Intent intent = new Intent(context, AudioPlayerActivity.class)
                .putExtra("KEY_AUDIO_ATTACHMENT_FILE", audioFile)
                .putExtra("KEY_SHOULD_START_RECORDER_AFTER_FILE_DELETION", false)
                .putExtra("KEY_IS_DISPLAYING_REPORT", isDisplayingReport)
                .putExtra("KEY_QUESTION_TEXT", audioFile.getQuestion().getQuestion())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    protected abstract boolean isDisplayingReport();

    protected abstract boolean isEditingEnabled();

    void initializeAttachmentContainer(View container, QuestionViewHolder.AttachmentContainer attachmentContainer,
                                       @IdRes int containerViewStubId, @IdRes int containerId, @DrawableRes int drawableId) {
        // The stub must be inflated before looking up containerId, because the attachment layout
        // only exists in the hierarchy after inflation. After inflation the stub is removed from
        // the hierarchy, so a second call on the same row view finds no stub to inflate.
        ViewStub viewStub = container.findViewById(containerViewStubId);
        viewStub.inflate();

        attachmentContainer.setAttachmentLayout((ViewGroup) container.findViewById(containerId));
        attachmentContainer.setAttachmentsContainer((ViewGroup) attachmentContainer.getAttachmentLayout()
                .findViewById(ru.brilalin.R.id.attachments_container));
        attachmentContainer.setBtnAddAttachment((ImageView) attachmentContainer.getAttachmentLayout()
                .findViewById(R.id.btn_add_attachment));
        attachmentContainer.getBtnAddAttachment().setImageDrawable(ContextCompat.getDrawable(context, drawableId));

        // A nested stub inside the attachment layout, inflated here so the required-input
        // indicator can be found on the next line.
        ViewStub requiredAttachmentStub = attachmentContainer.getAttachmentLayout().findViewById(R.id.required_attachment_stub);
        requiredAttachmentStub.inflate();

        attachmentContainer.setAttachmentRequiredInputIndicator(attachmentContainer.getAttachmentLayout()
                .findViewById(R.id.attachment_required_input_indicator));
    }

    void configureAttachmentContainer(QuestionViewHolder.AttachmentContainer attachmentContainer, boolean isAllowedToAdd,
                                      boolean isRequiredInput, Question question, View.OnClickListener allowListener) {
        // Enabled state is set on every bind. The tag and listener are set only when adding is
        // allowed, and a disabled button does not deliver clicks.
        attachmentContainer.getBtnAddAttachment().setEnabled(isAllowedToAdd);
        if (isAllowedToAdd) {
            attachmentContainer.getBtnAddAttachment().setTag(question);
            attachmentContainer.getBtnAddAttachment().setOnClickListener(allowListener);
        }

        // The indicator shows only when input is required and the question is a primary block
        // question. Any other combination hides it with GONE.
        if (isRequiredInput && question.isBlockPrimary()) {
            attachmentContainer.getAttachmentRequiredInputIndicator().setVisibility(View.VISIBLE);
        } else {
            attachmentContainer.getAttachmentRequiredInputIndicator().setVisibility(View.GONE);
        }
    }

    void updatePhotoAttachmentEntityPhotosUI(T holder, String identifier, int type, boolean isEnabled, ViewGroup attachmentsContainer) {
        // The old thumbnails are removed and fresh ones are inflated, so no view carries tags or
        // listeners from an earlier bind.
        attachmentsContainer.removeAllViews();

        List<AttachmentFile> imageResponseFiles = holder.getImageResponseFiles();
        if (imageResponseFiles.size() > 0) {
            // Index i becomes tag_index. With three photos, tapping the second opens the viewer at
            // index 1 of the same list.
            for (int index = 0; index < imageResponseFiles.size(); index++) {
                AttachmentFile photoFile = imageResponseFiles.get(index);
                ImageView imageView = (ImageView) LayoutInflater
                        .from(attachmentsContainer.getContext())
                        .inflate(R.layout.list_item_pos_question_photo, attachmentsContainer, false);

                // In report mode every photo opens the read-only viewer whatever isEnabled says.
                // In local mode the src is treated as a file path and turned into a Uri for the
                // image loader.
                if (isDisplayingReport()) {
                    ImageLoader.getInstance().displayImage(URLHelper.getReportAttachmentFileUrl(photoFile.getSrc()), imageView);
                    imageView.setOnClickListener(questionResponsePhotoButtonClickListener);
                } else {
                    File newFile = new File(photoFile.getSrc());
                    Uri uri = AndroidDeviceUtils.INSTANCE.getUriFromFile(newFile);
                    ImageLoader.getInstance().displayImage(uri.toString(), imageView);
                    if (isEnabled) {
                        imageView.setTag(R.id.tag_identifier, identifier);
                        imageView.setTag(R.id.tag_type, type);
                        imageView.setOnClickListener(questionPhotoButtonClickListener);
                    } else {
                        imageView.setOnClickListener(null);
                    }
                }

                // The index and entity tags are set in every mode, because both photo listeners
                // read them.
                imageView.setTag(R.id.tag_index, index);
                imageView.setTag(holder);

                attachmentsContainer.addView(imageView);
            }
        }
    }

    void updateAudioAttachmentEntityAudiosUI(T holder, boolean isEnabled, ViewGroup attachmentsContainer) {
        attachmentsContainer.removeAllViews();

        List<AttachmentFile> audioResponseFiles = holder.getAudioResponseFiles();
        if (audioResponseFiles.size() > 0) {
            for (int index = 0; index < audioResponseFiles.size(); index++) {

                AttachmentFile audioFile = audioResponseFiles.get(index);
                ImageView imageView = (ImageView) LayoutInflater.from(attachmentsContainer
                        .getContext())
                        .inflate(R.layout.list_item_pos_question_photo, attachmentsContainer, false);
                imageView.setImageResource(R.drawable.ic_play_grey);

                // Report mode takes priority over isEnabled, as with photos. Disabled local audio
                // gets no listener.
                if (isDisplayingReport()) {
                    imageView.setOnClickListener(questionResponseAudioClickListener);
                } else if (isEnabled) {
                    imageView.setOnClickListener(questionAudioButtonClickListener);
                } else {
                    imageView.setOnClickListener(null);
                }

                // The listeners read the AttachmentFile back from this tag when tapped.
                imageView.setTag(R.id.tag_audio_attachment_file, audioFile);
                attachmentsContainer.addView(imageView);
            }
        }
    }
}
