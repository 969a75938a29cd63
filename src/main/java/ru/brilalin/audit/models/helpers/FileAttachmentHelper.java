/*
 * Drives getting image and audio attachments for a screen: it opens the camera, an image picker or
 * the audio recording activity, then turns the activity result into an AttachmentFile for a target
 * entity. The target id and extra bundle are stored when a dispatch method starts and read back
 * when the result arrives, so saveState and restoreState must carry them across activity
 * recreation. Captured photos are compressed on an I/O thread and delivered on the main thread to
 * an ImageHandlerSubscriber. That subscriber is parked in FileAttachmentSubscriberHolder while the
 * activity is recreated and reattached afterwards. All contact with the host screen goes through
 * FileAttachmentHelperCallbacks.
 */
package ru.brilalin.audit.models.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.StringRes;
import android.support.v4.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AudioRecordingActivity;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.extensions.AndroidDeviceUtils;
import ru.brilalin.audit.helpers.BitmapHelper;
import ru.brilalin.audit.helpers.FileHelper;
import ru.brilalin.audit.models.mission.AttachmentFile;
import ru.brilalin.audit.models.mission.FileAttachmentEntity;

import rx.Single;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Вспомогательный класс для работы с вложениями: снимки с камеры, изображения из галереи
 * и аудиозаписи. Сохраняет и восстанавливает состояние при пересоздании активити.
 */
public class FileAttachmentHelper<T extends FileAttachmentEntity> {

    /**
     * Тип сущности, к которой прикрепляется вложение: вопрос.
     */
    public static final int ENTITY_TYPE_QUESTION = 0;
    /**
     * Тип сущности, к которой прикрепляется вложение: аудио в новом сообщении чата.
     */
    public static final int ENTITY_TYPE_NEW_CHAT_MESSAGE_AUDIO_ATTACHMENT = 1;

    /**
     * Crashlytics key under which a result without an image path is described.
     */
    public static final String KEY_CRASHLYTICS_TAKE_PHOTO_TAG = "KEY_CRASHLYTICS_TAKE_PHOTO_TAG";

    /**
     * MIME-типы для выбора файлов.
     */
    public static final String MIME_TYPE_IMAGES = "image/*";
    public static final String MIME_TYPE_AUDIOS = "audio/*";

    /**
     * Request codes passed to startGetAttachmentActivity and matched in onActivityResult; the
     * audio recording activity is started with no request code.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 11000;
    private static final int REQUEST_IMAGE_SELECTION = 11001;

    /**
     * Bundle keys for saveState and restoreState; this one holds entityIdentifier for any kind of
     * entity.
     */
    private static final String KEY_SELECTED_QUESTION_IDENTIFIER = "KEY_SELECTED_QUESTION_IDENTIFIER";
    private static final String KEY_IMAGE_FILE_PATH = "KEY_IMAGE_FILE_PATH";
    private static final String KEY_ENTITY_EXTRA = "KEY_ENTITY_EXTRA";

    private FileAttachmentHelperCallbacks<T> callbacks;

    /**
     * Target entity of the pending attachment; null means a captured photo goes to
     * onPhotoAttachmentTaken instead of being added to an entity.
     */
    private String entityIdentifier = null;
    private Bundle entityExtra;
    /**
     * Absolute path of the pending image: the file prepared for the camera or the picked image's
     * path, and also the key under which the subscriber is parked.
     */
    private String imageFilePath = null;
    /**
     * Non-null while a processing result is pending; the subscriber clears it when it completes or
     * fails.
     */
    private ImageHandlerSubscriber<T> imageHandlerSubscriber = null;

    public FileAttachmentHelper(@NonNull FileAttachmentHelperCallbacks<T> callbacks){
        this.callbacks = callbacks;
    }

