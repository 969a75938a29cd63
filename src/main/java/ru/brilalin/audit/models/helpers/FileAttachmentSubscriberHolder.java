/*
 * Keeps image-processing subscribers in a static map keyed by image file path, so one survives
 * activity recreation within the same process until the next helper takes it over.
 */
package ru.brilalin.audit.models.helpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Хранит подписчиков обработки изображений по пути к файлу на время пересоздания активити.
 */
public class FileAttachmentSubscriberHolder {
    /**
     * Static, so entries outlive helper instances; each entry stays until removeSubscriber is
     * called for its path.
     */
    private static Map<String, FileAttachmentHelper.ImageHandlerSubscriber> imageHandlerSubscriberMap = new HashMap<>();

    public static void saveSubscriber(String filePath, FileAttachmentHelper.ImageHandlerSubscriber subscriber) {
        imageHandlerSubscriberMap.put(filePath, subscriber);
    }

    public static FileAttachmentHelper.ImageHandlerSubscriber getSubscriber(String filePath) {
        return imageHandlerSubscriberMap.get(filePath);
    }

    public static FileAttachmentHelper.ImageHandlerSubscriber removeSubscriber(String filePath) {
        return imageHandlerSubscriberMap.remove(filePath);
    }
}
