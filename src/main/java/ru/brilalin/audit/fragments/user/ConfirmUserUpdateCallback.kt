/*
 * Finishes a user data update for MyDataFragment. In every case it hides the progress bar and
 * re-enables the user fields. Success disables the save button, stores any returned user and shows
 * a confirmation; failure shows the exception's message.
 */
package ru.brilalin.audit.fragments.user

import ru.brilalin.audit.R
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback
import ru.brilalin.audit.models.User
import ru.gk.commoncomponents.views.TypefacedTextView

class ConfirmUserUpdateCallback(owner: MyDataFragment) : FragmentRequestCallback<User, MyDataFragment>(owner) {
    override fun done(result: User?, exception: Exception?) {
        referent.let {
            it.hideProgressBar()
            it.setUserFieldsEnabled(true)
            if (exception == null) {
                // Requires the fragment's view to exist. The flag on the next line is kept in step
                // with this button.
                it.view!!.findViewById<TypefacedTextView>(R.id.layout_save_btn).isEnabled = false
                it.isEnabledSaveBtn = false
                result?.let { user -> it.user = user }
                it.showInfoMessage(R.string.user_data_personal_data_successfully_changed)
            } else {
                referent.showInfoMessage(exception.localizedMessage)
            }
        }
    }
}
