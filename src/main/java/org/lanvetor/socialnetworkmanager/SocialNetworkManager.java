/*
 * Wraps logins to VK, Odnoklassniki and Facebook behind one process-wide instance and reports each
 * logged-in user as SocialAccountData, or a failure as SocialNetworkManagerError, posted on
 * EventBus.getDefault(). initialize must be given a Context before any method that calls
 * checkInitializationStatus, and each provider's initialize method must run before its login
 * calls. VK and Odnoklassniki tokens travel as sticky events on the manager's own private bus,
 * whose handlers then fetch the user profile; Facebook goes from its login callback straight to a
 * Graph request. The host Activity forwards onResume, onDestroy and onActivityResult so the SDKs
 * can finish their login flows.
 */
package org.lanvetor.socialnetworkmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

@SuppressWarnings({"WeakerAccess", "unused"})
public class SocialNetworkManager {
    // These values end up in SocialAccountData.socialProvider, so subscribers can compare against
    // them to tell providers apart.
    public static final String SOCIAL_PROVIDER_FACEBOOK = "facebook";
    public static final String SOCIAL_PROVIDER_ODNOKLASSNIKI = "odnoklassniki";
    public static final String SOCIAL_PROVIDER_VK = "vkontakte";

    // SINGLETONE PATTERN
    private static SocialNetworkManager instance = new SocialNetworkManager();

    public static SocialNetworkManager getInstance() {
        return instance;
    }

    private Context context = null;

    // Until this runs, every method that calls checkInitializationStatus throws
    // IllegalStateException; calling it again replaces the stored context.
    public static void initialize(Context applicationContext) {
        instance.setContext(applicationContext);
    }

    private void setContext(Context applicationContext) {
        context = applicationContext;
    }

    // Private bus that carries only token events from the VK and Odnoklassniki listeners to the
    // onEventMainThread handlers below; results go to the default bus, so result subscribers must
    // register there instead.
    private EventBus eventBus = null;

    public EventBus getEventBus() {
        return eventBus;
    }

    // CONSTRUCTOR
    private SocialNetworkManager() {
        eventBus = new EventBus();
        // The onEventMainThread method names make EventBus call these handlers on the main thread,
        // so the profile fetches they start begin there whatever thread posted the token.
        eventBus.registerSticky(this);
    }

    @Override
    protected void finalize() throws Throwable {
        eventBus.unregister(this);
        super.finalize();
    }

    private void checkInitializationStatus() {
        if (context == null)
            throw new IllegalStateException("SocialNetworkManager is not initialized");
    }

    // ACTIVITY EVENTS
    public void onResume(Activity activity) {
        VKUIHelper.onResume(activity);
    }

    public void onDestroy(Activity activity) {
        VKUIHelper.onDestroy(activity);
    }

    // The Facebook login callback registered in authorizeWithFacebook is reached only through this
    // forwarding, and only after initializeFacebookSdk has created the callback manager.
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        VKUIHelper.onActivityResult(activity, requestCode, resultCode, data);
        if (facebookCallbackManager != null) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    // EVENT HANDLERS
    public void onEventMainThread(VKAccessToken vkAccessToken) {
        // handle token received event
        eventBus.removeStickyEvent(vkAccessToken);
        // The sticky token is removed first so it is not replayed to a later sticky registration;
        // the fetch reads the token from VKSdk rather than from this event.
        getVkUserAccountData();
    }

    // Any String on the private bus lands here; in this code only okTokenRequestListener posts
    // one, carrying the Odnoklassniki token, which the load task later reads back from the SDK
    // instead.
    public void onEventMainThread(String okAccessToken) {
        // handle token received event
        eventBus.removeStickyEvent(okAccessToken);
        getOdnoklassnikiUserAccountData();
    }

    // VK
    private VKSdkListener vkSdkListener = new VKSdkListener() {
        @Override
        public void onAcceptUserToken(VKAccessToken token) {
            super.onAcceptUserToken(token);
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            super.onReceiveNewToken(newToken);
            // Only a newly received token starts the profile fetch; accepted and renewed tokens,
            // denial, captcha and expiry post nothing.
            eventBus.postSticky(newToken);
        }

        @Override
        public void onRenewAccessToken(VKAccessToken token) {
            super.onRenewAccessToken(token);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
        }

        @Override
        public void onCaptchaError(VKError captchaError) {
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
        }
    };

