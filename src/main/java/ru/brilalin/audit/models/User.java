/*
 * Models the signed-in account as an ORMLite row in the users table and as a Parcelable for
 * passing between Android components. parseFromJson finds or creates the row by id and merges
 * profile, balance and social account data from server JSON. It replaces every passport field,
 * saves the user, then parses the listed missions with this user and hands their ids to
 * PersistentStorage.removeMissionBindings. Along the way it copies the price multiplier to
 * PrefsHelper and sends the user's ids and name to Firebase Analytics. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package ru.brilalin.audit.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lanvetor.socialnetworkmanager.SocialAccountData;
import org.parceler.ParcelPropertyConverter;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.helpers.PrefsHelper;
import ru.brilalin.audit.helpers.URLHelper;
import ru.brilalin.audit.helpers.parcel.MissionListParcelConverter;
import ru.brilalin.audit.models.mission.Mission;
import ru.gk.commoncomponents.helpers.StringHelper;

@DatabaseTable(tableName = "users")
public class User implements Parcelable {

    /**
     * Known values for documentType; parseFromJson stores pdr_docType as given and does not match
     * it against these.
     */
    public static final int DOCUMENT_TYPE_RUSSIAN_PASSPORT = 21;
    public static final int DOCUMENT_TYPE_FOREIGN_PASSPORT = 10;

    @DatabaseField(id = true)
    private String identifier;

    @DatabaseField
    private int agentId;

    @DatabaseField
    private boolean isAgent;

    @DatabaseField
    private String name;

    @DatabaseField
    private String avatar;

    @DatabaseField
    private String phoneNumber;

    @DatabaseField
    private String email;

    @DatabaseField
    private Date birthday;

    @DatabaseField
    private boolean agreementAccepted;

    /**
     * Boxed so that null can mean the server has never sent a value; parseFromJson sets these only
     * when the key is non-null.
     */
    @DatabaseField
    private Integer balance;

    @DatabaseField
    private Integer bonuses;

    @DatabaseField
    private Integer rating;

    @DatabaseField
    private String code;

    /**
     * Stays null until the server sends priceMultiplier; getMissionPriceMultiplier turns null into
     * 1.0.
     */
    @DatabaseField
    private Double missionPriceMultiplier;

    /**
     * Loaded eagerly with the user and ordered by the missions' startDate column. writeToParcel
     * does not write it, so a User rebuilt from a Parcel has null missions.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "startDate")
    @ParcelPropertyConverter(MissionListParcelConverter.class)
    private ForeignCollection<Mission> missions;

    /**
     * These are not database columns, so they exist only in memory and in the Parcel. A user
     * freshly loaded from storage has them null until parseFromJson or the setters fill them.
     */
    private SocialAccountData vkontakteAccount;
    private SocialAccountData facebookAccount;
    private SocialAccountData odnoklassnikiAccount;

    /**
     * Passport details. Unlike the fields above, parseFromJson sets each of these to null when its
     * key is absent, so the server's copy always replaces the stored one.
     */
    @DatabaseField
    private String userFirstName;

    @DatabaseField
    private String userLastName;

    @DatabaseField
    private String userMiddleName;

    @DatabaseField
    private Integer documentType;
    @DatabaseField
    private String documentNumber;
    @DatabaseField
    private Date documentIssueDate;
    @DatabaseField
    private String documentIssuedBy;

    @DatabaseField
    private String documentPlaceOfBirth;

    @DatabaseField
    private Integer documentCountryCode;

    @DatabaseField
    private Integer documentPostalCode;

    @DatabaseField
    private String documentCity;

    @DatabaseField
    private String documentAddress;

    /**
     * Kept as the server's int; isDocumentOfferAccepted treats only 1 as accepted.
     */
    @DatabaseField
    private Integer documentOfferAccepted;

    @DatabaseField
    private String documentDepartmentCode;

    @DatabaseField
    private Date documentExpireDate;

    /**
     * Recomputed by parseFromJson on every parse from two keys rather than read from one.
     */
    @DatabaseField
    private boolean authorizedWithReferentCode;

    /**
     * Stored as a single serialized column rather than as a separate table.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] additionalPhones;

    /**
     * No-arg constructor that ORMLite uses to build rows it loads; all fields start at Java
     * defaults.
     */
    public User() {
    }

    /**
     * Returns the user merged from jsonObject. persistentStorage is needed whenever the JSON has a
     * missions array, even with createOrUpdateInStorage false, because missions are always parsed
     * with storage on. The analytics calls at the end run on every parse.
     */
    @SuppressWarnings("unused")
    public static User parseFromJson(JSONObject jsonObject, boolean createOrUpdateInStorage, PersistentStorage persistentStorage) {
        // Falls back to _id when id is missing or empty, since optString returns an empty string
        // for a missing key.
        String identifier = jsonObject.optString("id");
        if (identifier.length() == 0) {
            identifier = jsonObject.optString("_id");
        }

        User user = null;
        if (createOrUpdateInStorage) user = persistentStorage.getUser(identifier);

        if (user == null) {
            user = new User();
            user.identifier = identifier;
        }

        // Scalar profile fields keep their stored values when their keys are absent or null.
        if (!jsonObject.isNull("usersId")) user.agentId = jsonObject.optInt("usersId");
        if (!jsonObject.isNull("isAgent")) user.isAgent = jsonObject.optBoolean("isAgent");
        if (!jsonObject.isNull("name")) user.name = jsonObject.optString("name");

        // The avatar arrives as an object and only its path string is kept; getAvatarUrl later
        // turns that path into a full URL.
        if (!jsonObject.isNull("avatar")) {
            JSONObject avatarJsonObject = jsonObject.optJSONObject("avatar");
            if (avatarJsonObject != null) {
                user.avatar = avatarJsonObject.optString("path");
            }
        }

        if (!jsonObject.isNull("phone")) user.phoneNumber = jsonObject.optString("phone");
        if (!jsonObject.isNull("email")) user.email = jsonObject.optString("email");
        // The birthday arrives as epoch milliseconds.
        if (!jsonObject.isNull("birthday")) user.birthday = new Date(jsonObject.optLong("birthday"));

        if (!jsonObject.isNull("agreementAccepted"))
            user.agreementAccepted = jsonObject.optBoolean("agreementAccepted");

        // Server keys differ from field names: deposit feeds balance and bonus feeds bonuses.
        // optInt truncates a fraction, so 12.7 becomes 12.
        if (!jsonObject.isNull("deposit")) user.balance = jsonObject.optInt("deposit");
        if (!jsonObject.isNull("bonus")) user.bonuses = jsonObject.optInt("bonus");
        if (!jsonObject.isNull("rating")) user.rating = jsonObject.optInt("rating");
        if (!jsonObject.isNull("code")) user.code = jsonObject.optString("code");

        // Also copied to PrefsHelper so the multiplier can be read without loading the user. The
        // getter returns the value just set.
        if (!jsonObject.isNull("priceMultiplier")) {
            user.missionPriceMultiplier = jsonObject.optDouble("priceMultiplier");

            PrefsHelper.INSTANCE.setPriceMultiplier(user.getMissionPriceMultiplier());
        }

        // Each provider object gets a socialProvider tag added before
        // SocialAccountData.parseFromJson reads it, and the tag is written into the caller's JSON.
        // A put failure is only logged and leaves that account unchanged. A provider absent from
        // the JSON keeps its previous in-memory value.
        JSONObject socialNetworks = jsonObject.optJSONObject("socialNetworks");

        if (socialNetworks != null) {
            if (!socialNetworks.isNull("vkontakte")) {
                JSONObject vkJsonObject = socialNetworks.optJSONObject("vkontakte");
                if (vkJsonObject != null) {
                    try {
                        vkJsonObject.put("socialProvider", "vkontakte");
                        user.vkontakteAccount = SocialAccountData.parseFromJson(vkJsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (!socialNetworks.isNull("facebook")) {
                JSONObject fbJsonObject = socialNetworks.optJSONObject("facebook");
                if (fbJsonObject != null) {
                    try {
                        fbJsonObject.put("socialProvider", "facebook");
                        user.facebookAccount = SocialAccountData.parseFromJson(fbJsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (!socialNetworks.isNull("odnoklassniki")) {
                JSONObject odnoklassnikiJsonObject = socialNetworks.optJSONObject("odnoklassniki");
                if (odnoklassnikiJsonObject != null) {
                    try {
                        odnoklassnikiJsonObject.put("socialProvider", "odnoklassniki");
                        user.odnoklassnikiAccount = SocialAccountData.parseFromJson(odnoklassnikiJsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Replaced, not merged: an absent key clears the stored value, so a server that stops
        // sending a field erases it locally.
        if (!jsonObject.isNull("pdr_firstName")) {
            user.userFirstName = jsonObject.optString("pdr_firstName");
        } else user.userFirstName = null;

        if (!jsonObject.isNull("pdr_lastName")) {
            user.userLastName = jsonObject.optString("pdr_lastName");
        } else user.userLastName = null;

        if (!jsonObject.isNull("pdr_middleName")) {
            user.userMiddleName = jsonObject.optString("pdr_middleName");
        } else user.userMiddleName = null;

        if (!jsonObject.isNull("pdr_docType")) {
            user.documentType = jsonObject.optInt("pdr_docType");
        } else user.documentType = null;

        if (!jsonObject.isNull("pdr_docNumber")) {
            user.documentNumber = jsonObject.optString("pdr_docNumber");
        } else user.documentNumber = null;

        // Built only when all three parts are present. The JSON month is 1-based, so
        // pdr_docIssueMonth 3 becomes Calendar month 2, which is March. clear() zeroes seconds and
        // milliseconds, so the result is exactly local midnight.
        if (!jsonObject.isNull("pdr_docIssueYear") && !jsonObject.isNull("pdr_docIssueMonth") && !jsonObject.isNull("pdr_docIssueDay")) {
            int year = jsonObject.optInt("pdr_docIssueYear");
            int month = jsonObject.optInt("pdr_docIssueMonth");
            int day = jsonObject.optInt("pdr_docIssueDay");

            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month - 1, day, 0, 0);

            user.documentIssueDate = calendar.getTime();
        } else user.documentIssueDate = null;

        if (!jsonObject.isNull("pof_offerAccepted")) {
            user.documentOfferAccepted = jsonObject.optInt("pof_offerAccepted");
        } else user.documentOfferAccepted = null;

        if (!jsonObject.isNull("pdr_country")) {
            user.documentCountryCode = jsonObject.optInt("pdr_country");
        } else user.documentCountryCode = null;

        if (!jsonObject.isNull("pdr_postcode")) {
            user.documentPostalCode = jsonObject.optInt("pdr_postcode");
        } else user.documentPostalCode = null;

        if (!jsonObject.isNull("pdr_city")) {
            user.documentCity = jsonObject.optString("pdr_city");
        } else user.documentCity = null;

        if (!jsonObject.isNull("pdr_address")) {
            user.documentAddress = jsonObject.optString("pdr_address");
        } else user.documentAddress = null;

        if (!jsonObject.isNull("pdr_birthPlace")) {
            user.documentPlaceOfBirth = jsonObject.optString("pdr_birthPlace");
        } else user.documentPlaceOfBirth = null;

        if (!jsonObject.isNull("pdr_docIssuedBy")) {
            user.documentIssuedBy = jsonObject.optString("pdr_docIssuedBy");
        } else {
            user.documentIssuedBy = null;
        }

        if (!jsonObject.isNull("documentDepartmentCode")) {
            user.documentDepartmentCode = jsonObject.optString("documentDepartmentCode");
        } else {
            user.documentDepartmentCode = null;
        }

        // Unlike the issue date, the expiry date arrives as epoch milliseconds.
        if (!jsonObject.isNull("documentExpireDate")) {
            user.documentExpireDate = new Date(jsonObject.optLong("documentExpireDate", 0));
        } else {
            user.documentExpireDate = null;
        }

        // True when either referent or distributorsId holds a non-null value; otherwise false,
        // even on a stored user that had it true.
        user.authorizedWithReferentCode = !jsonObject.isNull("referent") || !jsonObject.isNull("distributorsId");
        
        // Replaced only when the key holds an array; an absent key keeps the previous phones.
        // optString turns non-string entries into their string form, so 123 becomes "123".
        if(!jsonObject.isNull("additionalPhones")) {
            JSONArray additionalPhonesJsonArray = jsonObject.optJSONArray("additionalPhones");
            if (additionalPhonesJsonArray != null) {
                user.additionalPhones = new String[additionalPhonesJsonArray.length()];
                for (int i = 0; i < additionalPhonesJsonArray.length(); i++) {
                    user.additionalPhones[i] = additionalPhonesJsonArray.optString(i);
                }
            }
        }
        
        // Saved before the mission loop below, which passes this user to each mission it parses.
        if (createOrUpdateInStorage) persistentStorage.createOrUpdateUser(user);

        if (!jsonObject.isNull("missions")) {
            JSONArray missionsJsonArray = jsonObject.optJSONArray("missions");
            if (missionsJsonArray != null) {
                try {
                    // Gives the user a collection that can hold the missions. Each mission is then
                    // parsed with storage on and its id collected, and removeMissionBindings
                    // receives the user id and all the collected ids. An SQLException ends the
                    // loop and is only logged, and it also skips the removeMissionBindings call.
                    persistentStorage.getDatabaseHelper().getUserDao().assignEmptyForeignCollection(user, "missions");

                    List<String> missionsIdentifiers = new ArrayList<>();

                    for (int i = 0; i < missionsJsonArray.length(); i++) {
                        JSONObject missionJsonObject = missionsJsonArray.optJSONObject(i);
                        missionsIdentifiers.add(Mission.parseFromJson(missionJsonObject, true, persistentStorage, user).getIdentifier());
                    }

                    persistentStorage.removeMissionBindings(user.getIdentifier(), missionsIdentifiers);

                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Reloads the collection from the database so it reflects the missions just saved,
                // in startDate order.
                try {
                    if (user.missions != null)
                        user.missions.refreshCollection();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }
        }

        // Reads the analytics instance from the application singleton on every parse, whether or
        // not storage is used. agentId is sent as text, so 42 becomes "42".
        FirebaseAnalytics firebaseAnalytics = AuditApplication.Companion.getInstance().getFirebaseAnalytics();
        firebaseAnalytics.setUserId(user.getIdentifier());
        firebaseAnalytics.setUserProperty("ID", user.getIdentifier());
        firebaseAnalytics.setUserProperty("AGENT_ID", String.valueOf(user.getAgentId()));
        firebaseAnalytics.setUserProperty("FIO", user.getName());

        return user;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getAgentId() {
        return agentId;
    }

    public boolean isAgent() {
        return isAgent;
    }

    public String getName() {
        return name;
    }


    /**
     * Returns null for a null, empty or whitespace-only path; otherwise URLHelper builds the URL
     * from the stored path.
     */
    @Nullable
    public String getAvatarUrl() {
        if (StringHelper.isEmptyOrWhitespaced(avatar)) return null;
        return URLHelper.getUserAvatarUrl(avatar);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public Date getBirthday() {
        return birthday;
    }

    public boolean isAgreementAccepted() {
        return agreementAccepted;
    }

    public Integer getBalance() {
        return balance;
    }

    public void setBalance(Integer balance) {
        this.balance = balance;
    }

    public Integer getBonuses() {
        return bonuses;
    }

    public String getCode() {
        return code;
    }

    public Integer getRating() {
        return rating;
    }

    /**
     * Never null: a user whose server never sent priceMultiplier, such as a fresh User, gets 1.0.
     */
    @NonNull
    @SuppressWarnings("ConstantConditions")
    public Double getMissionPriceMultiplier() {
        return (missionPriceMultiplier != null ? missionPriceMultiplier : 1.0);
    }

    public SocialAccountData getVkontakteAccount() {
        return vkontakteAccount;
    }

    public SocialAccountData getFacebookAccount() {
        return facebookAccount;
    }

    public SocialAccountData getOdnoklassnikiAccount() {
        return odnoklassnikiAccount;
    }

    public void setVkontakteAccount(SocialAccountData vkontakteAccount) {
        this.vkontakteAccount = vkontakteAccount;
    }

    public void setFacebookAccount(SocialAccountData facebookAccount) {
        this.facebookAccount = facebookAccount;
    }

    public void setOdnoklassnikiAccount(SocialAccountData odnoklassnikiAccount) {
        this.odnoklassnikiAccount = odnoklassnikiAccount;
    }

    public ForeignCollection<Mission> getMissions() {
        return missions;
    }

    /**
     * Falls back to the formatted agent label when name is null or empty; a name of only spaces is
     * still returned as it is.
     */
    public String getUsername() {
        if (name != null && name.length() > 0) return name;
        return getAgentName();
    }

    /**
     * Formats agentId with the user_agent_format string resource, so the text follows the app's
     * localized resources.
     */
    public String getAgentName() {
        return String.format(AuditApplication.Companion.getInstance().getResources().getString(R.string.user_agent_format), agentId);
    }

    /**
     * Only the three name parts count here, so a user with full passport details but no middle
     * name is still reported as empty.
     */
    public boolean isUserInfoEmpty() {
        return !isUserFullNameFilled();
    }

    /**
     * Requires both names, birthday, phone, the listed document fields and the accepted agreement.
     * Middle name, email, offer flag, department code and expiry date are not checked.
     * documentNumber only needs to be non-null, so an empty string passes.
     */
    public boolean isUserInfoFilled() {
        return (!StringHelper.isEmptyOrWhitespaced(userFirstName) &&
                !StringHelper.isEmptyOrWhitespaced(userLastName) &&
                birthday != null &&
                !StringHelper.isEmptyOrWhitespaced(phoneNumber) &&
                documentType != null &&
                documentNumber != null &&
                !StringHelper.isEmptyOrWhitespaced(documentIssuedBy) &&
                !StringHelper.isEmptyOrWhitespaced(documentPlaceOfBirth) &&
                documentIssueDate != null &&
                documentCountryCode != null &&
                documentPostalCode != null &&
                !StringHelper.isEmptyOrWhitespaced(documentCity) &&
                !StringHelper.isEmptyOrWhitespaced(documentAddress) &&
                agreementAccepted);
    }

    public boolean isUserFullNameFilled() {
        return (!StringHelper.isEmptyOrWhitespaced(userFirstName) &&
                !StringHelper.isEmptyOrWhitespaced(userLastName) &&
                !StringHelper.isEmptyOrWhitespaced(userMiddleName));
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public String getUserLastName() {
        return userLastName;
    }

    public String getUserMiddleName() {
        return userMiddleName;
    }

    public Integer getDocumentType() {
        return documentType;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public Date getDocumentIssueDate() {
        return documentIssueDate;
    }

    public String getDocumentIssuedBy() {
        return documentIssuedBy;
    }

    public String getDocumentPlaceOfBirth() {
        return documentPlaceOfBirth;
    }

    public Integer getDocumentCountryCode() {
        return documentCountryCode;
    }

    public Integer getDocumentPostalCode() {
        return documentPostalCode;
    }

    public String getDocumentCity() {
        return documentCity;
    }

    public String getDocumentAddress() {
        return documentAddress;
    }

    /**
     * Both null and any value other than 1 read as not accepted, so 0 or 2 give false.
     */
    public boolean isDocumentOfferAccepted() {
        return documentOfferAccepted != null && documentOfferAccepted == 1;
    }

    public String getDocumentDepartmentCode() {
        return documentDepartmentCode;
    }

    public Date getDocumentExpireDate() {
        return documentExpireDate;
    }

    public boolean isAuthorizedWithReferentCode() {
        return authorizedWithReferentCode;
    }

    public String[] getAdditionalPhones() {
        return additionalPhones;
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side without
     * the other shifts every later read. Dates use -1 as the null marker, and a date of exactly -1
     * ms comes back as null.
     */
    protected User(Parcel in) {
        this.identifier = in.readString();
        this.agentId = in.readInt();
        this.isAgent = in.readByte() != 0;
        this.name = in.readString();
        this.avatar = in.readString();
        this.phoneNumber = in.readString();
        this.email = in.readString();
        long tmpBirthday = in.readLong();
        this.birthday = tmpBirthday == -1 ? null : new Date(tmpBirthday);
        this.agreementAccepted = in.readByte() != 0;
        this.balance = (Integer) in.readValue(Integer.class.getClassLoader());
        this.bonuses = (Integer) in.readValue(Integer.class.getClassLoader());
        this.rating = (Integer) in.readValue(Integer.class.getClassLoader());
        this.code = in.readString();
        this.missionPriceMultiplier = (Double) in.readValue(Double.class.getClassLoader());
        this.vkontakteAccount = in.readParcelable(SocialAccountData.class.getClassLoader());
        this.facebookAccount = in.readParcelable(SocialAccountData.class.getClassLoader());
        this.odnoklassnikiAccount = in.readParcelable(SocialAccountData.class.getClassLoader());
        this.userFirstName = in.readString();
        this.userLastName = in.readString();
        this.userMiddleName = in.readString();
        this.documentType = (Integer) in.readValue(Integer.class.getClassLoader());
        this.documentNumber = in.readString();
        long tmpDocumentIssueDate = in.readLong();
        this.documentIssueDate = tmpDocumentIssueDate == -1 ? null : new Date(tmpDocumentIssueDate);
        this.documentIssuedBy = in.readString();
        this.documentPlaceOfBirth = in.readString();
        this.documentCountryCode = (Integer) in.readValue(Integer.class.getClassLoader());
        this.documentPostalCode = (Integer) in.readValue(Integer.class.getClassLoader());
        this.documentCity = in.readString();
        this.documentAddress = in.readString();
        this.documentOfferAccepted = (Integer) in.readValue(Integer.class.getClassLoader());
        this.documentDepartmentCode = in.readString();
        long tmpDocumentExpireDate = in.readLong();
        this.documentExpireDate = tmpDocumentExpireDate == -1 ? null : new Date(tmpDocumentExpireDate);
        this.authorizedWithReferentCode = in.readByte() != 0;
        this.additionalPhones = in.createStringArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Boxed numbers go through writeValue so that null survives the round trip. Every field except
     * missions is written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeInt(this.agentId);
        dest.writeByte(this.isAgent ? (byte) 1 : (byte) 0);
        dest.writeString(this.name);
        dest.writeString(this.avatar);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.email);
        dest.writeLong(this.birthday != null ? this.birthday.getTime() : -1);
        dest.writeByte(this.agreementAccepted ? (byte) 1 : (byte) 0);
        dest.writeValue(this.balance);
        dest.writeValue(this.bonuses);
        dest.writeValue(this.rating);
        dest.writeString(this.code);
        dest.writeValue(this.missionPriceMultiplier);
        dest.writeParcelable(this.vkontakteAccount, flags);
        dest.writeParcelable(this.facebookAccount, flags);
        dest.writeParcelable(this.odnoklassnikiAccount, flags);
        dest.writeString(this.userFirstName);
        dest.writeString(this.userLastName);
        dest.writeString(this.userMiddleName);
        dest.writeValue(this.documentType);
        dest.writeString(this.documentNumber);
        dest.writeLong(this.documentIssueDate != null ? this.documentIssueDate.getTime() : -1);
        dest.writeString(this.documentIssuedBy);
        dest.writeString(this.documentPlaceOfBirth);
        dest.writeValue(this.documentCountryCode);
        dest.writeValue(this.documentPostalCode);
        dest.writeString(this.documentCity);
        dest.writeString(this.documentAddress);
        dest.writeValue(this.documentOfferAccepted);
        dest.writeString(this.documentDepartmentCode);
        dest.writeLong(this.documentExpireDate != null ? this.documentExpireDate.getTime() : -1);
        dest.writeByte(this.authorizedWithReferentCode ? (byte) 1 : (byte) 0);
        dest.writeStringArray(this.additionalPhones);
    }
    
    /**
     * The Parcelable contract requires it; the platform calls createFromParcel to rebuild a User
     * from a Parcel and newArray to size arrays of them.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
