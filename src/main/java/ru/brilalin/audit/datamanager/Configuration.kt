package ru.brilalin.audit.datamanager

import ru.brilalin.audit.BuildConfig
import ru.brilalin.audit.components.AuditApplication
import ru.brilalin.audit.components.ServerSettingsActivity

/**
 * Build and server settings. The server address saved in ServerSettingsActivity wins over
 * BuildConfig's; the API lives under "/api" of either, the geocoder under "/1.x/".
 */
object Configuration {
    @JvmField
    val VERSION_CODE: Int? = BuildConfig.VERSION_CODE

    @JvmStatic
    val serverUrl: String
        get() = ServerSettingsActivity.getCustomServerUrl(AuditApplication.instance) ?: BuildConfig.SERVER_URL

    @JvmStatic
    fun getServerApiUrl(): String {
        val customServerUrl = ServerSettingsActivity.getCustomServerUrl(AuditApplication.instance)
        return if (customServerUrl != null) "$customServerUrl/api" else BuildConfig.SERVER_API_URL
    }

    /**
     * The geocoder that city suggestions ask: the server saved in ServerSettingsActivity answers
     * it there, else the outside geocoder.
     */
    @JvmStatic
    val geocoderUrl: String
        get() = ServerSettingsActivity.getCustomServerUrl(AuditApplication.instance)?.let { "$it/1.x/" }
                ?: "https://geocode-maps.yandex.ru/1.x/"

    @JvmStatic
    fun isBuildTargetMS(): Boolean = BuildConfig.BUILD_TARGET == "MS"
}
