/*
 * Builds attribute maps for the report-sending events and hands them to logApplicationEvent. Each
 * log method starts from a fresh map that holds the user identifier from DataManager. It adds the
 * mission ID and, in the detailed failure case, the error message, then passes the map on with one
 * of the event-name constants. The StringDef annotation limits the event parameter to those
 * constants when lint checks the code.
 */
package ru.brilalin.audit.helpers;

import android.app.Application;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import ru.brilalin.audit.datamanager.DataManager;

/**
 * A helper utility class for application metrics (events, attributes, etc...).
 */
public class AppMetricaHelper {

    /**
     * SOURCE retention keeps the constraint out of the compiled class, so it is a lint check only
     * and is not enforced at run time.
     */
    @StringDef({EVENT_SEND_REPORT_BUTTON_PRESSED,
                EVENT_MISSION_REPORT_ADDED_TO_SENDING_QUEUE,
                EVENT_MISSION_REPORT_REMOVED_FROM_SENDING_QUEUE,
                EVENT_BACKGROUND_REPORT_SYNC_STARTED,
                EVENT_REPORT_SENDING_REQUEST_STARTED,
                EVENT_REPORT_SENDING_REQUEST_SUCCEED,
                EVENT_REPORT_SENDING_REQUEST_FAILED,
                EVENT_REPORT_SENDING_REQUEST_FAILED_DETAILED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ApplicationEvent { }

    // events
    public static final String EVENT_SEND_REPORT_BUTTON_PRESSED = "Event: send report button pressed";
    public static final String EVENT_MISSION_REPORT_ADDED_TO_SENDING_QUEUE = "Event: mission report added to sending queue";
    public static final String EVENT_MISSION_REPORT_REMOVED_FROM_SENDING_QUEUE = "Event: mission report removed from sending queue";
    public static final String EVENT_BACKGROUND_REPORT_SYNC_STARTED = "Event: background report sync started";
    public static final String EVENT_REPORT_SENDING_REQUEST_STARTED = "Event: report sending request started";
    public static final String EVENT_REPORT_SENDING_REQUEST_SUCCEED = "Event: report sending request succeed";
    public static final String EVENT_REPORT_SENDING_REQUEST_FAILED = "Event: report sending request failed";
    public static final String EVENT_REPORT_SENDING_REQUEST_FAILED_DETAILED = "Event: report sending request failed detailed";

    // attributes
    public static final String ATTRIBUTE_MISSION_ID = "Mission ID";
    /**
     * These attribute keys are shared by every map built in this class.
     */
    public static final String ATTRIBUTE_USER_ID = "User ID";
    public static final String ATTRIBUTE_ERROR_MESSAGE = "Error message";

    /**
     * A new map on each call lets callers add keys without affecting other events. HashMap accepts
     * a null identifier as a value.
     */
    private static HashMap<String, Object> getAttributesMapWithUserId() {
        final HashMap<String, Object> eventAttributes = new HashMap<>();
        final String userId = DataManager.INSTANCE.getUserIdentifier();
        eventAttributes.put(ATTRIBUTE_USER_ID, userId);

        return eventAttributes;
    }

    public static void initializeTracking(@NonNull Application application) {
    }

    public static void logApplicationEvent(@NonNull @ApplicationEvent String event) {
    }

    /**
     * Every log method below ends here, passing the event name and its prepared map.
     */
    public static void logApplicationEvent(@NonNull @ApplicationEvent String event, Map<String, Object> attributes) {
    }

    /**
     * The mission-scoped methods below all follow this pattern: for user u and mission m the map
     * is {User ID: u, Mission ID: m}.
     */
    public static void logSendReportButtonPressedEvent(String missionId) {
        final HashMap<String, Object> eventAttributes = getAttributesMapWithUserId();
        eventAttributes.put(ATTRIBUTE_MISSION_ID, missionId);

        logApplicationEvent(EVENT_SEND_REPORT_BUTTON_PRESSED, eventAttributes);
    }

    public static void logMissionReportAddedToSendingQueueEvent(String missionId) {
        final HashMap<String, Object> eventAttributes = getAttributesMapWithUserId();
        eventAttributes.put(ATTRIBUTE_MISSION_ID, missionId);

        logApplicationEvent(EVENT_MISSION_REPORT_ADDED_TO_SENDING_QUEUE, eventAttributes);
    }

    public static void logMissionReportRemovedFromSendingQueueEvent(String missionId) {
        final HashMap<String, Object> eventAttributes = getAttributesMapWithUserId();
        eventAttributes.put(ATTRIBUTE_MISSION_ID, missionId);

        logApplicationEvent(EVENT_MISSION_REPORT_REMOVED_FROM_SENDING_QUEUE, eventAttributes);
    }

    /**
     * This event carries only the user ID attribute.
     */
    public static void logBackgroundReportSyncStartedEvent() {
        final HashMap<String, Object> eventAttributes = getAttributesMapWithUserId();

        logApplicationEvent(EVENT_BACKGROUND_REPORT_SYNC_STARTED, eventAttributes);
    }

    public static void logReportSendingRequestStartedEvent(String missionId) {
        final HashMap<String, Object> eventAttributes = getAttributesMapWithUserId();
        eventAttributes.put(ATTRIBUTE_MISSION_ID, missionId);

        logApplicationEvent(EVENT_REPORT_SENDING_REQUEST_STARTED, eventAttributes);
    }

    public static void logReportSendingRequestSucceedEvent(String missionId) {
        final HashMap<String, Object> eventAttributes = getAttributesMapWithUserId();
        eventAttributes.put(ATTRIBUTE_MISSION_ID, missionId);

        logApplicationEvent(EVENT_REPORT_SENDING_REQUEST_SUCCEED, eventAttributes);
    }

    /**
     * This overload emits EVENT_REPORT_SENDING_REQUEST_FAILED with two attributes. The overload
     * below emits the DETAILED event with a third attribute.
     */
    public static void logReportSendingRequestFailedEvent(String missionId) {
        final HashMap<String, Object> eventAttributes = getAttributesMapWithUserId();
        eventAttributes.put(ATTRIBUTE_MISSION_ID, missionId);

        logApplicationEvent(EVENT_REPORT_SENDING_REQUEST_FAILED, eventAttributes);
    }

    public static void logReportSendingRequestFailedEvent(String missionId, String errorMessage) {
        final HashMap<String, Object> eventAttributes = getAttributesMapWithUserId();
        eventAttributes.put(ATTRIBUTE_MISSION_ID, missionId);
        // A null error message is stored as a null value rather than skipped.
        eventAttributes.put(ATTRIBUTE_ERROR_MESSAGE, errorMessage);

        logApplicationEvent(EVENT_REPORT_SENDING_REQUEST_FAILED_DETAILED, eventAttributes);
    }
}
