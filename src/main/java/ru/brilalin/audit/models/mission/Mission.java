/*
 * Holds one audit mission as an ORMLite row in the missions table and derives its state and
 * display text. parseFromJson merges a server JSON object into a stored or new instance, saves it
 * through PersistentStorage and rebuilds its child blocks and comments as eager foreign
 * collections. The reward, completion and answer-serialization methods walk those blocks through
 * iterateOverMissionBlock, which closes the ORMLite iterator it opens. The class is both a
 * Parceler type, handled by Mission$$Parcelable, and a hand-written Parcelable whose own format
 * leaves out the two collections. equals and hashCode depend on identifier alone.
 */
package ru.brilalin.audit.models.mission;

import android.content.Context;
import android.location.Location;
import android.os.Parcelable;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;
import org.parceler.ParcelPropertyConverter;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.Configuration;
import ru.brilalin.audit.datamanager.networking.NetworkDataProvider;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.geolocation.LocationManager;
import ru.brilalin.audit.helpers.FileHelper;
import ru.brilalin.audit.helpers.parcel.ConversationMessageListParcelConverter;
import ru.brilalin.audit.helpers.parcel.MissingBlockListParcelConverter;
import ru.brilalin.audit.models.ConversationMessage;
import ru.brilalin.audit.models.User;
import ru.brilalin.audit.models.interfaces.Action;
import ru.brilalin.audit.models.interfaces.StopCondition;
import ru.gk.commoncomponents.helpers.DateHelper;
import ru.gk.commoncomponents.helpers.GeolocationHelper;
import ru.gk.commoncomponents.helpers.StringHelper;
import ru.gk.commoncomponents.networking.JSONSerializable;

/**
 * Mission$$Parcelable reads and writes these private fields by their names, so renaming a field
 * must be matched there. The writeToParcel and CREATOR at the end form a separate format of their
 * own.
 */
@Parcel
@DatabaseTable(tableName = "missions")
public class Mission implements JSONSerializable, Parcelable {

    /**
     * Status codes are stored as plain ints. getReward treats the range from
     * STATUS_PARTIALLY_REJECTED to STATUS_PAID, 5 to 10, as settled, and parseFromJson flags
     * STATUS_EXPIRED missions as expired.
     */
    public static final int STATUS_NEW = 0; //доступно для отклика
    /**
     * Distribution rule codes. Within this class only the no-point value 2 changes behavior, by
     * hiding the base point timezone.
     */
    public static final int DISTRIBUTION_RULE_MOBILE_RETAIL = 1;
    private static final int DISTRIBUTION_RULE_MOBILE_NO_POINT = 2;
    private static final int DISTRIBUTION_RULE_MOBILE_AGENT = 0;
    public static final int STATUS_FIXED = 1; //зафиксировано за пользователем
    public static final int STATUS_ON_EXECUTE = 2; //принято к исполнению
    public static final int STATUS_RESPONDED = 3;
    public static final int STATUS_IN_REVIEW = 4; //оправлено на проверку
    public static final int STATUS_PARTIALLY_REJECTED = 5; //отклонено
    public static final int STATUS_FINALLY_REJECTED = 6; //отклонено
    public static final int STATUS_CONFIRMED = 7; //отчет принят
    public static final int STATUS_PARTIALLY_CHECKED = 8;
    public static final int STATUS_VERIFIED = 9;
    public static final int STATUS_PAID = 10; //уплачено
    public static final int STATUS_REJECTED_BY_AGENT = 11;
    public static final int STATUS_EXPIRED = 12;

    /**
     * The primary key, taken from the JSON "id". equals and hashCode use it, so it must be
     * non-null before a Mission is compared or hashed.
     */
    @DatabaseField(id = true)
    private String identifier;
    /**
     * A numeric id read from the JSON "identifier" key, separate from the primary key.
     */
    @DatabaseField
    private Long customIdentifier;
    @DatabaseField
    private String title;
    @DatabaseField
    private String description;

    //Начало выполнения задания
    @DatabaseField
    private Date startDate;
    //Конец выполнения задания
    @DatabaseField
    private Date expireDate;
    //Дата начала задания
    @DatabaseField
    private Date dateStart;
    //Время на выполнение задания
    @DatabaseField
    private Date timeAvailable;
    //Время авто-просрочки
    @DatabaseField
    private Date autoOverdue;
    /**
     * Filled from the "execution" key as epoch milliseconds. Within this class it is only parsed
     * and parceled.
     */
    @DatabaseField
    private Date executionDate;

    /**
     * The base reward from the JSON "price". getReward scales it by the rating multiplier when
     * isOnRating is set.
     */
    @DatabaseField
    private int totalReward;
    @DatabaseField
    private int bonusesReward;

    @DatabaseField
    private String address;
    @DatabaseField
    private String customerPointName;
    /**
     * The coordinates 0, 0 are treated as having no location in getLocation.
     */
    @DatabaseField
    private double longitude;
    @DatabaseField
    private double latitude;

    /**
     * Holds one of the STATUS_ codes.
     */
    @DatabaseField
    private int status;
    /**
     * Loaded eagerly and ordered by the "index" column. It is null on an instance made by new
     * Mission() until storage assigns a collection, which is why most block helpers check for
     * null.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "index")
    @ParcelPropertyConverter(MissingBlockListParcelConverter.class)
    private ForeignCollection<MissionBlock> missionBlocks;

    /**
     * Comments are loaded eagerly in "index" order. parseFromJson deletes and rebuilds them rather
     * than pruning them.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "index")
    @ParcelPropertyConverter(ConversationMessageListParcelConverter.class)
    private ForeignCollection<ConversationMessage> conversationMessages;

    /**
     * parseFromJson resets this to null whenever "timeReply" is missing or null.
     */
    @DatabaseField
    private Date replyTimer;

