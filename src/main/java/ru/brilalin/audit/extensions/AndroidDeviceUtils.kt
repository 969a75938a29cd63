/*
 * Wraps common Android device queries and intent launches in one singleton. Most launchers build
 * an intent, ask canLaunchIntent whether any activity resolves it, and then either start it or
 * call the caller's onError callback, which defaults to doing nothing. The email and Play Store
 * launchers catch ActivityNotFoundException instead. Package-manager and system-service lookups go
 * through AuditApplication.instance, so that instance must exist before these members are used.
 */
package ru.brilalin.audit.extensions

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.telephony.TelephonyManager
import android.text.TextUtils

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ResolvableApiException

import java.io.File

import ru.brilalin.audit.R
import ru.brilalin.audit.components.AuditApplication

import rx.Completable

object AndroidDeviceUtils {

    /**
     * This is the MIME type used to ask the package manager which activities can send an email.
     */
    const val EMAIL_RFC = "message/rfc822"
    val MY_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION

    /**
     * This is true only on API levels 21 and 22 when the manufacturer string equals "samsung" in
     * any letter case.
     */
    val isBrokenSamsungDevice: Boolean
        get() = Build.VERSION.SDK_INT in 21..22 && Build.MANUFACTURER.toLowerCase().compareTo("samsung".toLowerCase(),ignoreCase = true) ==0

    val defaultEmailClientIntent: Intent?
        get() {
            val sharedIntent = Intent(Intent.ACTION_SEND, null)
            sharedIntent.type = EMAIL_RFC

            // The first activity whose package is exactly "com.android.email" wins, and null is
            // returned if none of the ACTION_SEND handlers for the email type match.
            for (e in AuditApplication.instance.packageManager.queryIntentActivities(sharedIntent, 0)) {
                if (e.activityInfo.applicationInfo.packageName ==
                        "com.android.email") {
                    val i = Intent(Intent.ACTION_SEND)
                    // An explicit component is set so that no chooser appears and only that
                    // activity can receive the intent.
                    i.component = ComponentName(e.activityInfo.applicationInfo.packageName, e.activityInfo.name)
                    return i
                }
            }
            return null
        }

    fun tryConvertToUri(string: String) =
            (if (!string.hasHttp() && !string.hasHttps()) "http://" else "") + string

    private fun String.hasHttps() = this.contains("https://")

    private fun String.hasHttp() = this.contains("http://")

    /**
     * A device with a TelephonyManager still gives false unless its SIM state is READY.
     */
    val isHasTelephonyService: Boolean
        get() {
            val service = AuditApplication.instance.getSystemService(Context.TELEPHONY_SERVICE)

            return service is TelephonyManager && service.simState == TelephonyManager.SIM_STATE_READY
        }

    /**
     * The intent counts as launchable when at least one activity resolves it with no query flags.
     */
    fun canLaunchIntent(intent: Intent): Boolean =
            !AuditApplication
                    .instance
                    .packageManager
                    .queryIntentActivities(intent, 0)
                    .isEmpty()

    fun getStatusBarHeight(context: Context): Int {
        var result: Int
        val resources = context.resources

        result = 0

        // The status bar height is looked up as a platform dimen resource by name. If it is not
        // found, the id is 0 and the result stays 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    @SuppressLint("ObsoleteSdkInt")
    fun areLocationServicesEnabled(context: Context): Boolean =
            if (Build.VERSION.SDK_INT >= 19) {
                try {
                    Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF
                } catch (e: Settings.SettingNotFoundException) {
                    e.printStackTrace()
                    false
                }
            } else !TextUtils.isEmpty(Settings.Secure.getString(context.contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED))
    
    fun startMapsAndGetDirection(context: Context,
                                 query: String,
                                 onError:()->Unit={}){
        // The destination is URI-encoded, so spaces and ampersands in the query cannot break the
        // daddr parameter.
        val intentStr = "http://maps.google.com/maps?daddr=${Uri.encode(query)}&iwloc=A&hl=es"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(intentStr))
        if (canLaunchIntent(intent))
            context.startActivity(intent)
        else
            onError()
    }

