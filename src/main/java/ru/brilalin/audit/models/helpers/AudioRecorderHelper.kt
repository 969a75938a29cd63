/*
 * Persists audio-recording state in one private SharedPreferences file. The state covers the
 * entity a recording belongs to, the recording, paused and service flags, and the chronometer
 * values, so any component can read or write it through this singleton. Every setter writes with
 * apply(), which updates the in-memory values at once and saves to disk in the background. A
 * getter returns a fixed default (false, 0, null or "00:00") when its key was never written or
 * after reset() has cleared the file.
 */
package ru.brilalin.audit.models.helpers

import android.content.Context
import android.content.SharedPreferences

import ru.brilalin.audit.components.AuditApplication

object AudioRecorderHelper {

    private const val SHARED_PREFERENCES_AUDIO_RECORDING = "SHARED_PREFERENCES_AUDIO_RECORDING"
    /**
     * The stored key string differs from the constant's name, and values already saved can only be
     * read back under that exact string.
     */
    private const val KEY_SHARED_PREFERENCES_ENTITY_ID = "KEY_SHARED_PREFERENCES_QUESTION_ID"
    private const val KEY_SHARED_PREFERENCES_ENTITY_TYPE = "KEY_SHARED_PREFERENCES_ENTITY_TYPE"
    private const val KEY_IS_RECORDING = "KEY_IS_RECORDING"
    private const val KEY_IS_SERVICE_RUNNING = "KEY_IS_SERVICE_RUNNING"
    private const val KEY_IS_PAUSED = "KEY_IS_PAUSED"
    private const val KEY_CHRONOMETER_PASSED_TIME = "KEY_CHRONOMETER_PASSED_TIME"
    private const val KEY_CHRONOMETER_PAUSED_TIME = "KEY_CHRONOMETER_PAUSED_TIME"
    private const val KEY_CHRONOMETER_TEXT = "KEY_CHRONOMETER_TEXT"

    /**
     * Looked up from AuditApplication.instance on each access rather than cached, so the
     * application instance must exist before any method here runs.
     */
    private val preferences: SharedPreferences
        get() = AuditApplication.instance.getSharedPreferences(SHARED_PREFERENCES_AUDIO_RECORDING, Context.MODE_PRIVATE)

    /**
     * Stores the type and id of the entity the recording belongs to.
     */
    fun setTargetEntityInfo(entityType: Int, entityId: String?) {
        // Type and id go through two separate edits, so they are not applied as one transaction,
        // and a reader in between can see the new type with the old id.
        preferences.edit()
                .putInt(KEY_SHARED_PREFERENCES_ENTITY_TYPE, entityType)
                .apply()
        preferences.edit()
                .putString(KEY_SHARED_PREFERENCES_ENTITY_ID, entityId)
                .apply()
    }

    fun getTargetEntityType(): Int {
        // Returns 0 when no target has been set or after reset().
        return preferences.getInt(KEY_SHARED_PREFERENCES_ENTITY_TYPE, 0)
    }

    fun getTargetEntityId(): String? {
        return preferences.getString(KEY_SHARED_PREFERENCES_ENTITY_ID, null)
    }

    fun isRecording(): Boolean {
        return preferences.getBoolean(KEY_IS_RECORDING, false)
    }


    fun isServiceRunning(): Boolean {
        return preferences.getBoolean(KEY_IS_SERVICE_RUNNING, false)
    }

    fun isPaused(): Boolean {
        return preferences.getBoolean(KEY_IS_PAUSED, false)
    }

    fun setIsRecording(value: Boolean) {
        preferences.edit()
                .putBoolean(KEY_IS_RECORDING, value)
                .apply()
    }

    fun setIsServiceRunning(value: Boolean) {
        preferences.edit()
                .putBoolean(KEY_IS_SERVICE_RUNNING, value)
                .apply()
    }

    fun setIsPaused(value: Boolean) {
        preferences.edit()
                .putBoolean(KEY_IS_PAUSED, value)
                .apply()
    }


    fun saveChronometerPassedTime(chronometerPassedTime: Long) {
        preferences.edit()
                .putLong(KEY_CHRONOMETER_PASSED_TIME, chronometerPassedTime)
                .apply()
    }

    fun getChronometerPassedTime(): Long {
        return preferences.getLong(KEY_CHRONOMETER_PASSED_TIME, 0)
    }

    /**
     * The value goes under the paused-time key, apart from the passed time, and
     * getChronometerPauseTime() reads it back.
     */
    fun saveChronometerPausedTime(chronometerPassedTime: Long) {
        preferences.edit()
                .putLong(KEY_CHRONOMETER_PAUSED_TIME, chronometerPassedTime)
                .apply()
    }

    fun getChronometerPauseTime(): Long {
        return preferences.getLong(KEY_CHRONOMETER_PAUSED_TIME, 0)
    }

    fun saveChronometerText(text: String) {
        preferences.edit()
                .putString(KEY_CHRONOMETER_TEXT, text)
                .apply()
    }

    fun getChronometerText(): String{
        return preferences.getString(KEY_CHRONOMETER_TEXT, "00:00")
    }

    fun reset() {
        // Removes every key, including the target entity, so all getters return their defaults
        // afterwards.
        preferences.edit().clear().apply()
    }
}