    /**
     * Foreign key to users. The column definition makes the database delete this row when its user
     * row is deleted.
     */
    @DatabaseField(columnDefinition = "integer references users(identifier) on delete cascade", foreign = true)
    private User user;

    /**
     * Run and finish coordinates and timestamps are boxed so that null means not recorded. Only
     * the setters below fill them, and parsing never touches them.
     */
    @DatabaseField
    private Double runLatitude;
    @DatabaseField
    private Double runLongitude;
    @DatabaseField
    private Long runGpsTimestamp;
    @DatabaseField
    private Long runTimestamp;

    @DatabaseField
    private Double finishLatitude;
    @DatabaseField
    private Double finishLongitude;
    @DatabaseField
    private Long finishGpsTimestamp;
    @DatabaseField
    private Long finishTimestamp;
    /**
     * parseFromJson sets this on STATUS_EXPIRED but never clears it there; setExpired is the only
     * other writer.
     */
    @DatabaseField
    private boolean isExpired;

    /**
     * An offset supplied by the server. When it is present, dates are formatted in it and overdue
     * checks skip the device's offset.
     */
    @DatabaseField
    private Integer basepointTimezone;

    @DatabaseField
    private String imageUrl;

    /**
     * Defaults to true while parsing unless the payload holds an explicit false.
     */
    @DatabaseField
    private boolean shouldCheckExecutionTime;

    /**
     * Holds one of the DISTRIBUTION_RULE_ codes, or 0 when the payload gives a value that is not
     * an int.
     */
    @DatabaseField
    private int distributionRule;

    @DatabaseField
    private boolean isOnRating;

    @DatabaseField
    private int receivedReward;

    /**
     * Enabled only by an explicit true in the payload. checkDistance holds the limit the server
     * sends alongside it.
     */
    @DatabaseField
    private boolean shouldCheckDistance;
    @DatabaseField
    private int checkDistance;

    @DatabaseField
    private String missionsTemplatesId;

    /**
     * This overload passes no user, so the stored or new mission keeps the user it already had.
     */
    public static Mission parseFromJson(JSONObject jsonObject, boolean needPersist, PersistentStorage storage) {
        return parseFromJson(jsonObject, needPersist, storage, null);
    }

