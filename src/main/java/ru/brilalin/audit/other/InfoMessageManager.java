/*
 * Routes user-facing messages either to an EventBus subscriber or to a long Toast. The string and
 * resource overloads end up in the InfoMessage overload. That overload posts the message when
 * something is subscribed to InfoMessage, and otherwise shows a Toast through the application
 * context.
 */
package ru.brilalin.audit.other;

import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.models.InfoMessage;
import ru.gk.commoncomponents.helpers.StringHelper;

public class InfoMessageManager {

    public static void showInfoMessage(@Nullable String text) {
        // Null, empty and whitespace-only strings are dropped silently, so no blank message is
        // posted or toasted.
        if (text == null || StringHelper.isEmptyOrWhitespaced(text)) {
            return;
        }
        showInfoMessage(new InfoMessage(text));
    }

    public static void showInfoMessage(@StringRes int textResourceId) {
        // The resource is resolved through the application instance, so this works without an
        // Activity context.
        showInfoMessage(AuditApplication.Companion.getInstance().getString(textResourceId));
    }

    public static void showInfoMessage(InfoMessage message) {
        EventBus eventBus = EventBus.getDefault();
        // Checking for subscribers first means a message is handled once, either posted on the bus
        // or shown as a Toast, but never both.
        if (eventBus.hasSubscriberForEvent(InfoMessage.class)) {
            eventBus.post(message);
        }
        else {
            Toast.makeText(AuditApplication.Companion.getInstance(), message.getText(), Toast.LENGTH_LONG).show();
        }
    }
}
