/*
 * Builds argument maps for account-related server calls and hands each one, with a named
 * ApiRequest and a response handler, to the inherited sendRequest or sendMultipartFileRequest.
 * These calls cover social accounts, reading and updating the own user, push devices, location,
 * agreement acceptance and the avatar. Two kinds of handler appear. SyncResultHandler variants
 * ignore the response and yield true. AsyncResultHandler and ResponseProcessor variants receive a
 * PersistentStorage and turn a JSONObject response into a User via User.parseFromJson, else null.
 * Several methods return early when a required input is null or empty, in which case nothing is
 * sent and the callback is not touched by this code.
 */
package ru.brilalin.audit.datamanager.networking;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.lanvetor.socialnetworkmanager.SocialAccountData;

import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.models.User;

import rx.Observable;

public class UserNetworkDataProvider extends NetworkDataProvider {

    /**
     * With null account data the method returns before building a request, so the callback gets no
     * result from this call. Otherwise the SocialAccountData object itself goes into the map under
     * "socialAccount".
     */
    public void addSocialAccount(final SocialAccountData socialAccountData, RequestCallback<?> callback) {
        if (socialAccountData == null) {
            return;
        }

        HashMap<String, Object> argumentsMap = new HashMap<String, Object>();
        argumentsMap.put("socialAccount", socialAccountData);

        // parseResponse discards the response body and returns true, so the callback's result
        // carries no server data.
        SyncResultHandler resultHandler = new SyncResultHandler() {
            @Override
            public Object parseResponse(Object response) {
                return true;
            }
        };
        sendRequest(new ApiRequest("addSocialAccount"), argumentsMap, resultHandler, callback);
    }

    /**
     * Same shape as addSocialAccount, including the null guard and the constant true result, but
     * sent as "removeSocialAccount".
     */
    public void removeSocialAccount(final SocialAccountData socialAccountData, RequestCallback<?> callback) {
        if (socialAccountData == null) {
            return;
        }

        HashMap<String, Object> argumentsMap = new HashMap<String, Object>();
        argumentsMap.put("socialAccount", socialAccountData);

        SyncResultHandler resultHandler = new SyncResultHandler() {
            @Override
            public Object parseResponse(Object response) {
                return true;
            }
        };
        sendRequest(new ApiRequest("removeSocialAccount"), argumentsMap, resultHandler, callback);
    }

    /**
     * Shorthand that requests the user with isFullMissions set to false.
     */
    public void getMyUser(final RequestCallback<?> callback) {
        getMyUser(false, callback);
    }

    /**
     * Sends the isFullMissions flag as a boxed Boolean under "readMyUser". The handler converts
     * the reply into a User using the storage it is given.
     */
    public void getMyUser(boolean isFullMissions, final RequestCallback<?> callback) {
        HashMap<String, Object> argumentsMap = new HashMap<String, Object>();
        argumentsMap.put("isFullMissions", isFullMissions);

        AsyncResultHandler resultHandler = new AsyncResultHandler() {
            @Override
            public Object parseResponse(final Object response, PersistentStorage persistentStorage) {
                User user = null;

                // Only a JSONObject response is parsed; any other type leaves user null, and that
                // null is what the callback receives.
                if (response instanceof JSONObject) {
                    if (!response.equals(JSONObject.NULL)) {
                        final JSONObject userObject = (JSONObject) response;
                        user = User.parseFromJson(userObject, true, persistentStorage);
                    }
                }

                return user;
            }
        };
        sendRequest(new ApiRequest("readMyUser"), argumentsMap, resultHandler, callback);
    }

    /**
     * Observable shorthand with isFullMissions set to false.
     */
    public Observable<User> getMyUser() {
        return getMyUser(false);
    }

    /**
     * Builds the same "readMyUser" arguments as the callback variant but passes a
     * ResponseProcessor to the sendRequest overload that returns an Observable of User instead of
     * taking a callback.
     */
    public Observable<User> getMyUser(boolean isFullMissions) {
        HashMap<String, Object> argumentsMap = new HashMap<String, Object>();
        argumentsMap.put("isFullMissions", isFullMissions);

        ResponseProcessor<User> responseProcessor = new ResponseProcessor<User>() {
            @Override
            public User processResponse(Object response, PersistentStorage persistentStorage) {
                User user = null;

                // Same parsing rule as the callback variant: a response that is not a JSONObject
                // yields a null User.
                if (response instanceof JSONObject) {
                    if (!response.equals(JSONObject.NULL)) {
                        final JSONObject userObject = (JSONObject) response;
                        user = User.parseFromJson(userObject, true, persistentStorage);
                    }
                }

                return user;
            }
        };
        return sendRequest(new ApiRequest("readMyUser"), argumentsMap, responseProcessor);
    }

