/*
 * Shows snackbars that stay on screen until the user taps the action button, attached to the
 * activity's root content view. Both overloads build the snackbar the same way and raise the
 * message text's line limit to 15 before showing it. If looking up or changing the text view
 * throws, the exception is printed and sent to Crashlytics, and the snackbar is still shown with
 * default text settings.
 */
package ru.brilalin.audit.extensions

import android.app.Activity
import android.support.design.widget.Snackbar
import android.widget.TextView

import com.crashlytics.android.Crashlytics

import ru.brilalin.audit.R

object SnackbarUtils {

    fun showSnackbar(activity: Activity, text: String) {
        val snackbar = Snackbar.make(
                activity.window.decorView.findViewById(android.R.id.content), text, Snackbar.LENGTH_INDEFINITE
        )
        // An indefinite snackbar has no timeout, so this action is the user's way to close it.
        snackbar.setAction(R.string.ok) { snackbar.dismiss() }
        try {
            val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
            textView.maxLines = 15
        } catch (e: Exception) {
            e.printStackTrace()
            Crashlytics.logException(e)
        }

        snackbar.show()
    }

    fun showSnackbar(activity: Activity, text: String, actionText: String, action: () -> Unit) {
        val snackbar = Snackbar.make(
                activity.window.decorView.findViewById(android.R.id.content), text, Snackbar.LENGTH_INDEFINITE
        )
        // The dismissal is requested before the caller's action runs.
        snackbar.setAction(actionText) {
            snackbar.dismiss()
            action()
        }
        try {
            val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
            textView.maxLines = 15
        } catch (e: Exception) {
            e.printStackTrace()
            Crashlytics.logException(e)
        }

        snackbar.show()
    }
}
