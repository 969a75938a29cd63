package ru.brilalin.audit.components

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fired when the user dismisses the push notification: the stored push messages are dropped, so
 * the next notification starts from its own message only.
 */
class ClearNotificationsBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        GcmIntentService.clearNotifications(context)
    }
}