    /**
     * Phone is the only argument checked here: a null phone returns without sending anything. All
     * other values may be null and are normalised by prepareUpdateUserParams. The reply is parsed
     * into a User the same way as for readMyUser.
     */
    public void updateMyUser(String username, final String phone, String email, Long birthday, String firstName, String lastName, String middleName, Integer documentType, String documentNumber, Long documentIssueDate, String issuedBy, String departmentCode, Long expireDate, String birthPlace, Integer countryId, Long postCode, String city, String address, boolean needSign, List<String> additionalPhones, final RequestCallback<?> callback) {
        if (phone == null) {
            return;
        }

        HashMap<String, Object> argumentsMap = prepareUpdateUserParams(username, phone, email, birthday, firstName, lastName, middleName, documentType, documentNumber, documentIssueDate, issuedBy, departmentCode, expireDate, birthPlace, countryId, postCode, city, address, needSign, additionalPhones);

        AsyncResultHandler resultHandler = new AsyncResultHandler() {
            @Override
            public Object parseResponse(final Object response, PersistentStorage persistentStorage) {
                User user = null;

                if (response instanceof JSONObject) {
                    if (!response.equals(JSONObject.NULL)) {
                        final JSONObject userObject = (JSONObject) response;
                        user = User.parseFromJson(userObject, true, persistentStorage);
                    }
                }

                return user;
            }
        };
        sendRequest(new ApiRequest("updateMyUser"), argumentsMap, resultHandler, callback);
    }

    /**
     * Handles null inputs in three ways. Strings such as name, email, the three name parts,
     * document number, issuer, birth place, city, address and department code become "" so their
     * keys are always sent. docType, country, postcode and expire date are put with a null value,
     * so the key is present. additionalPhones, birthday, the issue date parts and
     * pof_offerAccepted are left out of the map entirely.
     */
    private HashMap<String, Object> prepareUpdateUserParams(String username, String phone, String email, Long birthday, String firstName, String lastName, String middleName, Integer documentType, String documentNumber, Long documentIssueDate, String issuedBy, String departmentCode, Long expireDate, String birthPlace, Integer countryId, Long postCode, String city, String address, boolean needSign, List<String> additionalPhones) {
        final HashMap<String, Object> argumentsMap = new HashMap<>();
        argumentsMap.put("phone", phone);

        if (additionalPhones != null) argumentsMap.put("additionalPhones", additionalPhones);
        argumentsMap.put("name", username == null ? "" : username);
        argumentsMap.put("email", email == null ? "" : email);
        if (birthday != null) argumentsMap.put("birthday", birthday);

        argumentsMap.put("pdr_firstName", firstName == null ? "" : firstName); //firstName
        argumentsMap.put("pdr_lastName", lastName == null ? "" : lastName);
        argumentsMap.put("pdr_middleName", middleName == null ? "" : middleName); //middleName

        argumentsMap.put("pdr_docType", documentType == null ? null : documentType); //docTypeID
        argumentsMap.put("pdr_docNumber", documentNumber == null ? "" : documentNumber); //docNumber
        // The epoch-millisecond issue date is split into three integer fields using
        // Calendar.getInstance, so the device's default time zone decides which calendar day is
        // sent. Calendar.MONTH is zero-based, hence the +1: January reads 0 and is sent as 1.
        if (documentIssueDate != null) {
            Calendar calendar = Calendar.getInstance();
            Date date = new Date(documentIssueDate);
            calendar.setTime(date); // assigns calendar to given date
            int year = calendar.get(Calendar.YEAR); //calendar field YEAR field
            int month = calendar.get(Calendar.MONTH) + 1; //1 to 12 value
            int day = calendar.get(Calendar.DAY_OF_MONTH); //calendar field DAY_OF_MONTH

            argumentsMap.put("pdr_docIssueYear", year);
            argumentsMap.put("pdr_docIssueMonth", month);
            argumentsMap.put("pdr_docIssueDay", day);
        }
        argumentsMap.put("pdr_docIssuedBy", issuedBy == null ? "" : issuedBy); //docIssuedBy
        argumentsMap.put("pdr_birthPlace", birthPlace == null ? "" : birthPlace); // birthPlace
        argumentsMap.put("pdr_country", countryId == null ? null : countryId); // birthCountryID
        argumentsMap.put("pdr_postcode", postCode == null ? null : postCode); // pdr_postcode
        argumentsMap.put("pdr_city", city == null ? "" : city); // (string) pdr_city
        argumentsMap.put("pdr_address", address == null ? "" : address); // (string) registrationAddress

        // The needSign flag is sent as 1 or 0, but only when a document type is given. With a null
        // documentType the flag is dropped even if needSign is true.
        if (documentType != null) argumentsMap.put("pof_offerAccepted", needSign ? 1 : 0);
        argumentsMap.put("documentDepartmentCode", departmentCode == null ? "" : departmentCode); //documentDepartmentCode
        argumentsMap.put("documentExpireDate", expireDate == null ? null : expireDate); // documentExpireDate

        return argumentsMap;
    }

