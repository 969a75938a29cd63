/*
 * Handles the server's answer to linking a social account on the owning MyDataFragment. The
 * progress bar is hidden either way. On success the account is stored in the user's field for that
 * provider and the UI is refreshed; on failure the exception's message is shown.
 */
package ru.brilalin.audit.fragments.user

import org.lanvetor.socialnetworkmanager.SocialAccountData
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback

class AddSocialAccountCallback(owner: MyDataFragment,
                               private var socialAccountData: SocialAccountData)
    : FragmentRequestCallback<Boolean, MyDataFragment>(owner) {

    override fun done(result: Boolean?, exception: Exception?) {
        referent.let {
            it.hideProgressBar()
            if (exception == null) {
                // Provider names must match exactly. Any other value leaves the user unchanged,
                // but the UI is still refreshed.
                socialAccountData.let { accountData ->
                    when (accountData.socialProvider) {
                        "vkontakte" -> {
                            it.user?.vkontakteAccount = accountData
                        }

                        "facebook" -> {
                            it.user?.facebookAccount = accountData
                        }

                        "odnoklassniki" -> {
                            it.user?.odnoklassnikiAccount = accountData
                        }
                    }
                }
                it.updateUI()
            } else {
                referent.showInfoMessage(exception.localizedMessage)
            }
        }
    }
}
