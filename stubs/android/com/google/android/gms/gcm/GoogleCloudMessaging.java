// Stand-in for GCM (not served by any registry): a push is an Intent delivered to GcmIntentService,
// as GCM would deliver it; its message type is the intent's "message_type" extra, "gcm" when absent.
// register gives this install one registration id, made at the first call and kept in its preferences.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging instance;
    private Context context;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** Only a RECEIVE intent carries a message; registration results and others have no type. */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    public synchronized String register(String... senderIds) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
        String id = preferences.getString("registration_id", null);
        if (id == null) {
            id = "gcm-" + UUID.randomUUID();
            preferences.edit().putString("registration_id", id).commit();
        }
        return id;
    }
}
