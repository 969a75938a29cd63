/*
 * A function object that returns SocialNetworkManager.getInstance each time it is invoked.
 */
package ru.brilalin.audit.fragments.user

import org.lanvetor.socialnetworkmanager.SocialNetworkManager

internal object SocialNetworkManagerInitializer : () -> SocialNetworkManager {
    override fun invoke() = SocialNetworkManager.getInstance()
}