    /**
     * A null or empty id returns without a request. Otherwise the id is sent as "deviceId"
     * together with the fixed platform string "android".
     */
    public void addPushDevice(String googleInstanceId, RequestCallback<?> callback) {
        if (googleInstanceId == null || googleInstanceId.length() == 0) {
            return;
        }

        HashMap<String, Object> argumentsMap = new HashMap<String, Object>();
        argumentsMap.put("deviceId", googleInstanceId);
        argumentsMap.put("type", "android");

        SyncResultHandler resultHandler = new SyncResultHandler() {
            @Override
            public Object parseResponse(Object response) {
                return true;
            }
        };
        sendRequest(new ApiRequest("addPushDevice"), argumentsMap, resultHandler, callback);
    }

    /**
     * Uses the same guard and the same two keys as addPushDevice, sent as "removePushDevice".
     */
    public void removePushDevice(String googleInstanceId, RequestCallback<?> callback) {
        if (googleInstanceId == null || googleInstanceId.length() == 0) {
            return;
        }

        HashMap<String, Object> argumentsMap = new HashMap<String, Object>();
        argumentsMap.put("deviceId", googleInstanceId);
        argumentsMap.put("type", "android");

        SyncResultHandler resultHandler = new SyncResultHandler() {
            @Override
            public Object parseResponse(Object response) {
                return true;
            }
        };
        sendRequest(new ApiRequest("removePushDevice"), argumentsMap, resultHandler, callback);
    }

    /**
     * Coordinates are boxed as Double and sent unchecked; no range test is applied to latitude or
     * longitude.
     */
    public void updateAgentLocation(double latitude, double longitude, RequestCallback<?> callback) {
        HashMap<String, Object> argumentsMap = new HashMap<String, Object>();
        argumentsMap.put("latitude", latitude);
        argumentsMap.put("longitude", longitude);

        SyncResultHandler resultHandler = new SyncResultHandler() {
            @Override
            public Object parseResponse(Object response) {
                return true;
            }
        };
        sendRequest(new ApiRequest("updateAgentLocation"), argumentsMap, resultHandler, callback);
    }

    /**
     * Sends no argument map at all (null), and the handler reports true regardless of the reply.
     */
    public void acceptUserAgreement(RequestCallback<?> callback) {
        SyncResultHandler resultHandler = new SyncResultHandler() {
            @Override
            public Object parseResponse(Object response) {
                return true;
            }
        };
        sendRequest(new ApiRequest("acceptAgreement"), null, resultHandler, callback);
    }

    /**
     * The file is keyed by its own name in the file map, and the argument map stays empty. A null
     * file would fail at getName, as the NonNull annotation implies. The reply is parsed into a
     * User, so the callback gets the updated user or null.
     */
    public void setUserAvatar(@NonNull final File file, final RequestCallback<?> callback) {
        final HashMap<String, Object> argumentsMap = new HashMap<>();
        final HashMap<String, File> fileMap = new HashMap<>();
        fileMap.put(file.getName(), file);

        if (fileMap.keySet().size()>0){
            sendMultipartFileRequest(new ApiRequest("setUserAvatar"), argumentsMap, fileMap, new AsyncResultHandler() {
                @Override
                public Object parseResponse(final Object response, final PersistentStorage persistentStorage) {
                    User user = null;

                    if (response instanceof JSONObject) {
                        if (!response.equals(JSONObject.NULL)) {
                            final JSONObject userObject = (JSONObject) response;

                            user = User.parseFromJson(userObject, true, persistentStorage);
                        }
                    }

                    return user;
                }
            }, callback);
        }
    }
}