    public void initializeVkSdk(String appId) {
        checkInitializationStatus();

        VKSdk.initialize(vkSdkListener, appId);
    }

    public boolean isLoggedInWithVk() {
        return VKSdk.isLoggedIn();
    }

    public void authorizeWithVk() {
        VKSdk.authorize();
    }

    public void logoutWithVk() {
        VKSdk.logout();
    }

    public void getVkUserAccountData() {
        checkInitializationStatus();

        // The first element of the "response" array supplies first_name and last_name for the
        // username.
        VKApi.users().get().executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                JSONObject jsonObject = response.json;
                JSONArray items = jsonObject.optJSONArray("response");

                // A missing or empty array, or a first item that is not an object, ends the
                // callback without posting anything.
                if (items != null && items.length() > 0) {
                    jsonObject = items.optJSONObject(0);

                    if (jsonObject != null) {
                        String firstName = null;
                        String lastName = null;
                        String fullName;

                        if (!jsonObject.isNull("first_name")) {
                            firstName = jsonObject.optString("first_name");
                        }
                        if (!jsonObject.isNull("last_name")) {
                            lastName = jsonObject.optString("last_name");
                        }

                        // A name is built only when both parts are present, e.g. first_name "A"
                        // and last_name "B" give "A B"; if either is missing the username is null.
                        if (firstName != null && lastName != null)
                            fullName = firstName + " " + lastName;
                        else
                            fullName = null;

                        VKAccessToken vkAccessToken = VKSdk.getAccessToken();
                        // User id and token come from the SDK's current token, not from the
                        // response, and email is always null for VK.
                        SocialAccountData socialAccountData = new SocialAccountData(SOCIAL_PROVIDER_VK, vkAccessToken.userId, vkAccessToken.accessToken, fullName, null);

                        EventBus.getDefault().post(socialAccountData);
                    }
                }
            }

