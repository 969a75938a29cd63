package ru.brilalin.audit.models;

/**
 * A user-facing message, posted on the EventBus 3 bus by InfoMessageManager. The type tells how
 * to show it: 0 is plain text, 1 asks the user to turn on location (DataManager, when no location
 * is known).
 */
public class InfoMessage {

    private final int type;
    private final String text;

    public InfoMessage(String text) {
        this(0, text);
    }

    public InfoMessage(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
