/*
 * Callback that receives social account data once its credentials have been obtained.
 */
package ru.brilalin.audit.fragments.auth;

import org.lanvetor.socialnetworkmanager.SocialAccountData;

public interface SocialAuthListener {
    void onAcquiredSocialCredentials(SocialAccountData socialAccountData);
}