            @Override
            public void onError(VKError error) {
                EventBus.getDefault().post(new SocialNetworkManagerError(error.errorMessage));
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            }
        });
    }

    // ODNOKLASSNIKI
    private static OkTokenRequestListener okTokenRequestListener = new OkTokenRequestListener() {
        @Override
        public void onSuccess(final String accessToken) {
            // The listener is static, so it reaches the private bus through getInstance(); the
            // sticky post is what triggers onEventMainThread(String).
            getInstance().getEventBus().postSticky(accessToken);
        }

        @Override
        public void onError() {
            EventBus.getDefault().post(new SocialNetworkManagerError("Во время авторизации через соц. сеть произошла ошибка"));
            // error happened
        }

        @Override
        public void onCancel() {
            // user cancelled operation
        }
    };

    public void initializeOdnoklassnikiSdk(String appId, String appPublicKey, String appSecretKey) {
        checkInitializationStatus();

        // The other Odnoklassniki methods here look up the instance this creates through
        // getInstance(context), and the token listener is attached to it.
        Odnoklassniki okInstance = Odnoklassniki.createInstance(context, appId, appPublicKey, appSecretKey);
        okInstance.setTokenRequestListener(okTokenRequestListener);
    }

    public boolean isLoggedInWithOdnoklassniki() {
        checkInitializationStatus();

        // hasInstance is checked first so the result is false, not a lookup, when the SDK was
        // never initialized.
        return Odnoklassniki.hasInstance() && Odnoklassniki.getInstance(context).hasAccessToken();
    }

    public void authorizeWithOdnoklassniki(Activity activity) {
        checkInitializationStatus();

        Odnoklassniki okInstance = Odnoklassniki.getInstance(context);
        okInstance.requestAuthorization(activity, false);
    }

    public void logoutWithOdnoklassniki() {
        checkInitializationStatus();

        // Without an instance there are no tokens to clear, so logout does nothing.
        if (Odnoklassniki.hasInstance()) {
            Odnoklassniki okInstance = Odnoklassniki.getInstance(context);
            okInstance.clearTokens(context);
        }
    }

    public void getOdnoklassnikiUserAccountData() {
        checkInitializationStatus();

        new LoadOdnoklassnikiUserInfo().execute();
    }

    @SuppressWarnings("deprecation")
    private class LoadOdnoklassnikiUserInfo extends AsyncTask<String, Void, String> {
        /**
         * Set only by RefreshOdnoklassnikiAccessToken, so a load that follows a refresh does not
         * refresh again, limiting the retry to one.
         */
        private boolean afterRefresh = false;

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("fields", "uid, name");

            try {
                // Runs off the main thread; an IOException posts an error here and leaves result
                // null, which onPostExecute treats as already reported.
                result = Odnoklassniki.getInstance(context).request("users.getCurrentUser", requestParams, "get");
            } catch (IOException e) {
                e.printStackTrace();
                EventBus.getDefault().post(new SocialNetworkManagerError(e.getLocalizedMessage()));
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // the request failed and its error has already been posted
            if (result == null)
                return;

            try {
                JSONObject jsonObject = new JSONObject(result);

                // A response with "uid" becomes account data. error_code 102 triggers one token
                // refresh followed by a new load; a second 102 posts an error. Any other response,
                // or unparsable text, posts nothing.
                if (!jsonObject.isNull("uid")) {
                    String uid = jsonObject.optString("uid");
                    String username = jsonObject.optString("name");
                    // The token is read from the SDK at this point, so it reflects any refresh
                    // that came before this load.
                    String accessToken = Odnoklassniki.getInstance(context).getCurrentAccessToken();

                    SocialAccountData socialAccountData = new SocialAccountData(SOCIAL_PROVIDER_ODNOKLASSNIKI, uid, accessToken, username, null);
                    EventBus.getDefault().post(socialAccountData);
                } else if (!jsonObject.isNull("error_code") && jsonObject.optInt("error_code") == 102) {
                    if (!afterRefresh)
                        new RefreshOdnoklassnikiAccessToken().execute();
                    else
                        EventBus.getDefault().post(new SocialNetworkManagerError(jsonObject.optString("error_msg")));
                }
            } catch (JSONException jsone) {
                // Unparsable text is only printed; no error event is posted.
                jsone.printStackTrace();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private class RefreshOdnoklassnikiAccessToken extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Odnoklassniki.getInstance(context).refreshToken(context);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            LoadOdnoklassnikiUserInfo load = new LoadOdnoklassnikiUserInfo();
            load.afterRefresh = true;
            load.execute();
        }
    }

    // FACEBOOK
    private CallbackManager facebookCallbackManager = null;

    public boolean isLoggedInWithFacebook() {
        checkInitializationStatus();

        // Logged in here means only that the SDK holds a current token; its expiry is not checked.
        return AccessToken.getCurrentAccessToken() != null;
    }

    public void initializeFacebookSdk(Context applicationContext) {
        checkInitializationStatus();

        FacebookSdk.sdkInitialize(applicationContext);
        // Must run before authorizeWithFacebook, which registers its login callback on this
        // manager.
        facebookCallbackManager = CallbackManager.Factory.create();
    }

    public void authorizeWithFacebook(Activity activity) {
        checkInitializationStatus();

        // Each call registers a callback on the shared LoginManager before starting the login with
        // public_profile only; success chains into getFacebookUserAccountData, while cancel and
        // error post nothing.
        LoginManager.getInstance().registerCallback(facebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        getFacebookUserAccountData();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    public void getFacebookUserAccountData() {
        checkInitializationStatus();

        GraphRequest facebookRequest = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                        try {
                            // getString throws if "id" or "name" is missing. That and any other
                            // throwable are printed and an error is posted.
                            String facebookUserId = jsonObject.getString("id");
                            String facebookUserFullName = jsonObject.getString("name");

                            SocialAccountData socialAccountData = new SocialAccountData(
                                    SOCIAL_PROVIDER_FACEBOOK,
                                    facebookUserId,
                                    AccessToken.getCurrentAccessToken().getToken(),
                                    facebookUserFullName,
                                    null
                            );
                            EventBus.getDefault().post(socialAccountData);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            EventBus.getDefault().post(new SocialNetworkManagerError(throwable.getLocalizedMessage()));
                        }
                    }
                });

        Bundle parameters = new Bundle();
        // Of the fields requested, the callback reads only id and name.
        parameters.putString("fields", "id,name,gender,birthday");
        facebookRequest.setParameters(parameters);
        facebookRequest.executeAsync();
    }

    public void logoutWithFacebook() {
        checkInitializationStatus();

        LoginManager.getInstance().logOut();
    }

    // CLASSES
    public static class SocialNetworkManagerError {
        /**
         * Carries the message given by the failing source; it may be null, for example when an
         * exception has no localized message.
         */
        private String errorMessage;

        public SocialNetworkManagerError(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
