/*
 * Edits an optional server address stored as separate URL and port strings in a private
 * SharedPreferences file. The static getters let other code read them without starting this
 * screen, and getCustomServerUrl joins them into one address. Saving rejects exactly one filled
 * field. Resetting removes both values and clears the inputs.
 */
package ru.brilalin.audit.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import ru.brilalin.audit.R;
import ru.brilalin.audit.other.InfoMessageManager;
import ru.gk.commoncomponents.helpers.StringHelper;

public class ServerSettingsActivity extends BaseActivity {

    /**
     * Preferences file name and the two keys inside it; readers and writers share these constants.
     */
    public static final String KEY_SERVER_SETTINGS_PREFERENCES_FILE = "server_settings_preferences";
    public static final String KEY_SERVER_URL = "server_url";
    public static final String KEY_SERVER_PORT = "server_port";

    private EditText etServerUrl;
    private EditText etServerPort;

    private View btnSaveSettings;
    private View btnResetSettings;

    private View.OnClickListener btnSaveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String serverUrl = etServerUrl.getText().toString();
            final String serverPort = etServerPort.getText().toString();

            //checking values:
            if ((!StringHelper.isEmptyOrWhitespaced(serverUrl) && StringHelper.isEmptyOrWhitespaced(serverPort))
                    || (StringHelper.isEmptyOrWhitespaced(serverUrl) && !StringHelper.isEmptyOrWhitespaced(serverPort))) {
                // Whitespace-only counts as empty. When both fields are empty the check passes and
                // empty strings are stored, which isCustomServerUrlSet still treats as unset.
                InfoMessageManager.showInfoMessage("Оба поля должны быть заполнены");
                return;
            }
            //storing values:
            saveServerUrl(ServerSettingsActivity.this, serverUrl);
            // Each value is written with its own synchronous commit before the success message
            // appears.
            saveServerPort(ServerSettingsActivity.this, serverPort);
            //showing success:
            InfoMessageManager.showInfoMessage("Данные успешно сохранены");
        }
    };

    private View.OnClickListener btnResetSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Storing null removes the key, so the getters return null again.
            saveServerUrl(ServerSettingsActivity.this, null);
            saveServerPort(ServerSettingsActivity.this, null);
            etServerUrl.setText(null);
            etServerPort.setText(null);
            //showing success:
            InfoMessageManager.showInfoMessage("Настройки сброшены");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_settings);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        etServerUrl = (EditText) findViewById(R.id.et_server_url);
        etServerPort = (EditText) findViewById(R.id.et_server_port);

        btnSaveSettings = findViewById(R.id.btn_save_settings);
        btnResetSettings = findViewById(R.id.btn_reset_settings);

        // Prefills from storage; a null value leaves the field empty.
        etServerUrl.setText(getServerUrl(this));
        etServerPort.setText(getServerPort(this));

        btnSaveSettings.setOnClickListener(btnSaveOnClickListener);
        btnResetSettings.setOnClickListener(btnResetSettingsClickListener);
    }

    private static SharedPreferences getSharedPreferences(@NonNull Context context) {
        return context.getSharedPreferences(KEY_SERVER_SETTINGS_PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    private static void saveServerUrl(@NonNull Context context, String serverUrl) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_SERVER_URL, serverUrl);
        // commit writes to disk synchronously on the calling thread.
        editor.commit();
    }

    private static void saveServerPort(@NonNull Context context, String serverPort) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_SERVER_PORT, serverPort);
        editor.commit();
    }

    // PUBLIC:
    @Nullable
    public static String getServerUrl(@NonNull Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString(KEY_SERVER_URL, null);
    }

    @Nullable
    public static String getServerPort(@NonNull Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString(KEY_SERVER_PORT, null);
    }

    /**
     * True only when both URL and port are non-null and not blank.
     */
    public static boolean isCustomServerUrlSet(@NonNull Context context) {
        return !StringHelper.isEmptyOrWhitespaced(getServerUrl(context))
                && !StringHelper.isEmptyOrWhitespaced(getServerPort(context));
    }

    public static String getCustomServerUrl(@NonNull Context context) {
        if (isCustomServerUrlSet(context)) {
            final String serverUrl = getServerUrl(context);
            final String serverPort = getServerPort(context);
            return "http://".concat(serverUrl)
                    .concat(":")
                    .concat(serverPort);
        }else {
            // Null whenever either part is missing or blank.
            return null;
        }
    }
}
