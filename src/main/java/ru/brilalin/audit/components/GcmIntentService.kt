/*
 * Turns incoming cloud push intents into one grouped status-bar notification, and forwards GCM
 * registration ids to GcmHelper. onHandleIntent either saves a registration id or, for logged-in
 * users, parses a "gcm" message into a PushMessage and passes it to handlePushMessage. That method
 * may post the message on EventBus and RxBus, then appends it to a JSON list kept in private
 * SharedPreferences and rebuilds the notification from the whole list. The stored list keeps
 * growing until clearNotifications empties it, so later notifications summarise every message
 * since the last clear.
 */
package ru.brilalin.audit.components

import android.app.IntentService
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.support.v4.app.NotificationCompat

import com.google.android.gms.gcm.GoogleCloudMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nostra13.universalimageloader.core.ImageLoader
import com.seppius.i18n.plurals.PluralResources

import de.greenrobot.event.EventBus

import java.io.Serializable

import ru.brilalin.audit.R
import ru.brilalin.audit.components.syncadapter.ReportsSyncManager
import ru.brilalin.audit.datamanager.Configuration
import ru.brilalin.audit.datamanager.DataManager
import ru.brilalin.audit.extensions.RxBus
import ru.brilalin.audit.fragments.chat.UserChatFragment
import ru.brilalin.audit.helpers.GcmHelper
import ru.brilalin.audit.models.PushMessage
import ru.gk.commoncomponents.helpers.StringHelper

/**
 * This [IntentService] handles GCM registration ids and push messages, showing them as notifications.
 */
class GcmIntentService : IntentService("GcmIntentService") {
    companion object {
        private const val KEY_PREFS_PUSH_MESSAGES = "KEY_PREFS_PUSH_MESSAGES"
        private const val PREFS_PUSH_MESSAGES_FILE = "PREFS_PUSH_MESSAGES_FILE"
        /**
         * A single fixed id, so each new message replaces the one existing notification instead of
         * adding another.
         */
        private const val GCM_NOTIFICATION_ID = 1
        /**
         * Only the inbox lines are capped; the stored list and the displayed count are not.
         */
        private const val MAX_LAST_MESSAGES_TO_SHOW = 5

        /**
         * Extra keys put on the MainActivity intent that the notification opens.
         */
        const val KEY_PUSH_MESSAGE = "key_push_message"
        const val KEY_PUSH_MESSAGE_TYPE = "key_push_message_type"
        const val KEY_PUSH_MESSAGE_OBJECT_ID = "key_push_message_object_id"
        const val KEY_PUSH_MESSAGE_IMAGE_URL = "key_push_message_image_url"
        const val KEY_PUSH_MESSAGE_MISSION_ID = "key_push_message_mission_id"

        /**
         * Removes the stored list before cancelling, so the next push starts a fresh list of one
         * message.
         */
        fun clearNotifications(context: Context) {
            clearStoredPushMessages(context)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(GCM_NOTIFICATION_ID)
        }

        private fun getSharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(PREFS_PUSH_MESSAGES_FILE, Context.MODE_PRIVATE)
        }

        private fun getStoredPushMessages(context: Context): List<PushMessage> {
            // With nothing stored, the default "[]" parses to an empty list, so the first push
            // yields a list of one.
            val json = getSharedPreferences(context).getString(KEY_PREFS_PUSH_MESSAGES, "[]")
            return Gson().fromJson(json, object : TypeToken<List<PushMessage>>() {}.type)
        }

        private fun storePushMessages(context: Context, messages: MutableList<PushMessage>?) {
            if (messages == null) {
                getSharedPreferences(context).edit().remove(KEY_PREFS_PUSH_MESSAGES).apply()
            } else {
                getSharedPreferences(context).edit().putString(KEY_PREFS_PUSH_MESSAGES, Gson().toJson(messages)).apply()
            }
        }

        /**
         * Reads, appends and writes back the whole list, then returns it so the caller builds the
         * notification from the same data that was saved.
         */
        private fun storePushMessage(context: Context, pushMessage: PushMessage): MutableList<PushMessage> {
            val pushMessagesList = getStoredPushMessages(context).toMutableList()
            pushMessagesList.add(pushMessage)
            storePushMessages(context, pushMessagesList)
            return pushMessagesList
        }

