/*
 * Sends the phone-code and social-login requests and, on success, updates the session held by
 * DataManager. generateAuthorizationCode has a callback form and a Single form, and both produce
 * true for any processed response. confirmAuthorization and authorizeWithSocialAccount add device
 * details to the params and share parseAuthorizationResponse, which clears the database when the
 * account changes and then stores the access token and user id.
 */
package ru.brilalin.audit.datamanager.networking;

import android.os.Build;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;
import org.lanvetor.socialnetworkmanager.SocialAccountData;

import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.models.User;
import ru.gk.commoncomponents.helpers.DeviceInfoHelper;

import rx.Single;

public class AuthDataProvider extends NetworkDataProvider {

    public void generateAuthorizationCode(String phoneNumber, RequestCallback<?> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("phoneNumber", phoneNumber);

        ApiRequest request = new ApiRequest("generateAuthorizationCode");
        // The response body is ignored; reaching the parser counts as success, so the callback
        // gets true.
        SyncResultHandler handler = new SyncResultHandler() {
            @Override
            public Object parseResponse(Object responseObject) {
                return true;
            }
        };

        sendRequest(request, params, handler, callback);
    }

    public Single<Boolean> generateAuthorizationCode(@NonNull String phoneNumber) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("phoneNumber", phoneNumber);

        ApiRequest request = new ApiRequest("generateAuthorizationCode");
        Single<Boolean> single = sendRequestSingle(request, params, new ResponseProcessor<Boolean>() {
            @Override
            public Boolean processResponse(Object responseObject, PersistentStorage persistentStorage) {
                // Any processed response maps to true, whatever its content.
                return true;
            }
        });

        return single;
    }

    public void confirmAuthorization(String phoneNumber, String verificationCode,
                                     SocialAccountData socialAccountData,
                                     String deviceId, RequestCallback<?> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("phoneNumber", phoneNumber);
        params.put("confirmCode", verificationCode);

        // Device id and type are sent together and only when the id is non-empty; an empty string
        // counts as absent.
        if (deviceId != null && deviceId.length() > 0) {
            params.put("deviceId", deviceId);
            params.put("deviceType", "android");
        }

        if (socialAccountData != null) {
            params.put("socialAccount", socialAccountData);
        }

        // On a device running release 9, for example, this sends mobileOs as "Android 9".
        params.put("mobileOs", "Android " + Build.VERSION.RELEASE);

        String uniqueDeviceId = DeviceInfoHelper.getUniqueDeviceId(AuditApplication.Companion.getInstance());
        if (uniqueDeviceId != null) params.put("uniqueDeviceId", uniqueDeviceId);

        String deviceName = DeviceInfoHelper.getDeviceName();
        if (deviceName != null) params.put("deviceName", deviceName);

        // getRawOffset is in milliseconds and leaves out daylight saving, so a zone three hours
        // east of UTC sends 10800000 all year.
        if (TimeZone.getDefault() != null) params.put("timeZoneOffset", TimeZone.getDefault().getRawOffset());

        ApiRequest request = new ApiRequest("confirmAuthorization");
        // Uses the asynchronous handler, whose handleResult passes the response to
        // OperationsProcessor, rather than SyncResultHandler as in the code request.
        AsyncResultHandler handler = new AsyncResultHandler() {
            @Override
            public Object parseResponse(Object responseObject, PersistentStorage persistentStorage) {
                return parseAuthorizationResponse(responseObject, persistentStorage);
            }
        };

        sendRequest(request, params, handler, callback);
    }

    public void authorizeWithSocialAccount(SocialAccountData socialAccountData, RequestCallback<?> callback) {
        HashMap<String, Object> params = new HashMap<>();
        // Unlike confirmAuthorization, no phone number, code, device id or device type is sent;
        // the other device fields are the same.
        params.put("socialAccount", socialAccountData);
        params.put("mobileOs", "Android " + Build.VERSION.RELEASE);

        String uniqueDeviceId = DeviceInfoHelper.getUniqueDeviceId(AuditApplication.Companion.getInstance());
        if (uniqueDeviceId != null) params.put("uniqueDeviceId", uniqueDeviceId);

        String deviceName = DeviceInfoHelper.getDeviceName();
        if (deviceName != null) params.put("deviceName", deviceName);

        if (TimeZone.getDefault() != null) params.put("timeZoneOffset", TimeZone.getDefault().getRawOffset());

        ApiRequest request = new ApiRequest("authorizeSocial");
        AsyncResultHandler handler = new AsyncResultHandler() {
            @Override
            public Object parseResponse(Object responseObject, PersistentStorage persistentStorage) {
                return parseAuthorizationResponse(responseObject, persistentStorage);
            }
        };

        sendRequest(request, params, handler, callback);
    }

    /**
     * Returns false only when the response is not a non-null JSON object; all other paths return
     * true, even when neither user nor token is present.
     */
    private boolean parseAuthorizationResponse(Object responseObject, PersistentStorage persistentStorage) {
        if (!(responseObject instanceof JSONObject) || responseObject.equals(JSONObject.NULL)) {
            return false;
        }

        JSONObject dataObject = (JSONObject) responseObject;
        if (!dataObject.isNull("user")) {
            JSONObject userDataObject = dataObject.optJSONObject("user");
            if (userDataObject != null && !userDataObject.equals(JSONObject.NULL)) {
                // The id comes from "id", with "_id" as the fallback when "id" is missing or
                // empty.
                String userIdentifier = userDataObject.optString("id");
                if (userIdentifier.length() == 0) {
                    userIdentifier = userDataObject.optString("_id");
                }

                // The database is cleared when no user was used before, or when the new id differs
                // from the last one: last id "a" with response id "b" clears it, while "a" again
                // keeps it. The clear runs before the token and the new user are stored below.
                if (DataManager.INSTANCE.getLastUsedUserIdentifier() == null ||
                        (userIdentifier != null && !DataManager.INSTANCE.getLastUsedUserIdentifier().equals(userIdentifier))) {
                    DataManager.INSTANCE.clearDatabase();
                }
            }
        }

        if (!dataObject.isNull("accessToken")) {
            String accessToken = dataObject.optString("accessToken");
            DataManager.INSTANCE.setAccessToken(accessToken);
            DataManager.INSTANCE.saveAccessToken();
        }

        if (!dataObject.isNull("user")) {
            JSONObject userObj = dataObject.optJSONObject("user");
            if (userObj != null) {
                User user = User.parseFromJson(userObj, true, persistentStorage);
                DataManager.INSTANCE.setUserIdentifier(user.getIdentifier());
                // saveAccessToken runs a second time here, now after setUserIdentifier; the first
                // call came at the token step, before the id was set.
                DataManager.INSTANCE.saveAccessToken();
            }
        }

        return true;
    }
}
