/*
 * Sets up the process-wide libraries once in onCreate: preferences, the image loader with its
 * default options, analytics, the social network SDKs and the background job manager. The static
 * instance is assigned before all of them, so code run by these initialisers can already reach it;
 * reading it before onCreate throws because it is lateinit.
 */
package ru.brilalin.audit.components

import android.app.Activity
import android.app.Application
import com.evernote.android.job.JobManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.pixplicity.easyprefs.library.Prefs
import org.lanvetor.socialnetworkmanager.SocialNetworkManager
import ru.brilalin.audit.BuildConfig
import ru.brilalin.audit.components.alarm.RepeatJobCreator
import ru.brilalin.audit.helpers.AppMetricaHelper

/**
 * The application: global context and the shared objects (image options, analytics, the activity
 * in front). Sets instance before anything can reach DataManager.
 */
class AuditApplication : Application() {

    companion object {
        lateinit var instance: AuditApplication
            private set
    }

    lateinit var defaultDisplayImageOptions: DisplayImageOptions
        private set

    lateinit var firebaseAnalytics: FirebaseAnalytics
        private set

    var currentActivity: Activity? = null

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Prefs is configured in private mode with the default shared preferences, named after the
        // package.
        Prefs.Builder()
                .setContext(this)
                .setMode(MODE_PRIVATE)
                .setPrefsName(packageName)
                .setUseDefaultSharedPreference(true)
                .build()

        // Images are cached in memory and on disk by default; the same options object stays
        // readable through defaultDisplayImageOptions.
        defaultDisplayImageOptions = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build()
        ImageLoader.getInstance().init(ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultDisplayImageOptions)
                .build())

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        AppMetricaHelper.initializeTracking(this)

        SocialNetworkManager.initialize(this)
        // getInstance is used only after initialize(this) above; the app ids and keys come from
        // BuildConfig fields, so they are fixed at build time.
        SocialNetworkManager.getInstance().initializeVkSdk(BuildConfig.VK_APP_ID)
        SocialNetworkManager.getInstance().initializeFacebookSdk(this)
        SocialNetworkManager.getInstance().initializeOdnoklassnikiSdk(BuildConfig.OK_APP_ID, BuildConfig.OK_APP_PUBLIC_KEY, BuildConfig.OK_APP_SECRET_KEY)

        // Creates the JobManager with the application context and registers RepeatJobCreator,
        // which turns scheduled job tags into jobs.
        JobManager.create(this).addJobCreator(RepeatJobCreator())
    }
}