    fun startActivityForUri(titleForChooser:String,
                            context: Context, uri: Uri, onError: () -> Unit = {}) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        if (canLaunchIntent(intent)) {
            // The flag is set on the inner intent, and the chooser wraps it for display.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(Intent.createChooser(intent, titleForChooser))
        } else
            onError()
    }

    fun makeCall(context: Context, phoneNumber: String, onError: () -> Unit = {}) {
        val callIntent = Intent(Intent.ACTION_DIAL)
        // ACTION_DIAL only pre-fills the dialer, so no call permission is needed here.
        callIntent.data = Uri.parse("tel:$phoneNumber")
        if (canLaunchIntent(callIntent))
            context.startActivity(callIntent)
        else
            onError()
    }

    fun startDefaultActivityForAnEmail(titleForChooser: String,
                                       context: Context,
                                       email: String,
                                       subject: String,
                                       body: String,
                                       onError: () -> Unit = {}) {
        // The mailto URI limits handlers to email apps. There is no resolve check before launch,
        // so a missing handler is caught as ActivityNotFoundException below.
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse("mailto:$email")
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, body)
        try {
            context.startActivity(Intent.createChooser(emailIntent, titleForChooser))
        } catch (e: ActivityNotFoundException) {
            onError()
        }
    }

    fun startPlayStoreActivity(context: Context,
                               packageName: String = context.packageName) {
        try {
            val i = Intent()
            i.action = Intent.ACTION_VIEW
            // The market-scheme URI is tried first. If nothing handles it, the browser URI built
            // from the second string resource is used.
            i.data = Uri.parse(context.getString(R.string.playstore_market_ref, packageName))
            context.startActivity(i)
        } catch (ignore: ActivityNotFoundException) {
            val i = Intent()
            i.action = Intent.ACTION_VIEW
            i.data = Uri.parse(context.getString(R.string.playstore_market_browser_ref, packageName))
            context.startActivity(i)
        }

    }

    fun startApplicationDetailsSettingsActivity(context: Context) {
        val packageName = context.packageName
        startApplicationDetailsSettingsActivity(context, packageName)
    }

    fun startApplicationDetailsSettingsActivity(context: Context,
                                                packageName: String = context.packageName,
                                                onError: () -> Unit = {}) {
        //Open the specific App Info page:
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // A URI of the form package:<name> selects which app's details page Settings opens.
        intent.data = Uri.fromParts("package", packageName, null)
        if (canLaunchIntent(intent))
            context.startActivity(intent)
        else
            onError()
    }

    /**
     * This resolves a Play Services error such as a disabled location setting by launching its
     * pending intent through the fragment. The request code is passed back, with no fill-in
     * intent, zero flags and no options.
     */
    fun startIntentSenderForResult(
            fragment: Fragment,
            exception: ResolvableApiException,
            requestCode: Int,
            onError: () -> Unit = {}) {
        try {
            // когда запускается startIntentSenderForResult, результат возвращается в onActivityResult
            exception.resolution.let { resolvable ->
                fragment.startIntentSenderForResult(
                        resolvable.intentSender,
                        requestCode,
                        null,
                        0,
                        0,
                        0,
                        null)
            }


        } catch (sie: IntentSender.SendIntentException) {
            onError()
        }
    }

    class GoogleApiAvailabilityException(reason: String) : RuntimeException(reason)

    /**
     * The check runs on each subscription. It completes only when Play Services reports SUCCESS
     * and otherwise fails with GoogleApiAvailabilityException.
     */
    fun checkGoogleApiAvailability(context: Context): Completable = Completable.create { subscriber ->
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS)
            subscriber.onCompleted()
        else
            subscriber.onError(GoogleApiAvailabilityException("GooglePlayServices is not available"))
    }

    /**
     * The authority is the app's package name plus a fixed suffix, and it has to match a
     * FileProvider declared in the manifest or getUriForFile throws.
     */
    fun getUriFromFile(file: File): Uri = FileProvider.getUriForFile(
            AuditApplication.instance,
            AuditApplication.instance.applicationContext.packageName + ".club.mobishop.provider",
            file)
}
