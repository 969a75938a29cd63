/*
 * Finishes an avatar upload for MyDataFragment and hides the progress bar. On success it shows a
 * confirmation and replaces the user with the returned one, keeping the old user if the result is
 * null. On failure it shows the exception message.
 */
package ru.brilalin.audit.fragments.user

import ru.brilalin.audit.R
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback
import ru.brilalin.audit.models.User

class SetUserAvatarCallback(owner: MyDataFragment) 
    : FragmentRequestCallback<User, MyDataFragment>(owner) {

    override fun done(result: User?, exception: Exception?) {
        referent.let {
            it.hideProgressBar()
            if (exception == null) {
                it.showInfoMessage(R.string.user_data_avatar_successfully_changed)
                result?.let { user -> it.user = user }
            } else {
                it.showInfoMessage(exception.localizedMessage)
            }
        }
    }
}
