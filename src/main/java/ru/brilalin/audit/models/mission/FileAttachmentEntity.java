/*
 * Base for entities that own attachment files. Subclasses supply the file list, link a file to
 * themselves and reload from storage. This class builds MIME filtering, adding and deleting on
 * those three hooks.
 */
package ru.brilalin.audit.models.mission;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import ru.brilalin.audit.datamanager.persistent.PersistentStorage;

public abstract class FileAttachmentEntity {
    public FileAttachmentEntity() {

    }

    @NonNull
    public List<AttachmentFile> getResponseFiles(@NonNull final String prefix) {
        // Returns a new list of the files whose MIME type starts with prefix; for example,
        // image/jpeg passes for image/.
        return new ArrayList<>(CollectionUtils.select(getResponseFiles(), item -> item.getMimeType().startsWith(prefix)));
    }

    @NonNull
    public List<AttachmentFile> getImageResponseFiles() {
        return getResponseFiles("image/");
    }

    @NonNull
    public List<AttachmentFile> getAudioResponseFiles() {
        return getResponseFiles("audio/");
    }

    public void addResponseFile(@NonNull AttachmentFile file, PersistentStorage dataStorage) {
        setParentEntity(file);
        dataStorage.createOrUpdateAttachmentFile(file);
    }

    /**
     * Refresh runs after the delete so that the subclass's file list no longer holds the removed
     * file.
     */
    public void deleteAttachmentFile(@NonNull AttachmentFile file, PersistentStorage dataStorage) {
        dataStorage.deleteAttachmentFile(file);
        refresh(dataStorage);
    }

    @NonNull
    public abstract List<AttachmentFile> getResponseFiles();

    public abstract void setParentEntity(@NonNull AttachmentFile file);

    public abstract void refresh(PersistentStorage dataStorage);
}