        private fun clearStoredPushMessages(context: Context) {
            // A null list removes the key rather than writing an empty JSON array.
            storePushMessages(context, null)
        }
    }

    /**
     * Built fresh on each access; it fires ClearNotificationsBroadcastReceiver when the user
     * dismisses the notification.
     */
    private val deleteIntent: PendingIntent
        get() = Intent(this, ClearNotificationsBroadcastReceiver::class.java).let {
            PendingIntent.getBroadcast(this, 0, it, PendingIntent.FLAG_CANCEL_CURRENT)
        }

    override fun onHandleIntent(intent: Intent?) {
        val extras = intent?.extras
        val gcm = GoogleCloudMessaging.getInstance(this)
        if (intent?.extras != null) {
            // A registration intent is recognised by a non-empty "registration_id" extra and
            // handled before the login check.
            val registrationId = intent.extras.getString("registration_id")
            if (registrationId != null && registrationId != "") {
                GcmHelper.sendRegistrationIdToBackend(registrationId)
                GcmHelper.storeRegistrationId(AuditApplication.instance, registrationId)
                // completeWakefulIntent is called on each return path, including this early one.
                GcmBroadcastReceiver.completeWakefulIntent(intent)
                return
            }
        }
        // For logged-out users, pushes are dropped without storing or notifying.
        if (!DataManager.isLoggedIn) {
            GcmBroadcastReceiver.completeWakefulIntent(intent)
            return
        }
        val messageType = gcm.getMessageType(intent)
        // Only the "gcm" message type is handled; any other type just completes the intent.
        when(messageType) {
            "gcm" -> {
                if (extras != null && !extras.isEmpty) {
                    // Missing or unparsable numeric extras fall back to 0, and award is parsed as
                    // a double and then truncated, e.g. "12.7" becomes 12.
                    val type = extras.getString("type")?.toIntOrNull() ?: 0
                    val award = (extras.getString("award")?.toDoubleOrNull() ?: 0.0).toInt()
                    val isOnRating = (extras.getString("isOnRating")?.toBoolean()) ?: false
                    val text = extras.getString("text")
                    val objectId = extras.getString("objectId")

                    val imageUrlRaw = extras.getString("imageUrl")
                    // A non-blank relative path gets the server URL prepended; a null or blank
                    // value is kept as it is.
                    val imageUrl = if (!StringHelper.isEmptyOrWhitespaced(imageUrlRaw)) "${Configuration.serverUrl}${imageUrlRaw}" else imageUrlRaw
                    val missionId = extras.getString("missionId")
                    val pushMessage = PushMessage(type, text, objectId, imageUrl, award, isOnRating, missionId)
                    handlePushMessage(pushMessage)
                }
            }
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent)
    }

    private fun handlePushMessage(pushMessage: PushMessage) {
        when (pushMessage.type) {
            // For type 5, the message only goes to the buses when the current activity is showing
            // UserChatFragment; otherwise it falls through to being stored and notified.
            5 -> {
                val mainActivity = (applicationContext as AuditApplication).currentActivity as MainActivity?
                mainActivity?.let {
                    if (it.currentContentFragment is UserChatFragment) {
                        // The chat is already shown, so no notification is needed
                        EventBus.getDefault().post(pushMessage)
                        RxBus.publish(pushMessage)
                        return
                    }
                }
            }
            6,
            7 -> {
                // For type 7 the objectId is added as a pending mission report, and for type 6 the
                // missionId is removed; both then reach the buses and are also notified.
                if (pushMessage.type == 7 && pushMessage.objectId != null) ReportsSyncManager.addPendingMissionReport(pushMessage.objectId)
                if (pushMessage.type == 6 && pushMessage.missionId != null) ReportsSyncManager.removePendingMissionReport(pushMessage.missionId)
                EventBus.getDefault().post(pushMessage)
                RxBus.publish(pushMessage)
            }
        }

        val storedPushMessages = storePushMessage(this, pushMessage)

        sendNotification(storedPushMessages)
    }

    private fun sendNotification(pushMessages: MutableList<PushMessage>) {
        val mBuilder = NotificationCompat.Builder(this, "NOTIF_CHANEL_ID")
                        .setSmallIcon(R.drawable.ic_launcher).setContentTitle(resources.getString(R.string.app_name))
        var userName: String? = null
        val myUser = DataManager.myUserSynchronous
        myUser?.run {
            // The name and agentName are joined with three spaces, or agentName is used alone when
            // name is null.
            userName = "${(if (name != null) "$name   " else "")}$agentName"
        }
        // A single stored message gets a detailed layout, while two or more use an inbox summary.
        if (pushMessages.size == 1) {
            val pushMessage = pushMessages[0]
            mBuilder.setContentText(pushMessage.text)
            when(pushMessage.type) {
                3 -> {
                    // If isOnRating is true, the award is scaled by the user's
                    // missionPriceMultiplier and truncated, e.g. 12 with a multiplier of 1.5 shows
                    // 18.
                    var award = pushMessage.award ?: 0
                    if (pushMessage.isOnRating == true) {
                        myUser?.run {
                            award = (award * missionPriceMultiplier).toInt()
                        }
                    }
                    val summaryText = String.format(getString(R.string.notification_big_view_mission_summary_award_format), award)
                    if (!StringHelper.isEmptyOrWhitespaced(pushMessage.imageUrl)) {
                        mBuilder.setSubText(summaryText)
                        // The image is loaded synchronously, which is possible because
                        // onHandleIntent runs on the IntentService worker thread.
                        val bitmap = ImageLoader.getInstance().loadImageSync(pushMessage.imageUrl)
                        mBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                    } else {
                        mBuilder.setStyle(NotificationCompat.BigTextStyle().bigText("${pushMessage.text}\n$summaryText${if (userName != null) "\n$userName" else ""}"))
                    }
                    mBuilder.addAction(R.drawable.ic_list_item_mission_btn_pick_arrow, getString(R.string.view_task), getContentIntent(pushMessages))
                }
                else -> {
                    val bigTextStyle = NotificationCompat.BigTextStyle()
                    bigTextStyle.bigText(pushMessage.text)
                    if (userName != null) bigTextStyle.setSummaryText(userName)
                    mBuilder.setStyle(bigTextStyle)
                }
            }
        } else {
            mBuilder.setContentText(pushMessages[pushMessages.size - 1].text)
            // Only the last five texts are listed, e.g. with 7 stored messages subList(2, 7) shows
            // messages 3 to 7, while the title and number still say 7.
            val messagesToShow = if (pushMessages.size > MAX_LAST_MESSAGES_TO_SHOW) pushMessages.subList(pushMessages.size - MAX_LAST_MESSAGES_TO_SHOW, pushMessages.size) else pushMessages
            val inboxStyle = NotificationCompat.InboxStyle()
            inboxStyle.setBigContentTitle(getString(R.string.notification_big_view_inbox_title_format, getNotificationsCountString(pushMessages.size)))
            for (message in messagesToShow) {
                inboxStyle.addLine(message.text)
            }
            if (userName != null) inboxStyle.setSummaryText(userName)
            mBuilder.setStyle(inboxStyle).setNumber(pushMessages.size)
        }
        mBuilder.setContentIntent(getContentIntent(pushMessages))
                .setDeleteIntent(deleteIntent)
                .setAutoCancel(true)

        val notification = mBuilder.build()
        // Adds the default sound, vibration and lights to whatever defaults the builder already
        // set.
        notification.defaults = notification.defaults or Notification.DEFAULT_ALL
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.notify(GCM_NOTIFICATION_ID, notification)
    }

    private fun getContentIntent(pushMessages: MutableList<PushMessage>): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).also {
            it.putExtra(KEY_PUSH_MESSAGE, true)
        }
        // Message details are attached only when they point to one target: a single message, or
        // several that share the same type and non-null objectId.
        if (pushMessages.size == 1 || (pushMessages.size > 1 && isAllStoredMessagesHaveSameTypeAndObjectId(pushMessages))) {
            fillIntentExtraWithPushMessage(intent, pushMessages[0])
        }
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // each time, so the notification always opens with the latest details.
        return PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Stops at the first mismatch. Messages after the first must have a non-null objectId, so a
     * null objectId on the first message makes any list of two or more return false.
     */
    private fun isAllStoredMessagesHaveSameTypeAndObjectId(pushMessages: MutableList<PushMessage>): Boolean {
        val firstPushMessageType = pushMessages[0].type
        val firstPushMessageObjectId = pushMessages[0].objectId

        var index = 1
        var isHaveSameTypes = true
        var isHaveSameObjectId = true
        while (index < pushMessages.size && isHaveSameTypes && isHaveSameObjectId) {
            pushMessages[index].apply {
                isHaveSameTypes = type == firstPushMessageType
                isHaveSameObjectId = objectId != null && objectId == firstPushMessageObjectId
            }
            index++
        }
        return isHaveSameTypes && isHaveSameObjectId
    }

    private fun fillIntentExtraWithPushMessage(intent: Intent, pushMessage: PushMessage) {
        // The cast selects the Serializable overload of putExtra, which accepts the type value as
        // it is, even if null.
        intent.putExtra(KEY_PUSH_MESSAGE_TYPE, pushMessage.type as Serializable?)
        if (pushMessage.objectId != null) intent.putExtra(KEY_PUSH_MESSAGE_OBJECT_ID, pushMessage.objectId)
        if (pushMessage.imageUrl != null) intent.putExtra(KEY_PUSH_MESSAGE_IMAGE_URL, pushMessage.imageUrl)
        if (pushMessage.missionId != null) intent.putExtra(KEY_PUSH_MESSAGE_MISSION_ID, pushMessage.missionId)
    }

    private fun getNotificationsCountString(count: Int): String {
        var pluralResources: PluralResources? = null
        try {
            // If the PluralResources constructor throws NoSuchMethodException, the count falls
            // back to a plain number, e.g. "3".
            pluralResources = PluralResources(AuditApplication.instance.resources)
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        }
        return if (pluralResources != null) {
            pluralResources.getQuantityString(R.plurals.application_notifications_count, count, count)
        } else "$count"
    }
}