    /**
     * Must receive the bundle written by saveState. A subscriber parked under the restored image
     * path is taken over and pointed at this new helper, so a pending result reaches the new
     * activity.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_SELECTED_QUESTION_IDENTIFIER))
                entityIdentifier = savedInstanceState.getString(KEY_SELECTED_QUESTION_IDENTIFIER);
            if (savedInstanceState.containsKey(KEY_IMAGE_FILE_PATH))
                imageFilePath = savedInstanceState.getString(KEY_IMAGE_FILE_PATH);
            if (savedInstanceState.containsKey(KEY_ENTITY_EXTRA))
                entityExtra = savedInstanceState.getBundle(KEY_ENTITY_EXTRA);
            // A null imageFilePath is a valid HashMap key, so this lookup also runs when no path
            // was saved.
            ImageHandlerSubscriber<T> foundImageHandlerSubscriber = FileAttachmentSubscriberHolder.getSubscriber(imageFilePath);
            if (foundImageHandlerSubscriber != null) {
                imageHandlerSubscriber = foundImageHandlerSubscriber;
                imageHandlerSubscriber.setFileAttachmentHelper(this);
                FileAttachmentSubscriberHolder.removeSubscriber(imageFilePath);
            }
        }
    }

    public void saveState(Bundle outState) {
        if (entityIdentifier != null) {
            outState.putString(KEY_SELECTED_QUESTION_IDENTIFIER, entityIdentifier);
        }
        if (imageFilePath != null) {
            outState.putString(KEY_IMAGE_FILE_PATH, imageFilePath);
        }
        if (entityExtra != null) {
            outState.putBundle(KEY_ENTITY_EXTRA, entityExtra);
        }

        // The subscriber cannot be stored in a Bundle, so it is parked in the static holder under
        // the image path.
        if (imageHandlerSubscriber != null) {
            FileAttachmentSubscriberHolder.saveSubscriber(imageFilePath, imageHandlerSubscriber);
        }
    }

    // -------------------------------------------------- Обработка результата активити
    /**
     * Обработка результата съёмки или выбора изображения. Вызывается из onActivityResult
     * родительской активити.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the host can pass every result through.
        if (requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_IMAGE_SELECTION) {
            if (Activity.RESULT_CANCELED == resultCode) {
                // Пользователь отменил съёмку или выбор: удаляем заранее созданный файл снимка.
                if (imageFilePath != null && requestCode == REQUEST_IMAGE_CAPTURE)
                    FileHelper.deleteFile(imageFilePath);
                callbacks.onTakePictureProcessFinished();
            } else if (Activity.RESULT_OK == resultCode) {
                // With EXTRA_OUTPUT set, the camera may return no data; the prepared imageFilePath
                // is then used as is.
                if (data != null && data.getData() != null) {
                    // Результат может прийти как uri файла через FileProvider или как uri в медиатеке.
                    String newImageFilePath = FileHelper.getRealFilePathFromURI(callbacks.getHostActivity(), data.getData());
                    if (requestCode == REQUEST_IMAGE_CAPTURE) {
                        // Камера сохранила снимок в другое место: копируем его в подготовленный файл.
                        if (newImageFilePath != null && !newImageFilePath.equals(imageFilePath)) {
                            FileHelper.copy(new File(newImageFilePath), new File(imageFilePath));
                        }
                    } else {
                        // Выбранное изображение используется по его пути.
                        imageFilePath = newImageFilePath;
                    }
                }
                // If no path is known here, for example a picked image whose
                // getRealFilePathFromURI result was null, the Crashlytics branch below runs
                // instead.
                if (imageFilePath != null) {
                    final int imageCompressRatio = callbacks.getImageCompressRatio();
                    // Image compressing is a long-running operation. It must be executed in background thread.
                    imageHandlerSubscriber = new ImageHandlerSubscriber<>(this);
                    // Only camera captures are compressed, in place at their path with the ratio
                    // from the callbacks, while picked images pass through unchanged. The result
                    // is observed on the main thread, where the subscriber touches the activity.
                    Single.just(new Pair<>(imageFilePath, callbacks.getHostActivity()))
                            .flatMap((pair) -> {
                                String imageFilePath = pair.first;
                                if (requestCode == REQUEST_IMAGE_CAPTURE) {
                                    BitmapHelper.compressBitmapFile(pair.second, imageFilePath, 320, imageCompressRatio);
                                }
                                return Single.just(imageFilePath);
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(imageHandlerSubscriber);
                } else {
                    // No callback is invoked on this path; the failure is only reported to
                    // Crashlytics together with the user id.
                    Crashlytics.setString(KEY_CRASHLYTICS_TAKE_PHOTO_TAG, "Take photo error. Image file path is null. User id:" + DataManager.INSTANCE.getUserIdentifier());
                    Crashlytics.setUserIdentifier(DataManager.INSTANCE.getUserIdentifier());
                    Crashlytics.logException(new Exception("Take photo error. Image file path is null. User id:" + DataManager.INSTANCE.getUserIdentifier()));
                }
            }
        }
    }

    //------------------------------------------------------------ Обработка полученного изображения
    public static class ImageHandlerSubscriber<T extends FileAttachmentEntity> extends Subscriber<String> {
        /**
         * Helper the image is applied through; restoreState swaps it for the new helper after
         * activity recreation.
         */
        private FileAttachmentHelper<T> fileAttachmentHelper;
        private Handler handler;
        /**
         * Counts delayed retries made while no live host activity is attached; capped at 10.
         */
        private int retryCounter = 0;

        public ImageHandlerSubscriber(FileAttachmentHelper<T> fileAttachmentHelper) {
            this.fileAttachmentHelper = fileAttachmentHelper;
            // Handler on the main looper, so retries run on the UI thread.
            this.handler = new Handler(Looper.getMainLooper());
        }

