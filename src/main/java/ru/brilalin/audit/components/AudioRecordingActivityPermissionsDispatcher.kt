/*
 * Gates three audio-recording actions behind a runtime check for the audio and storage permissions
 * listed here. Each WithPermissionCheck extension runs its action at once when all the permissions
 * are granted, or else asks for them under its own request code. The activity must forward its
 * permission results to the onRequestPermissionsResult extension below. That extension maps the
 * code back to the action and runs it on a full grant, or calls showNeverAskForLocation or
 * showDeniedForLocation on a refusal.
 */
package ru.brilalin.audit.components

import android.Manifest
import android.support.v4.app.ActivityCompat

import permissions.dispatcher.PermissionUtils

/**
 * The request codes 0, 1 and 2 must stay distinct, since the result handler tells the three
 * actions apart only by code.
 */
private const val REQUEST_ONSTARTPAUSECLICK: Int = 1

/**
 * The three permission arrays hold the same two permissions, but each action asks for and
 * re-checks its own array.
 */
private val PERMISSION_ONSTARTPAUSECLICK: Array<String> = arrayOf(
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.READ_EXTERNAL_STORAGE)

fun AudioRecordingActivity.onStartPauseClickWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_ONSTARTPAUSECLICK)) {
        onStartPauseClick()
    } else {
        // The action is not run here; it runs later from onRequestPermissionsResult, and only if
        // the user grants everything.
        ActivityCompat.requestPermissions(this, PERMISSION_ONSTARTPAUSECLICK,
            REQUEST_ONSTARTPAUSECLICK)
    }
}

private const val REQUEST_ONDELETECLICK: Int = 0

private val PERMISSION_ONDELETECLICK: Array<String> = arrayOf(
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.READ_EXTERNAL_STORAGE)

fun AudioRecordingActivity.onDeleteClickWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_ONDELETECLICK)) {
        onDeleteClick()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_ONDELETECLICK,
            REQUEST_ONDELETECLICK)
    }
}

private const val REQUEST_ONSTOPCLICK: Int = 2

private val PERMISSION_ONSTOPCLICK: Array<String> = arrayOf(
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.READ_EXTERNAL_STORAGE)

fun AudioRecordingActivity.onStopClickWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_ONSTOPCLICK)) {
        onStopClick()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_ONSTOPCLICK,
            REQUEST_ONSTOPCLICK)
    }
}

fun AudioRecordingActivity.onRequestPermissionsResult(requestCode: Int, grantResults:
IntArray) {
    // A code not listed, such as one from another request made by the activity, falls through and
    // does nothing.
    when (requestCode) {
        REQUEST_ONSTARTPAUSECLICK -> {
            // verifyPermissions needs every entry granted; for example, RECORD_AUDIO granted but
            // READ_EXTERNAL_STORAGE denied counts as a refusal.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                onStartPauseClick()
            } else {
                // After a denial, a false rationale flag means the user chose not to be asked
                // again, so showNeverAskForLocation runs; otherwise the plain denial goes to
                // showDeniedForLocation.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this,
                        *PERMISSION_ONSTARTPAUSECLICK)) {
                    showNeverAskForLocation()
                } else {
                    showDeniedForLocation()
                }
            }
            return
        }
        // The delete and stop cases repeat the same grant and refusal handling, each with its own
        // array and action.
        REQUEST_ONDELETECLICK -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                onDeleteClick()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this,
                        *PERMISSION_ONDELETECLICK)) {
                    showNeverAskForLocation()
                } else {
                    showDeniedForLocation()
                }
            }
            return
        }
        REQUEST_ONSTOPCLICK -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                onStopClick()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this,
                        *PERMISSION_ONSTOPCLICK)) {
                    showNeverAskForLocation()
                } else {
                    showDeniedForLocation()
                }
            }
            return
        }
    }
}
