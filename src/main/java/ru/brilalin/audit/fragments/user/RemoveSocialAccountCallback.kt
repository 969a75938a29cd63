/*
 * Finishes unlinking a social account from MyDataFragment. The progress bar is hidden first. On
 * success the user's field for that provider is cleared, the manager logs out of that provider,
 * and the UI is refreshed; on failure the exception message is shown.
 */
package ru.brilalin.audit.fragments.user

import org.lanvetor.socialnetworkmanager.SocialAccountData
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback

class RemoveSocialAccountCallback(owner: MyDataFragment,
                                  private var socialAccountData: SocialAccountData)
    : FragmentRequestCallback<Boolean, MyDataFragment>(owner) {

    override fun done(result: Boolean?, exception: Exception?) {
        referent.let {
            it.hideProgressBar()

            if (exception == null) {
                // Provider names must match exactly. An unknown provider clears nothing and logs
                // out of nothing, but the UI is still refreshed.
                socialAccountData.let { accountData ->
                    when (accountData.socialProvider) {
                        "vkontakte" -> {
                            it.user?.vkontakteAccount = null
                            // This runs even when the fragment has no user, because the safe call
                            // above skips only the assignment.
                            it.socialNetworkManager.logoutWithVk()
                        }

                        "facebook" -> {
                            it.user?.facebookAccount = null
                            it.socialNetworkManager.logoutWithFacebook()
                        }

                        "odnoklassniki" -> {
                            it.user?.odnoklassnikiAccount = null
                            it.socialNetworkManager.logoutWithOdnoklassniki()
                        }
                    }
                }
                it.updateUI()
            } else {
                it.showInfoMessage(exception.localizedMessage)
            }
        }
    }
}