        public void setFileAttachmentHelper(FileAttachmentHelper<T> fileAttachmentHelper) {
            this.fileAttachmentHelper = fileAttachmentHelper;
        }

        @Override
        public void onCompleted() {
            // Detaches this subscriber from the helper once the Single has delivered its value.
            fileAttachmentHelper.imageHandlerSubscriber = null;
            fileAttachmentHelper = null;
        }

        @Override
        public void onError(Throwable e) {
            ThrowableExtension.printStackTrace(e);
            Crashlytics.setUserIdentifier(DataManager.INSTANCE.getUserIdentifier());
            Crashlytics.logException(e);

            // Clears the pending path and target entity as well as the subscriber link, so the
            // next attachment request starts with no leftover target.
            fileAttachmentHelper.imageFilePath = null;
            fileAttachmentHelper.entityIdentifier = null;
            fileAttachmentHelper.imageHandlerSubscriber = null;
            fileAttachmentHelper = null;
        }

        @Override
        public void onNext(String imagePath) {
            handleCompressedCapturedImageWhenPossible(imagePath);
        }

        private void handleCompressedCapturedImageWhenPossible(String imagePath) {
            // Обрабатываем изображение, только когда хелпер связан с живой активити.
            if (fileAttachmentHelper != null
                    && fileAttachmentHelper.callbacks != null
                    && fileAttachmentHelper.callbacks.getHostActivity() != null) {
                handleCompressedCapturedImage(imagePath);
            } else {
                // Retries at most 10 times, about 10 seconds in total; after that the image is not
                // handled.
                if (retryCounter < 10) {
                    retryCounter++;
                    // Повторная попытка через 1000 мс.
                    handler.postDelayed(() -> handleCompressedCapturedImageWhenPossible(imagePath), 1000);
                }
            }
        }

        /**
         * Прикрепляет обработанное изображение к сущности или передаёт его в колбэк.
         */
        private void handleCompressedCapturedImage(String imagePath) {
            // The image is announced to the gallery before it is attached.
            addTaskPhotoToGallery(imagePath);
            AttachmentFile attachmentFile = new AttachmentFile(imagePath, "image/jpeg");
            if (fileAttachmentHelper.entityIdentifier != null) {
                T fileAttachmentEntity = fileAttachmentHelper.callbacks.getFileAttachmentEntity(fileAttachmentHelper.entityIdentifier, fileAttachmentHelper.entityExtra);
                // If the entity cannot be found, no callback runs, not even
                // onTakePictureProcessFinished.
                if (fileAttachmentEntity != null) {
                    // Stores the file on the entity through the persistent storage. It then tells
                    // the screen about the updated entity, the changed photos and the end of the
                    // process, in that order.
                    fileAttachmentEntity.addResponseFile(attachmentFile, DataManager.INSTANCE.getPersistentStorage());
                    fileAttachmentHelper.callbacks.onFileAttachmentEntityUpdated(fileAttachmentEntity, fileAttachmentHelper.entityExtra);
                    fileAttachmentHelper.callbacks.onEntityPhotosChanged(fileAttachmentHelper.entityIdentifier, fileAttachmentHelper.entityExtra);
                    fileAttachmentHelper.callbacks.onTakePictureProcessFinished();
                }
            } else {
                // Без идентификатора сущности снимок передаётся напрямую в колбэк.
                fileAttachmentHelper.callbacks.onPhotoAttachmentTaken(attachmentFile);
            }
            // Resets the pending request; entityExtra is kept until the next dispatch overwrites
            // it.
            fileAttachmentHelper.imageFilePath = null;
            fileAttachmentHelper.entityIdentifier = null;
        }

