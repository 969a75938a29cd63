/*
 * Holds one social login result (provider name, user id, access token, display name and email) and
 * moves it between JSON and an Android Parcel. parseFromJson and getJsonValue use the same keys,
 * with the token stored under "token", so JSON written by one can be read back by the other. The
 * Parcel constructor and writeToParcel must keep the same field order.
 */
package org.lanvetor.socialnetworkmanager;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.gk.commoncomponents.networking.JSONSerializable;

public class SocialAccountData implements JSONSerializable, Parcelable {
    protected String socialProvider;
    protected String socialUserId;
    /**
     * Kept as Object so it can hold whatever JSON or Parcel value arrived; SocialNetworkManager
     * fills it with a token string.
     */
    protected Object socialAccessToken;
    protected String username;
    protected String email;

    /**
     * Reads fields in the order writeToParcel writes them: provider, user id, username, email,
     * then the token through readValue. Changing one side without the other shifts every field.
     */
    protected SocialAccountData(Parcel in) {
        socialProvider = in.readString();
        socialUserId = in.readString();
        username = in.readString();
        email = in.readString();
        socialAccessToken = in.readValue(Object.class.getClassLoader());
    }

    /**
     * A key that is absent or JSON null leaves its field null rather than an empty string; for
     * example {"socialProvider":"vkontakte","token":"abc"} gives a provider and token, with user
     * id, username and email null.
     */
    public static SocialAccountData parseFromJson(JSONObject jsonObject) {
        SocialAccountData socialAccountData = new SocialAccountData();

        if (!jsonObject.isNull("socialProvider"))
            socialAccountData.socialProvider = jsonObject.optString("socialProvider");
        if (!jsonObject.isNull("socialUserId"))
            socialAccountData.socialUserId = jsonObject.optString("socialUserId");
        if (!jsonObject.isNull("token"))
            socialAccountData.socialAccessToken = jsonObject.opt("token");
        if (!jsonObject.isNull("username"))
            socialAccountData.username = jsonObject.optString("username");
        if (!jsonObject.isNull("email"))
            socialAccountData.email = jsonObject.optString("email");

        return socialAccountData;
    }

    /**
     * Used by parseFromJson, which then sets the fields one by one.
     */
    private SocialAccountData() {
    }

    public SocialAccountData(String socialProvider, String socialUserId, Object socialAccessToken, String username, String email) {
        this.socialProvider = socialProvider;
        this.socialUserId = socialUserId;
        this.socialAccessToken = socialAccessToken;
        this.username = username;
        this.email = email;
    }

    public static final Creator<SocialAccountData> CREATOR = new Creator<SocialAccountData>() {
        @Override
        public SocialAccountData createFromParcel(Parcel in) {
            return new SocialAccountData(in);
        }

        @Override
        public SocialAccountData[] newArray(int size) {
            return new SocialAccountData[size];
        }
    };

    public String getSocialProvider() {
        return socialProvider;
    }

    public String getSocialUserId() {
        return socialUserId;
    }

    public Object getSocialAccessToken() {
        return socialAccessToken;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public Object getJsonValue() {
        JSONObject jsonObject = new JSONObject();

        try {
            // Provider, user id and token are always put; org.json drops a key whose value is
            // null, so a null field leaves its key out, matching how parseFromJson reads missing
            // keys.
            jsonObject.put("socialProvider", socialProvider);
            jsonObject.put("socialUserId", socialUserId);
            jsonObject.put("token", socialAccessToken);
            if (username != null)
                jsonObject.put("username", username);
            if (email != null)
                jsonObject.put("email", email);
        } catch (JSONException e) {
            // The exception is only printed, and the object built so far is returned.
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(socialProvider);
        dest.writeString(socialUserId);
        dest.writeString(username);
        dest.writeString(email);
        dest.writeValue(socialAccessToken);
    }
}
