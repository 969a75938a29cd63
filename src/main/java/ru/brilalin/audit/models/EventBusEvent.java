/*
 * Carries a string event name through an event bus. A shared instance exists for the mission
 * reports finished event, so it can be posted without building a new one.
 */
package ru.brilalin.audit.models;

public class EventBusEvent {

    public static final String EVENT_MISSION_REPORTS_SENDING_FINISHED = "EVENT_MISSION_REPORTS_SENDING_FINISHED";
    public static final EventBusEvent MISSION_REPORTS_SENDING_FINISHED_EVENT = new EventBusEvent(EVENT_MISSION_REPORTS_SENDING_FINISHED);

    private String event;

    public EventBusEvent(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }
}
