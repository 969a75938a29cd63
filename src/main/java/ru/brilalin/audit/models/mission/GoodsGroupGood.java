/*
 * Stores one goods line of a goods group or of goods as an ORMLite row in goods_group_good,
 * together with the auditor's text answer and where and when it was given. parseFromJson builds or
 * updates an entry from server JSON and links it to the goods or goods group passed in.
 * setTextAnswer records the answer and stamps it with the last device location and a
 * mission-timezone timestamp. That timestamp needs getParentMission, which climbs from goods to
 * task, mission block and mission through the storage. clearAnswers resets the answer and writes
 * the entry back.
 */
package ru.brilalin.audit.models.mission;

import android.location.Location;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.json.JSONObject;

import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.geolocation.LocationManager;
import ru.brilalin.audit.models.interfaces.MissionAnswerableEntry;
import ru.gk.commoncomponents.helpers.DateHelper;
import ru.gk.commoncomponents.helpers.StringHelper;

/**
 * A goods entry of a goods group (or of goods) with its answer.
 */

@DatabaseTable(tableName = "goods_group_good")
public class GoodsGroupGood implements MissionAnswerableEntry {
    /**
     * Identifier
     */
    @DatabaseField(id = true)
    private String identifier;

    /**
     * JSON key "index"
     */
    @DatabaseField
    private int index;

    /**
     * JSON key "name"
     */
    @DatabaseField
    private String name;

    /**
     * JSON key "id"
     */
    @DatabaseField
    private String internalId;

    /**
     * Reference to the parent goods group
     */
    @DatabaseField(foreign = true, columnDefinition = "integer references goods_group(identifier) on delete cascade")
    private GoodsGroup goodsGroup;

    /**
     * Reference to the parent goods
     */
    @DatabaseField(foreign = true, columnDefinition = "integer references goods(identifier) on delete cascade")
    private Goods goods;


    /**
     * JSON key "measureUnit"
     */
    @DatabaseField
    private String measureUnit;

    /**
     * JSON key "plannedValue"
     */
    @DatabaseField
    private Integer plannedValue;

    /**
     * Text response
     */
    @DatabaseField
    private String textAnswer;

    /**
     * Latitude where the answer was given
     */
    @DatabaseField
    private Double answerLatitude;

    /**
     * Longitude where the answer was given
     */
    @DatabaseField
    private Double answerLongitude;

    /**
     * GPS time of the location where the answer was given
     */
    @DatabaseField
    private Long answerGpsTimestamp;

    /**
     * Time of the answer according to the mission base point timezone
     */
    @DatabaseField
    private Long answerTimestamp;

    /**
     * Timezone offset of the device at the time of the answer
     */
    @Deprecated
    @DatabaseField
    private Integer answerTimezoneOffset;

    /**
     * Whether the answer was accepted
     */
    @DatabaseField
    private Boolean responseAccepted;

    @Deprecated
    @DatabaseField
    private Date answerTime;

    @Deprecated
    @DatabaseField
    private Date answerGpsTime;

    public GoodsGroupGood() {
    }

    /**
     * Sets only the key, the order and the name; the answer, its stamps and both parent links stay
     * null.
     */
    public GoodsGroupGood(String identifier, int index, String name) {
        this.identifier = identifier;
        this.index = index;
        this.name = name;
    }

    /**
     * Parses an entry that belongs to a goods group. Goods is passed as null, so id and name are
     * read from the top level of the JSON.
     */
    public static GoodsGroupGood parseFromJson(JSONObject jsonObject, boolean withSave, PersistentStorage persistentStorage, GoodsGroup goodsGroup) {
        return parseFromJson(jsonObject, withSave, persistentStorage, null, goodsGroup);
    }

    /**
     * Parses an entry that belongs directly to goods, with no goods group.
     */
    public static GoodsGroupGood parseFromJson(JSONObject jsonObject, boolean withSave, PersistentStorage persistentStorage, Goods goods) {
        return parseFromJson(jsonObject, withSave, persistentStorage, goods, null);
    }