    /**
     * Merges one server mission into the stored mission with the same "id" when needPersist is
     * set, or into a fresh one otherwise. Scalar keys that are missing or JSON null leave the
     * current value alone, except timeReply and the three flags, which are set every time. The
     * mission is saved before its children are parsed and again at the end.
     */
    public static Mission parseFromJson(JSONObject jsonObject, boolean needPersist, PersistentStorage storage, User user) {
        String taskId = jsonObject.optString("id");
        Mission mission = null;
        if (needPersist) {
            // Reusing the stored row keeps the values of any keys the payload leaves out.
            mission = storage.getMission(taskId);
        }
        if (mission == null) {
            mission = new Mission();
            mission.identifier = taskId;
        }
        if (!jsonObject.isNull("identifier"))
            mission.customIdentifier = jsonObject.optLong("identifier");
        if (!jsonObject.isNull("name"))
            mission.title = jsonObject.optString("name");
        if (!jsonObject.isNull("description"))
            mission.description = jsonObject.optString("description");
        // Dates arrive as epoch milliseconds.
        if (!jsonObject.isNull("start"))
            mission.startDate = new Date(jsonObject.optLong("start"));
        if (!jsonObject.isNull("expire"))
            mission.expireDate = new Date(jsonObject.optLong("expire"));
        if (!jsonObject.isNull("execution"))
            mission.executionDate = new Date(jsonObject.optLong("execution"));
        if (!jsonObject.isNull("dateStart"))
            mission.dateStart = new Date(jsonObject.optLong("dateStart"));
        // timeAvailable is a duration kept in a Date. isMissionOverdueNow adds its raw getTime to
        // startDate.
        if (!jsonObject.isNull("timeAvailable")) {
            long timeAvailable = jsonObject.optLong("timeAvailable");
            mission.timeAvailable = new Date(timeAvailable);
        }
        if (!jsonObject.isNull("autoOverdue"))
            mission.autoOverdue = new Date(jsonObject.optLong("autoOverdue"));
        if (!jsonObject.isNull("price"))
            mission.totalReward = jsonObject.optInt("price");
        if (!jsonObject.isNull("bonus"))
            mission.bonusesReward = jsonObject.optInt("bonus");
        if (!jsonObject.isNull("address"))
            mission.address = jsonObject.optString("address");
        if (!jsonObject.isNull("customerpointsName"))
            mission.customerPointName = jsonObject.optString("customerpointsName");
        if (!jsonObject.isNull("latitude"))
            mission.latitude = jsonObject.optDouble("latitude", 0.);
        if (!jsonObject.isNull("longitude"))
            mission.longitude = jsonObject.optDouble("longitude", 0.);
        if (!jsonObject.isNull("status")) {
            int newStatus = jsonObject.optInt("status");
            // A mission held at STATUS_FIXED keeps it when the server reports STATUS_ON_EXECUTE,
            // and every other pair is applied. For example, stored 1 with incoming 2 stays 1,
            // while stored 0 with incoming 2 becomes 2.
            if (mission.status != STATUS_FIXED || newStatus != STATUS_ON_EXECUTE)
                mission.status = newStatus;
            // Tested after the guard, so only a status that was actually applied can set the
            // expired flag. The flag is never cleared here.
            if (mission.status == STATUS_EXPIRED) {
                mission.isExpired = true;
            }
        }
        if (!jsonObject.isNull("missionsTemplatesId"))
            mission.missionsTemplatesId = jsonObject.optString("missionsTemplatesId");
        if (user != null)
            mission.user = user;
        // Saved before the children, so the blocks and comments given this mission as parent refer
        // to a stored row.
        if (needPersist)
            storage.createOrUpdateMission(mission);

        if (!jsonObject.isNull("blocks")) {
            JSONArray missionBlocks = jsonObject.optJSONArray("blocks");
            if (missionBlocks != null) {
                try {
                    // Gives the mission a fresh, empty ORMLite collection bound to it, so
                    // missionBlocks is no longer null when persisting.
                    if (needPersist)
                        storage.getDatabaseHelper().getMissionDao().assignEmptyForeignCollection(mission,
                                "missionBlocks");
                    // Collects the id of every block in the payload so stored blocks that are
                    // absent can be pruned.
                    List<String> array = new ArrayList<>();
                    for (int i = 0; i < missionBlocks.length(); i++) {
                        MissionBlock block = MissionBlock.parseFromJson(missionBlocks.optJSONObject(i), needPersist, storage,
                                mission);
                        array.add(block.getIdentifier());
                    }
                    // Deletes this mission's stored blocks whose ids are missing from the payload.
                    // For example, stored A, B, C with payload A, C deletes B.
                    if (needPersist)
                        storage.deleteMissionBlocksExcept(mission.getIdentifier(), array);
                } catch (SQLException e) {
                    // SQL errors are only printed, and parsing continues with whatever blocks were
                    // already saved.
                    e.printStackTrace();
                }
                try {
                    if (mission.missionBlocks != null) {
                        // Reloads the collection from the database so it reflects the blocks just
                        // saved and pruned.
                        mission.missionBlocks.refreshCollection();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!jsonObject.isNull("comments")) {
            JSONArray comments = jsonObject.optJSONArray("comments");
            if (comments != null) {
                // Existing comments are deleted first, so the payload replaces them as a whole
                // rather than being merged by id.
                if (mission.conversationMessages != null && needPersist)
                    storage.deleteConversationMessages(mission.conversationMessages);
                try {
                    if (needPersist)
                        storage.getDatabaseHelper().getMissionDao().assignEmptyForeignCollection(mission,
                                "conversationMessages");
                    for (int i = 0; i < comments.length(); i++) {
                        ConversationMessage.parseFromJson(comments.optJSONObject(i), needPersist, storage, mission);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                try {
                    if (mission.conversationMessages != null) {
                        mission.conversationMessages.refreshCollection();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        // Unlike most keys, a missing or null "timeReply" clears the timer instead of keeping it.
        if (!jsonObject.isNull("timeReply"))
            mission.replyTimer = new Date(jsonObject.optLong("timeReply"));
        else
            mission.replyTimer = null;

        if (!jsonObject.isNull("basepointTimezone"))
            mission.basepointTimezone = jsonObject.optInt("basepointTimezone");
        // The stored image path is relative, and getImageUrl prefixes it. The execution-time flag
        // that follows is true when the key is missing, null or anything except an explicit false.
        if (!jsonObject.isNull("imageUrl"))
            mission.imageUrl = jsonObject.optString("imageUrl", null);
        //noinspection SimplifiableIfStatement
        if (jsonObject.isNull("isShouldCheckExecutionTime") || jsonObject.optBoolean("isShouldCheckExecutionTime", true))
            mission.shouldCheckExecutionTime = true;
        else
            mission.shouldCheckExecutionTime = false;
        // Falls back to 0 when the value is present but not an int.
        if (!jsonObject.isNull("distributionRule"))
            mission.distributionRule = jsonObject.optInt("distributionRule", 0);

        //noinspection SimplifiableIfStatement
        if (jsonObject.isNull("isOnRating") || jsonObject.optBoolean("isOnRating", true))
            mission.isOnRating = true;
        else
            mission.isOnRating = false;

        // getReward returns receivedReward for settled statuses. The isOnRating flag just above
        // follows the same default-true rule as the execution-time flag.
        if (!jsonObject.isNull("receivedReward")) {
            mission.receivedReward = jsonObject.optInt("receivedReward");
        }

        // This default is the reverse of the flags above: only an explicit true turns the distance
        // check on, and a missing or null value turns it off.
        if (!jsonObject.isNull("shouldCheckDistance") && jsonObject.optBoolean("shouldCheckDistance", false))
            mission.shouldCheckDistance = true;
        else
            mission.shouldCheckDistance = false;

        if (!jsonObject.isNull("checkDistance")) {
            mission.checkDistance = jsonObject.optInt("checkDistance");
        }
        // The second save stores the fields set after the children, such as replyTimer, the flags
        // and checkDistance.
        if (needPersist)
            storage.createOrUpdateMission(mission);
        // Without needPersist nothing is written to storage, and the children are parsed against
        // the in-memory mission only.
        return mission;
    }

    public int getStatus() {
        return status;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public Long getCustomIdentifier() {
        return customIdentifier;
    }

    public String getTitle() {
        return title;
    }

    public Date getDateStart() {
        return dateStart;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getTimeAvailable() {
        return timeAvailable;
    }

    public Date getAutoOverdue() {
        return autoOverdue;
    }

    public int getBonusesReward() {
        return bonusesReward;
    }

    public String getAddress() {
        return address;
    }

    public String getCustomerPointName() {
        return customerPointName;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getMissionsTemplatesId() {
        return missionsTemplatesId;
    }
    public ForeignCollection<MissionBlock> getMissionBlocks() {
        return missionBlocks;
    }

    /**
     * Adds up each block's completed tasks. It iterates missionBlocks directly, so the collection
     * must be non-null.
     */
    public int getCompletedMissionTaskCount() {
        int tasks = 0;
        for (MissionBlock missionBlock : missionBlocks) {
            tasks += missionBlock.getCompletionTaskCount();
        }
        return tasks;
    }

    /**
     * Counts every task across all blocks and needs a non-null collection, as above.
     */
    public int getMissionTaskCount() {
        int tasks = 0;
        for (MissionBlock missionBlock : missionBlocks) {
            tasks += missionBlock.getTasks().size();
        }
        return tasks;
    }

    public String getDescription() {
        return description;
    }

    public ForeignCollection<ConversationMessage> getConversationMessages() {
        return conversationMessages;
    }

    public Date getReplyTimer() {
        return replyTimer;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Double getRunLatitude() {
        return runLatitude;
    }

    public Double getRunLongitude() {
        return runLongitude;
    }

    public Long getRunGpsTimestamp() {
        return runGpsTimestamp;
    }

    public Long getRunTimestamp() {
        return runTimestamp;
    }

    public Double getFinishLatitude() {
        return finishLatitude;
    }

    public Double getFinishLongitude() {
        return finishLongitude;
    }

    public Long getFinishGpsTimestamp() {
        return finishGpsTimestamp;
    }

    public Long getFinishTimestamp() {
        return finishTimestamp;
    }

    public void setRunLatitude(double runLatitude) {
        this.runLatitude = runLatitude;
    }

    public void setRunLongitude(double runLongitude) {
        this.runLongitude = runLongitude;
    }

    public void setRunGpsTimestamp(Long runGpsTimestamp) {
        this.runGpsTimestamp = runGpsTimestamp;
    }

    public void setRunTimestamp(Long runTimestamp) {
        this.runTimestamp = runTimestamp;
    }

    public void setFinishLatitude(Double finishLatitude) {
        this.finishLatitude = finishLatitude;
    }

    public void setFinishLongitude(Double finishLongitude) {
        this.finishLongitude = finishLongitude;
    }

    public void setFinishGpsTimestamp(Long finishGpsTimestamp) {
        this.finishGpsTimestamp = finishGpsTimestamp;
    }

    public void setFinishTimestamp(Long finishTimestamp) {
        this.finishTimestamp = finishTimestamp;
    }

    public void setExpired(boolean expired) {
        isExpired = expired;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public Integer getBasepointTimezone() {
        return basepointTimezone;
    }

    /**
     * Returns null for distribution rule 2; otherwise it returns the stored offset, which may
     * itself be null.
     */
    public Integer getBasepointTimezoneAccordingToDistributionRule() {
        return distributionRule != DISTRIBUTION_RULE_MOBILE_NO_POINT ? basepointTimezone : null;
    }

    public boolean isShouldCheckExecutionTime() {
        return shouldCheckExecutionTime;
    }

    public int getDistributionRule() {
        return distributionRule;
    }

    public boolean isOnRating() {
        return isOnRating;
    }

    public boolean shouldCheckDistance() {
        return shouldCheckDistance;
    }

    public int getCheckDistance() {
        return checkDistance;
    }

    public int getRawTotalReward() {
        return totalReward;
    }

    /**
     * Settled statuses 5 to 10 return the reward actually received. Other statuses return the base
     * price, scaled when on rating and truncated toward zero. For example, status 2, on rating,
     * price 101 and multiplier 1.5 give 151.
     */
    public int getReward(double ratingMultiplier) {
        if (status >= Mission.STATUS_PARTIALLY_REJECTED && status <= Mission.STATUS_PAID) {
            return receivedReward;
        }
        return isOnRating ? (int) (totalReward * ratingMultiplier) : totalReward;
    }

    @Nullable
    public Location getLocation() {
        // Exactly 0, 0 is read as no coordinates, so a real point at those coordinates is also
        // reported as null.
        if (longitude == 0 && latitude == 0)
            return null;
        Location loc = new Location("task_location");
        loc.setLongitude(longitude);
        loc.setLatitude(latitude);
        return loc;
    }

    /**
     * Formats the distance from the device's last known location to the mission. It returns null
     * when either location is missing.
     */
    public String getDistanceString() {
        Location lastLoc = LocationManager.INSTANCE.getLastLocation();
        if (lastLoc != null) {
            Location ourLocation = getLocation();
            if (ourLocation != null) {
                double distance = GeolocationHelper.getDistance(ourLocation, lastLoc);
                String format;
                // Distances of 1000 or more are truncated and split into whole kilometers and the
                // remaining meters, so 2345.7 becomes 2 and 345.
                if (distance >= 1000) {
                    format = AuditApplication.Companion.getInstance().getResources().getString(R.string.mission_distance_kilometers_format);
                    return String.format(format, ((int) distance) / 1000, ((int) distance) % 1000);
                } else {
                    format = AuditApplication.Companion.getInstance().getResources().getString(R.string.mission_distance_meters_format);
                    return String.format(format, (int) distance);
                }
            }
        }
        return null;
    }

    public String getImageUrl() {
        // Returns null for a null, empty or whitespace-only path; otherwise it appends the stored
        // path as is to the server URL.
        if (!StringHelper.isEmptyOrWhitespaced(imageUrl)) {
            return Configuration.getServerUrl().concat(imageUrl);
        }
        return null;
    }

    /**
     * Puts the dates first and then the times, highlighted in the blue text color.
     */
    public SpannableStringBuilder getExecutionTimeIntervalString() {
        return getExecutionTimeIntervalString(false, R.color.blue_text_color);
    }

    /**
     * Builds a time block and a date block from startDate, expireDate and dateStart, colouring
     * only the inserted value inside each localized format. reversed puts the time block first,
     * and the two blocks are always joined by a newline, even when both are empty.
     */
    public SpannableStringBuilder getExecutionTimeIntervalString(boolean reversed, @ColorRes int colorRes) {
        int colorId = AuditApplication.Companion.getInstance().getResources().getColor(colorRes);
        SpannableStringBuilder stringBuilderTime = new SpannableStringBuilder();
        if (startDate != null) {
            String startTimeString = DateHelper.humanReadableTime(startDate, 0);
            String format = String.format(AuditApplication.Companion.getInstance().getString(R.string.mission_execution_start_time_format), startTimeString);
            stringBuilderTime.append(format);
            // Highlights the first place the time string appears in the formatted text.
            int index = stringBuilderTime.toString().indexOf(startTimeString);
            stringBuilderTime.setSpan(new ForegroundColorSpan(colorId), index, index + startTimeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (expireDate != null) {
            // Searching from len, the end of the start part, stops the expire value from matching
            // the start value when both read the same, such as two identical times.
            int len = stringBuilderTime.length();

            String expireTimeString = DateHelper.humanReadableTime(expireDate, 0);
            String format = String.format(AuditApplication.Companion.getInstance().getString(R.string.mission_execution_end_time_format), expireTimeString);
            stringBuilderTime.append(format);
            int index = stringBuilderTime.toString().indexOf(expireTimeString, len);
            stringBuilderTime.setSpan(new ForegroundColorSpan(colorId), index, index + expireTimeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        SpannableStringBuilder stringBuilderDate = new SpannableStringBuilder();
        if (dateStart != null) {
            String startDateString;
            // Dates are shown in the base point timezone when it is known, and at offset 0
            // otherwise.
            if (basepointTimezone != null)
                startDateString = DateHelper.formatDateWithPatternInTimezone(dateStart, "dd.MM.yyyy", basepointTimezone);
            else
                startDateString = DateHelper.formatDateWithPatternInTimezone(dateStart, "dd.MM.yyyy", 0);
            String format = String.format(AuditApplication.Companion.getInstance().getString(R.string.mission_execution_start_date_format), startDateString);
            stringBuilderDate.append(format);
            int index = stringBuilderDate.toString().indexOf(startDateString);
            stringBuilderDate.setSpan(new ForegroundColorSpan(colorId), index, index + startDateString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (expireDate != null) {
            int len = stringBuilderDate.length();
            String expireDateString;
            if (basepointTimezone != null)
                expireDateString = DateHelper.formatDateWithPatternInTimezone(expireDate, "dd.MM.yyyy", basepointTimezone);
            else
                expireDateString = DateHelper.formatDateWithPatternInTimezone(expireDate, "dd.MM.yyyy", 0);
            String format = String.format(AuditApplication.Companion.getInstance().getString(R.string.mission_execution_end_date_format), expireDateString);
            stringBuilderDate.append(format);
            // The same offset search as for the times keeps the expire date from colouring an
            // identical start date.
            int index = stringBuilderDate.toString().indexOf(expireDateString, len);
            stringBuilderDate.setSpan(new ForegroundColorSpan(colorId), index, index + expireDateString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The choice only sets the order of the two blocks; the colouring is the same either way.
        if (reversed) {
            return stringBuilderTime.append("\n").append(stringBuilderDate);
        }
        return stringBuilderDate.append("\n").append(stringBuilderTime);
    }

    @org.jetbrains.annotations.Nullable
    public String getPlaceAddress() {
        // Given "Shop" and "Main St" it returns "Shop, Main St"; "Shop" with a null address gives
        // "Shop"; an empty or null name gives the address alone.
        if (customerPointName != null) {
            if (customerPointName.length() > 0)
                return customerPointName.concat(address != null ? ", ".concat(address) : "");
            return address;
        } else
            return address;
    }

    /**
     * With a block collection it joins each block's non-null full description with newlines, so an
     * empty collection yields an empty string. Only a null collection falls back to description.
     */
    public String getDescriptionText() {
        if (missionBlocks != null) {
            final List<String> strings = new ArrayList<>();
            iterateOverMissionBlock(block -> {
                if (block.getFullDescription() != null)
                    strings.add(block.getFullDescription());
            });
            return TextUtils.join("\n", strings);
        } else
            return description;
    }

    public boolean isMissionOverdueNow() {
        return isMissionOverdueNow(true);
    }

    /**
     * The mission is overdue once now reaches startDate plus timeAvailable, plus autoOverdue when
     * asked, each taken as raw milliseconds. It returns false without startDate or timeAvailable,
     * and with includeAutoOverdue it needs a non-null autoOverdue.
     */
    private boolean isMissionOverdueNow(boolean includeAutoOverdue) {
        if (startDate != null && timeAvailable != null) {
            Date now = new Date(System.currentTimeMillis());
            long timezoneOffset;
            // Without a base point timezone, the device's current offset from UTC is added to now;
            // with one, no offset is added.
            if (basepointTimezone == null)
                timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            else
                timezoneOffset = 0;

            // For example, start 1000, timeAvailable 500, autoOverdue 200 and a zero offset make
            // the mission overdue at now 1700 and expired at 1500.
            long time = (now.getTime() + timezoneOffset) - (startDate.getTime() + timeAvailable.getTime() + (includeAutoOverdue ? autoOverdue.getTime() : 0));
            return (time >= 0);
        } else
            return false;
    }

    /**
     * Runs the same check without the auto-overdue allowance, so it turns true earlier than
     * isMissionOverdueNow.
     */
    public boolean isMissionExpiredNow() {
        return isMissionOverdueNow(false);
    }

    /**
     * True only when every primary block is completed, so non-primary blocks never make it
     * false. No blocks, or a null collection, gives true.
     */
    public boolean isPartiallyCompleted() {
        if (missionBlocks != null) {
            for (MissionBlock block : missionBlocks) {
                if (block.isPrimary() && !block.isCompleted()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when every block, primary or not, is completed. A null or empty collection also gives
     * true.
     */
    public boolean isFullyCompleted() {
        if (missionBlocks != null) {
            for (MissionBlock block : missionBlocks) {
                if (!block.isCompleted()) {
                    return false;
                }
            }
        }
        return true;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Adds up the total reward of completed blocks, then applies the multiplier once when on
     * rating and truncates. For example, blocks of 40 and 35 with 1.1 give 82. Without blocks the
     * result is 0.
     */
    public int getCompletedBlocksReward(final double ratingMultiplier) {
        if (missionBlocks != null) {
            // A one-element array lets the lambda add to a local variable.
            final int[] reward = {0};
            iterateOverMissionBlock(missionBlock -> {
                if (missionBlock.isCompleted()) {
                    reward[0] += missionBlock.getTotalReward();
                }
            });
            return isOnRating ? (int) (reward[0] * ratingMultiplier) : reward[0];
        } else {
            return 0;
        }
    }

    /**
     * Bonuses from completed blocks are summed with no rating multiplier.
     */
    public int getCompletedBlocksBonusesReward() {
        if (missionBlocks != null) {
            final int[] reward = {0};
            iterateOverMissionBlock(missionBlock -> {
                if (missionBlock.isCompleted()) {
                    reward[0] += missionBlock.getBonusesReward();
                }
            });
            return reward[0];
        } else {
            return 0;
        }
    }

    public boolean containsIncrementalPromoActionTask() {
        if (missionBlocks != null) {
            try {
                missionBlocks.closeableIterator().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            final boolean[] contains = {false};
            // The stop condition is checked before each block, so after the first match no further
            // blocks are fetched.
            iterateOverMissionBlock(missionBlock -> {
                if (missionBlock.containsIncrementalPromoActionTask()) {
                    contains[0] = true;
                }
            }, () -> contains[0]);
            return contains[0];
        } else {
            return false;
        }
    }

    /**
     * Serializes the answers of completed blocks as a JSON array of response entries.
     */
    @Override
    public Object getJsonValue() {
        JSONArray object = new JSONArray();
        for (MissionResponseEntry responseEntry : serializeResponses()) {
            object.put(responseEntry.getJsonValue());
        }
        return object;
    }

    /**
     * When a primary block is still incomplete, logs an IllegalStateException to Crashlytics and
     * prints it. The throw is caught at once, so serialization carries on.
     */
    private void checkCompleted() {
        if (!isPartiallyCompleted()) {
            final IllegalStateException e = new IllegalStateException("Mission is not completed. " +
                    "Serialize is not possible");
            Crashlytics.logException(e);
            try {
                throw e;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only completed blocks add entries, each appending to the shared list in collection order.
     */
    private List<MissionResponseEntry> serializeResponses() {
        checkCompleted();
        List<MissionResponseEntry> responses = new ArrayList<>();
        iterateOverMissionBlock(missionBlock -> {
            if (missionBlock.isCompleted()) {
                missionBlock.serializeResponses(responses);
            }
        });
        return responses;
    }

    /**
     * Gathers the files of every block into one map, which is empty when there are no blocks.
     */
    public HashMap<String, File> getFileNamesMap() {
        final HashMap<String, File> fileNamesMap = new HashMap<>();
        iterateOverMissionBlock(missionBlock -> missionBlock.fillFileNamesMap(fileNamesMap));
        return fileNamesMap;
    }

    public void prefetchPhotos(Context context) {
        iterateOverMissionBlock(missionBlock -> missionBlock.prefetchPhotos(context));
    }

    public void clearAnswers(PersistentStorage storage) {
        iterateOverMissionBlock(missionBlock -> missionBlock.clearAnswers(storage));
    }

    private void iterateOverMissionBlock(@NonNull Action<MissionBlock> onEach) {
        iterateOverMissionBlock(onEach, null);
    }

    /**
     * Walks the blocks with ORMLite's closeable iterator and closes it in finally, including after
     * an early stop or an exception from onEach. A null collection does nothing.
     */
    private void iterateOverMissionBlock(@NonNull Action<MissionBlock> onEach, @Nullable StopCondition stopCondition) {
        if (missionBlocks == null) return;

        final CloseableIterator<MissionBlock> iterator = missionBlocks.closeableIterator();
        try {
            while (iterator.hasNext()) {
                // Checked before each next, so a condition that is true from the start visits no
                // block.
                if (stopCondition != null && stopCondition.shouldStop()) return;
                MissionBlock block = iterator.next();
                onEach.handleItem(block);
            }
        } finally {
            try {
                iterator.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Two missions are equal when their classes match exactly and their identifiers are equal. A
     * null identifier on this object throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Mission mission = (Mission) o;
        return identifier.equals(mission.identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    /**
     * One answer in the shape sent to the server, built by the blocks during serializeResponses.
     */
    public static class MissionResponseEntry implements JSONSerializable {
        static final int FAKE_QUESTION_TYPE = -1;

        private String identifier;
        private String responseId;
        private int taskType;
        private int questionType;
        private Object response;
        private String comment;
        private Double answerLatitude;
        private Double answerLongitude;
        private Long answerGpsTimestamp;
        private Long answerTimestamp;
        private List<File> responseFiles;
        /**
         * Extra nested objects keyed by name, each written as a top-level key of the answer's
         * JSON.
         */
        private HashMap<String, HashMap<String, Object>> additionalParams = new HashMap<>();

        /**
         * This constructor leaves responseId null, so getJsonValue leaves that key out.
         */
        MissionResponseEntry(String identifier, int taskType,
                             int questionType, Object response,
                             Double answerLatitude, Double answerLongitude,
                             Long answerGpsTimestamp, Long answerTimestamp,
                             @NonNull List<File> responseFiles,
                             String comment) {
            this.identifier = identifier;
            this.taskType = taskType;
            this.questionType = questionType;
            this.response = response;
            this.answerLatitude = answerLatitude;
            this.answerLongitude = answerLongitude;
            this.answerGpsTimestamp = answerGpsTimestamp;
            this.answerTimestamp = answerTimestamp;
            this.responseFiles = responseFiles;
            this.comment = comment;
        }

        /**
         * Runs the other constructor, then adds the responseId that getJsonValue emits when it is
         * non-null.
         */
        public MissionResponseEntry(String identifier, int taskType,
                                    int questionType, Object response,
                                    String responseId,
                                    Double answerLatitude, Double answerLongitude,
                                    Long answerGpsTimestamp, Long answerTimestamp,
                                    @NonNull List<File> responseFiles,
                                    String comment) {
            this(identifier, taskType, questionType,
                    response, answerLatitude, answerLongitude,
                    answerGpsTimestamp, answerTimestamp, responseFiles,
                    comment);
            this.responseId = responseId;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        /**
         * Always stores under "good", so a second call replaces the first.
         */
        public void addAdditionalParam(@NonNull HashMap<String, Object> good) {
            additionalParams.put("good", good);
        }

        @Override
        public Object getJsonValue() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("identifier", identifier);
                jsonObject.put("typeTask", taskType);
                jsonObject.put("typeQuestion", questionType);
                // A String[] response becomes a JSON array, and any other response is put as is.
                boolean isArray = response instanceof String[];
                if (isArray) {
                    String[] str = (String[]) response;
                    JSONArray array = new JSONArray();
                    for (String aStr : str) array.put(aStr);
                    jsonObject.put("response", array);
                } else jsonObject.put("response", response);
                // The comment key is left out when the comment is null or empty.
                if (!TextUtils.isEmpty(comment))
                    jsonObject.put("comment", comment);
                if (responseId != null)
                    jsonObject.put("responseId", responseId);
                // responseFiles must not be null. Each file adds its name and a MIME type found
                // from its URI.
                if (!responseFiles.isEmpty()) {
                    JSONArray array = new JSONArray();
                    for (File file : responseFiles) {
                        JSONObject fileObject = new JSONObject();
                        fileObject.put("src", file.getName());
                        String src = file.toURI().toString();
                        String mimeType = FileHelper.getMimeType(file.toURI().toString());
                        // A file whose URI contains ".mp4" and whose type is unknown or video/mp4
                        // is sent as audio/mp4, so "rec.mp4" goes out as audio/mp4.
                        if ((mimeType == null || mimeType.equals("video/mp4")) && src.contains(".mp4")) {
                            mimeType = "audio/mp4";
                        }
                        fileObject.put("mimetype", mimeType);
                        array.put(fileObject);
                    }
                    jsonObject.put("responseFiles", array);
                }
                if (answerLatitude != null)
                    jsonObject.put("latitude", answerLatitude);
                if (answerLongitude != null)
                    jsonObject.put("longitude", answerLongitude);
                if (answerGpsTimestamp != null)
                    jsonObject.put("gpsTimestamp", answerGpsTimestamp);
                if (answerTimestamp != null)
                    jsonObject.put("timestamp", answerTimestamp);
                // Each group of extra parameters is converted with
                // NetworkDataProvider.getJSONParams under its own key.
                if (additionalParams != null && additionalParams.size() > 0) {
                    for (Iterator<String> iterator = additionalParams.keySet().iterator(); iterator.hasNext(); ) {
                        String key = iterator.next();
                        jsonObject.put(key, NetworkDataProvider.getJSONParams(additionalParams.get(key)));
                    }
                }
            } catch (JSONException e) {
                // On a JSONException the error is printed, and the object built so far is still
                // returned.
                e.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * The hand-written format: this CREATOR rebuilds through the protected constructor below, not
     * through Mission$$Parcelable.
     */
    public static final Parcelable.Creator<Mission> CREATOR = new Parcelable.Creator<Mission>() {
        public Mission createFromParcel(android.os.Parcel source) {
            return new Mission(source);
        }

        public Mission[] newArray(int size) {
            return new Mission[size];
        }
    };

    /**
     * ORMLite and Mission$$Parcelable.read both create empty instances through this constructor.
     */
    public Mission() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The block and comment
     * collections are not in this format, so they come back null.
     */
    protected Mission(android.os.Parcel in) {
        this.identifier = in.readString();
        this.customIdentifier = (Long) in.readValue(Long.class.getClassLoader());
        this.title = in.readString();
        this.description = in.readString();
        long tmpStartDate = in.readLong();
        // A value of -1 stands for a null date, matching what writeToParcel writes.
        this.startDate = tmpStartDate == -1 ? null : new Date(tmpStartDate);
        long tmpExpireDate = in.readLong();
        this.expireDate = tmpExpireDate == -1 ? null : new Date(tmpExpireDate);
        long tmpDateStart = in.readLong();
        this.dateStart = tmpDateStart == -1 ? null : new Date(tmpDateStart);
        long tmpTimeAvailable = in.readLong();
        this.timeAvailable = tmpTimeAvailable == -1 ? null : new Date(tmpTimeAvailable);
        long tmpAutoOverdue = in.readLong();
        this.autoOverdue = tmpAutoOverdue == -1 ? null : new Date(tmpAutoOverdue);
        long tmpExecutionDate = in.readLong();
        this.executionDate = tmpExecutionDate == -1 ? null : new Date(tmpExecutionDate);
        this.totalReward = in.readInt();
        this.bonusesReward = in.readInt();
        this.address = in.readString();
        this.customerPointName = in.readString();
        this.longitude = in.readDouble();
        this.latitude = in.readDouble();
        this.status = in.readInt();
        long tmpReplyTimer = in.readLong();
        this.replyTimer = tmpReplyTimer == -1 ? null : new Date(tmpReplyTimer);
        // The user is read back with its own class loader.
        this.user = in.readParcelable(User.class.getClassLoader());
        this.runLatitude = (Double) in.readValue(Double.class.getClassLoader());
        this.runLongitude = (Double) in.readValue(Double.class.getClassLoader());
        this.runGpsTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        this.runTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        this.finishLatitude = (Double) in.readValue(Double.class.getClassLoader());
        this.finishLongitude = (Double) in.readValue(Double.class.getClassLoader());
        this.finishGpsTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        this.finishTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        // Booleans travel as a single byte, and any nonzero value reads as true.
        this.isExpired = in.readByte() != 0;
        this.basepointTimezone = (Integer) in.readValue(Integer.class.getClassLoader());
        this.imageUrl = in.readString();
        this.shouldCheckExecutionTime = in.readByte() != 0;
        this.distributionRule = in.readInt();
        this.isOnRating = in.readByte() != 0;
        this.receivedReward = in.readInt();
        this.shouldCheckDistance = in.readByte() != 0;
        this.checkDistance = in.readInt();
        this.missionsTemplatesId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This must stay in step with the constructor above: a new field has to be written and read at
     * the same position.
     */
    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(this.identifier);
        // writeValue records the type along with the value, null included, so nullable wrappers
        // need no separate flag.
        dest.writeValue(this.customIdentifier);
        dest.writeString(this.title);
        dest.writeString(this.description);
        // A null date is written as -1 because writeLong has no null state.
        dest.writeLong(this.startDate != null ? this.startDate.getTime() : -1);
        dest.writeLong(this.expireDate != null ? this.expireDate.getTime() : -1);
        dest.writeLong(this.dateStart != null ? this.dateStart.getTime() : -1);
        dest.writeLong(this.timeAvailable != null ? this.timeAvailable.getTime() : -1);
        dest.writeLong(this.autoOverdue != null ? this.autoOverdue.getTime() : -1);
        dest.writeLong(this.executionDate != null ? this.executionDate.getTime() : -1);
        dest.writeInt(this.totalReward);
        dest.writeInt(this.bonusesReward);
        dest.writeString(this.address);
        dest.writeString(this.customerPointName);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.latitude);
        dest.writeInt(this.status);
        dest.writeLong(this.replyTimer != null ? this.replyTimer.getTime() : -1);
        dest.writeParcelable(this.user, flags);
        dest.writeValue(this.runLatitude);
        dest.writeValue(this.runLongitude);
        dest.writeValue(this.runGpsTimestamp);
        dest.writeValue(this.runTimestamp);
        dest.writeValue(this.finishLatitude);
        dest.writeValue(this.finishLongitude);
        dest.writeValue(this.finishGpsTimestamp);
        dest.writeValue(this.finishTimestamp);
        dest.writeByte(this.isExpired ? (byte) 1 : (byte) 0);
        dest.writeValue(this.basepointTimezone);
        dest.writeString(this.imageUrl);
        dest.writeByte(this.shouldCheckExecutionTime ? (byte) 1 : (byte) 0);
        dest.writeInt(this.distributionRule);
        dest.writeByte(this.isOnRating ? (byte) 1 : (byte) 0);
        dest.writeInt(this.receivedReward);
        dest.writeByte(this.shouldCheckDistance ? (byte) 1 : (byte) 0);
        dest.writeInt(this.checkDistance);
        dest.writeString(this.missionsTemplatesId);
    }
}
