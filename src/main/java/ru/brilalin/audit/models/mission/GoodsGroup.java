/*
 * Stores one goods group belonging to a goods block as an ORMLite row, with its goods as a child
 * collection. parseFromJson loads or creates the row, copies index, caption and the nested group
 * id and name, and saves it when checkForExisting is true. It then replaces the stored child goods
 * with those in the goods array. Goods drives this class: it counts a group as answered through
 * isAnsweredAllGoods and gathers the group's response entries through getMissionResponseEntries.
 */
package ru.brilalin.audit.models.mission;

import android.support.annotation.Nullable;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.gk.commoncomponents.helpers.StringHelper;

@DatabaseTable(tableName = "goods_group")
public class GoodsGroup {
    @DatabaseField(id = true)
    private String identifier;
    @DatabaseField
    private int index;
    @DatabaseField
    private String internalId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String caption;
    /**
     * Declared with on delete cascade, so deleting the goods row is set up to remove its groups.
     */
    @DatabaseField(columnDefinition = "integer references goods(identifier) on delete cascade", foreign = true)
    private Goods goods;
    @ForeignCollectionField(eager = true, orderColumnName = "index")
    private ForeignCollection<GoodsGroupGood> goodsGroupGoods;

    public GoodsGroup() {

    }

    /**
     * Unlike Goods.parseFromJson, this saves the row only once, before its children. Fields absent
     * or null in the JSON keep the values of a reused row.
     */
    public static GoodsGroup parseFromJson(JSONObject json, boolean checkForExisting, PersistentStorage dataStorage, Goods goods) {
        String identifier = json.optString("identifier");
        GoodsGroup goodsGroup = null;

        if (checkForExisting) {
            goodsGroup = dataStorage.getGoodsGroup(identifier);
        }
        if (goodsGroup == null) {
            goodsGroup = new GoodsGroup();
            goodsGroup.identifier = identifier;
        }

        if (!json.isNull("index")) {
            goodsGroup.index = json.optInt("index");
        }
        if (!json.isNull("caption")) {
            goodsGroup.caption = json.optString("caption");
        }
        // internalId and name come from the id and name keys of the nested goodsGroups object, not
        // from the top level.
        if (!json.isNull("goodsGroups")) {
            JSONObject goodsGroupJson = json.optJSONObject("goodsGroups");

            if (goodsGroupJson != null) {
                if (!goodsGroupJson.isNull("id")) {
                    goodsGroup.internalId = goodsGroupJson.optString("id");
                }
                if (!goodsGroupJson.isNull("name")) {
                    goodsGroup.name = goodsGroupJson.optString("name");
                }
            }
        }

        goodsGroup.goods = goods;
        if (checkForExisting) {
            dataStorage.createOrUpdateGoodsGroup(goodsGroup);
        }

        if (!json.isNull("goods")) {
            JSONArray goodsGroupGoodsListArray = json.optJSONArray("goods");
            if (goodsGroupGoodsListArray != null) {
                parseGoodsGroupGoods(goodsGroup, goodsGroupGoodsListArray, checkForExisting, dataStorage);
            }
        }

        return goodsGroup;
    }

    /**
     * Each element goes to GoodsGroupGood.parseFromJson with true. When checkForExisting is true,
     * stored goods of this group that are missing from the array are deleted. SQL failures are
     * printed, and the collection is still reloaded from the database afterwards.
     */
    private static void parseGoodsGroupGoods(GoodsGroup goodsGroup, JSONArray array, boolean checkForExisting, PersistentStorage dataStorage) {
        try {
            if (checkForExisting) {
                dataStorage.getDatabaseHelper().getGoodsGroupDao().assignEmptyForeignCollection(goodsGroup, "goodsGroupGoods");
            }
            List<String> savedGoodsGroupGoodsIdentifiers = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject goodsGroupGoodJson = array.optJSONObject(i);
                GoodsGroupGood goodsGroupGood = GoodsGroupGood.parseFromJson(goodsGroupGoodJson, true, dataStorage, goodsGroup);
                savedGoodsGroupGoodsIdentifiers.add(goodsGroupGood.getIdentifier());
            }
            if (checkForExisting) {
                dataStorage.deleteGoodsGroupGoodsExcept(goodsGroup.getIdentifier(), savedGoodsGroupGoodsIdentifiers);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            if (goodsGroup.goodsGroupGoods != null) {
                goodsGroup.goodsGroupGoods.refreshCollection();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getIndex() {
        return index;
    }

    public String getInternalId() {
        return internalId;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    public Goods getGoods() {
        return goods;
    }

    @Nullable
    public List<GoodsGroupGood> getGoodsGroupGoods() {
        if (goodsGroupGoods != null) {
            return new ArrayList<>(goodsGroupGoods);
        }
        return null;
    }

    /**
     * Refreshes the goods, then requires a non-blank text answer on each one. For example, 2
     * answered of 3 gives false, an empty collection gives true, and a never-assigned collection
     * gives false.
     */
    public boolean isAnsweredAllGoods() {
        if (goodsGroupGoods != null) {
            try {
                goodsGroupGoods.refreshCollection();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            int answered = 0;
            for (GoodsGroupGood goodsGroupGood : goodsGroupGoods) {
                if (!StringHelper.isEmptyOrWhitespaced(goodsGroupGood.getTextAnswer())) { //FIXME: Somehow check if a value if real (not a "NA" string for example)
                    answered++;
                }
            }
            return answered == goodsGroupGoods.size();
        }
        return false;
    }

    /**
     * Does not check answers itself; Goods reaches it only inside its isAnsweredAllGoods branch.
     * It emits one entry per good in collection order, with the same fixed arguments Goods uses.
     */
    public List<Mission.MissionResponseEntry> getMissionResponseEntries(int imageCount) {
        List<Mission.MissionResponseEntry> result = new ArrayList<>();
        if (goodsGroupGoods != null) {
            try {
                goodsGroupGoods.refreshCollection();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            for (GoodsGroupGood goodsGroupGood : goodsGroupGoods) {
                result.add(new Mission.MissionResponseEntry(goodsGroupGood.getIdentifier(), imageCount, -1,
                        goodsGroupGood.getAnswerObject(), goodsGroupGood.getAnswerLatitude(), goodsGroupGood.getAnswerLongitude(),
                        goodsGroupGood.getAnswerGpsTimestamp(), goodsGroupGood.getAnswerTimestamp(), Collections.emptyList(), ""));
            }
        }
        return result;
    }
}