    /**
     * When withSave is true, the stored row with the same identifier is reused and written back at
     * the end. When it is false, a new object is built and the storage is never touched. Keys that
     * are absent or JSON null leave the field as it was, so a reused row keeps its stored values;
     * for example, it keeps its earlier answer when "response" is missing.
     */
    public static GoodsGroupGood parseFromJson(JSONObject jsonObject, boolean withSave, PersistentStorage persistentStorage, Goods goods, GoodsGroup goodsGroup) {
        String identifier = jsonObject.optString("identifier");
        GoodsGroupGood goodsGroupGood = withSave ? persistentStorage.getGoodsGroupGood(identifier) : null;
        if (goodsGroupGood == null) {
            goodsGroupGood = new GoodsGroupGood();
            goodsGroupGood.identifier = identifier;
        }

        if (!jsonObject.isNull("index")) {
            goodsGroupGood.index = jsonObject.optInt("index");
        }

        // With a goods parent and a non-null "goods" key, id and name come from that nested
        // object; otherwise they come from the entry itself. If "goods" holds something other than
        // an object, optJSONObject yields null and id and name are left unchanged.
        JSONObject goodsJsonObject = null;
        if (goods != null && !jsonObject.isNull("goods")) {
            goodsJsonObject = jsonObject.optJSONObject("goods");
        } else {
            goodsJsonObject = jsonObject;
        }

        if (goodsJsonObject != null) {
            if (!goodsJsonObject.isNull("id")) {
                goodsGroupGood.internalId = goodsJsonObject.optString("id");
            }

            if (!goodsJsonObject.isNull("name")) {
                goodsGroupGood.name = goodsJsonObject.optString("name");
            }
        }

        if (!jsonObject.isNull("measureUnit")) {
            goodsGroupGood.measureUnit = jsonObject.optString("measureUnit");
        }

        if (!jsonObject.isNull("plannedValue")) {
            goodsGroupGood.plannedValue = jsonObject.optInt("plannedValue");
        }

        if (!jsonObject.isNull("response")) {
            goodsGroupGood.textAnswer = jsonObject.optString("response");
        }

        // Both parent links are always overwritten, so a null passed by an overload clears any
        // link the stored row had.
        goodsGroupGood.goodsGroup = goodsGroup;
        goodsGroupGood.goods = goods;
        if (withSave) persistentStorage.createOrUpdateGoodsGroupGood(goodsGroupGood);
        return goodsGroupGood;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getInternalId() {
        return internalId;
    }

    public GoodsGroup getGoodsGroup() {
        return goodsGroup;
    }

    public String getTextAnswer() {
        return textAnswer;
    }

    /**
     * Returns the answer as a Double when it parses as a number, otherwise as the raw text. For
     * example, "12.5" gives 12.5. "abc" throws NumberFormatException, which is printed, and the
     * String "abc" is returned. A null answer makes parseDouble throw NullPointerException, and
     * the result is null.
     */
    public Object getAnswerObject() {
        Object result = null;
        try {
            result = Double.parseDouble(getTextAnswer());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (result == null) {
            result = getTextAnswer();
        }
        return result;
    }

    public Double getAnswerLatitude() {
        return answerLatitude;
    }

    public Double getAnswerLongitude() {
        return answerLongitude;
    }

    public Long getAnswerGpsTimestamp() {
        return answerGpsTimestamp;
    }

    public Long getAnswerTimestamp() {
        return answerTimestamp;
    }

    public Integer getAnswerTimezoneOffset() {
        return answerTimezoneOffset;
    }

    /**
     * Raw three-state flag, where null means no acceptance value was stored; isAccepted maps null
     * to false.
     */
    public Boolean iResponseAccepted() {
        return responseAccepted;
    }

    public boolean isAccepted() {
        return (responseAccepted != null && responseAccepted);
    }

    public boolean isAnswered() {
        return !StringHelper.isEmptyOrWhitespaced(textAnswer);
    }

    @Nullable
    public String getMeasureUnit() {
        return measureUnit;
    }

    public Integer getPlannedValue() {
        return plannedValue;
    }

    /**
     * Setting the answer, even to null or to the same text, restamps the coordinates and times.
     */
    public void setTextAnswer(String textAnswer) {
        this.textAnswer = textAnswer;
        setAnswerCoordinatesAndTime();
    }

    private void setAnswerCoordinatesAndTime() {
        // Without a known device location, the previous coordinates and GPS time are kept, not
        // cleared.
        if (LocationManager.INSTANCE.getLastDeviceLocation() != null) {
            Location lastDeviceLocation = LocationManager.INSTANCE.getLastDeviceLocation();
            answerLatitude = lastDeviceLocation.getLatitude();
            answerLongitude = lastDeviceLocation.getLongitude();
            answerGpsTimestamp = lastDeviceLocation.getTime();
        }

        // Walks the parent chain through the storage on every answer; if no mission is found, the
        // timezone passed on is null.
        answerTimestamp = DateHelper.getCurrentTimestampAccordingToMissionBasePointTimezone(getParentMissionBasePointTimezone());
        answerTimezoneOffset = DateHelper.getCurrentTimezoneOffset();
    }

    /**
     * Resets the answer and its location and time stamps, then writes the row through the storage.
     * responseAccepted is left unchanged.
     */
    public void clearAnswers(PersistentStorage persistentStorage) {
        textAnswer = null;

        answerLatitude = null;
        answerLongitude = null;
        answerTimestamp = null;
        answerGpsTimestamp = null;

        answerTimezoneOffset = null;

        persistentStorage.updateGoodsGroupGood(this);
    }

    /**
     * Every goods entry counts as requiring an answer.
     */
    public boolean isAnswerRequired() {
        return true;
    }

    /**
     * Prefers the direct goods parent. For an entry under a goods group, the group is refreshed
     * first and its goods are taken from it. Returns null when neither path yields goods. Goods,
     * task and mission block are each passed to the storage's refresh before their own parent is
     * read, and the mission is refreshed before it is returned.
     */
    @Nullable
    @Override
    public Mission getParentMission() {
        PersistentStorage persistentStorage = DataManager.INSTANCE.getPersistentStorage();

        Goods entryGoods = goods;
        if (entryGoods == null && goodsGroup != null) {
            persistentStorage.refreshGoodsGroup(goodsGroup);
            entryGoods = goodsGroup.getGoods();
        }

        if (entryGoods == null) return null;
        persistentStorage.refreshGoods(entryGoods);

        Task goodsTask = entryGoods.getTask();
        persistentStorage.refreshTask(goodsTask);

        MissionBlock missionBlock = goodsTask.getMissionBlock();
        persistentStorage.refreshMissionBlock(missionBlock);

        Mission mission = missionBlock.getMission();
        persistentStorage.refreshMission(mission);

        return mission;
    }

    /**
     * Null when no parent mission is found; otherwise whatever that mission returns from
     * getBasepointTimezoneAccordingToDistributionRule.
     */
    @Nullable
    @Override
    public Integer getParentMissionBasePointTimezone() {
        Mission parentMission = getParentMission();
        return parentMission != null ? parentMission.getBasepointTimezoneAccordingToDistributionRule() : null;
    }
}