        /**
         * Добавляет изображение в галерею устройства.
         */
        private void addTaskPhotoToGallery(String imagePath) {
            // Media scanner broadcast with a URI built for the file, so the photo shows up in the
            // gallery.
            Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            File file = new File(imagePath);
            Uri contentUri = AndroidDeviceUtils.INSTANCE.getUriFromFile(file);
            mediaScanIntent.setData(contentUri);
            fileAttachmentHelper.callbacks.getHostActivity().sendBroadcast(mediaScanIntent);
        }
    }
    //-------------------------------------------------- Запуск активити получения вложений

    /**
     * Запускает камеру для съёмки фото в заранее созданный файл.
     *
     * @param entityIdentifier Идентификатор сущности, к которой относится вложение.
     * @param entityExtra      Дополнительные параметры сущности.
     */
    @RequiresPermission(allOf = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void dispatchTakePictureIntent(@Nullable String entityIdentifier, @Nullable Bundle entityExtra) {
        // The target is stored before launching so that onActivityResult can attach the photo to
        // it.
        this.entityIdentifier = entityIdentifier;
        this.entityExtra = entityExtra;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Verify that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(callbacks.getHostActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            // A failure to create the file is logged and leads to the toast below.
            try {
                photoFile = FileHelper.createImageFile(callbacks.getHostActivity());
            } catch (IOException ex) {
                // Error occurred while creating the File
                ThrowableExtension.printStackTrace(ex);
                Crashlytics.logException(ex);
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera writes to this path, and the result is later read and compressed from
                // it.
                imageFilePath = photoFile.getAbsolutePath();
                Uri photoURI = AndroidDeviceUtils.INSTANCE.getUriFromFile(photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // On API 21 and lower, the URI is also attached as clip data with read and write
                // grant flags so the camera app may write to it.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    takePictureIntent.setClipData(ClipData.newRawUri("", photoURI));
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                callbacks.startGetAttachmentActivity(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            } else {
                callbacks.showToastMessage(R.string.photo_capture_file_have_not_been_created);
            }
        } else {
            callbacks.showToastMessage(R.string.photo_capture_application_not_found);
        }
    }

    /**
     * Запускает выбор изображения.
     *
     * @param entityIdentifier Идентификатор сущности, к которой относится вложение.
     * @param entityExtra Дополнительные параметры сущности.
     */
    @SuppressWarnings("WeakerAccess")
    public void dispatchGetPictureIntent(@Nullable String entityIdentifier, @Nullable Bundle entityExtra) {
        // When the result arrives, the picked image's path replaces imageFilePath.
        this.entityIdentifier = entityIdentifier;
        this.entityExtra = entityExtra;
        Intent getPictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getPictureIntent.setType(MIME_TYPE_IMAGES);

        callbacks.startGetAttachmentActivity(
                Intent.createChooser(getPictureIntent, callbacks.getHostActivity().getString(R.string.image_selection)),
                REQUEST_IMAGE_SELECTION
        );
    }

    /**
     * Запускает активити записи аудио.
     * @param entityType Тип сущности, к которой относится аудиовложение.
     * @param entityIdentifier Идентификатор сущности, к которой относится вложение.
     * @param entityExtra Дополнительные параметры сущности.
     */
    @SuppressWarnings("WeakerAccess")
    public void dispatchAudioRecordingIntent(@EntityType int entityType, @Nullable String entityIdentifier, @Nullable Bundle entityExtra) {
        // While a recording service runs, the stored target is left unchanged, so the recording in
        // progress keeps its entity; the recording activity is opened either way.
        if (!AudioRecorderHelper.INSTANCE.isServiceRunning()) {
            this.entityIdentifier = entityIdentifier;
            this.entityExtra = entityExtra;
            AudioRecorderHelper.INSTANCE.setTargetEntityInfo(entityType, entityIdentifier);
        }
        Intent getAudioRecordIntent = new Intent(callbacks.getHostActivity(), AudioRecordingActivity.class);
        // Started with a null request code, which onActivityResult of this helper does not match.
        callbacks.startGetAttachmentActivity(getAudioRecordIntent, null);
    }

    //------------------------------------------------------------ Колбэки

    /**
     * Колбэки, через которые хелпер взаимодействует с экраном-владельцем.
     */
    public interface FileAttachmentHelperCallbacks<T extends FileAttachmentEntity> {
        /**
         * Returning null makes the subscriber wait and retry instead of handling the image.
         */
        Activity getHostActivity();

        /**
         * Compression ratio for captured photos, read on the main thread before the background
         * work starts.
         */
        int getImageCompressRatio();

        void showToastMessage(@StringRes int resId);

        /**
         * Looks up the target entity by the stored id and extra; returning null drops the photo
         * without any callback.
         */
        @Nullable
        T getFileAttachmentEntity(@NonNull String entityIdentifier, @Nullable Bundle entityExtra);

        void onFileAttachmentEntityUpdated(@NonNull T fileAttachmentEntity, @Nullable Bundle extra);

        /**
         * Receives photos taken with no entity identifier.
         */
        void onPhotoAttachmentTaken(AttachmentFile attachmentFile);

        void onEntityPhotosChanged(@NonNull String entityIdentifier, @Nullable Bundle entityExtra);

        /**
         * The request code may be null, as for audio recording.
         */
        void startGetAttachmentActivity(final Intent requestIntent, final Integer requestCode);

        void onTakePictureProcessFinished();
    }

    /**
     * Allowed values for the entityType argument of dispatchAudioRecordingIntent.
     */
    @IntDef({ENTITY_TYPE_QUESTION, ENTITY_TYPE_NEW_CHAT_MESSAGE_AUDIO_ATTACHMENT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface EntityType {}
}
