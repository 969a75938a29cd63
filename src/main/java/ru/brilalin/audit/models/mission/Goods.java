/*
 * Stores a goods block of a task as an ORMLite row, with either a flat list of goods or a list of
 * goods groups beneath it, parsed from server JSON. parseFromJson loads or creates the row and
 * saves it. It then hands the child arrays to the two private parsers, which parse each child,
 * drop stored children absent from the JSON and reload the collection, and finally saves the row
 * again. Answers live on the child goods. The answered checks and getMissionResponseEntries use
 * the flat list when it is non-empty and otherwise walk the groups, refreshing them from the
 * database first.
 */
package ru.brilalin.audit.models.mission;

import android.support.annotation.NonNull;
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

import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.gk.commoncomponents.helpers.StringHelper;

@DatabaseTable(tableName = "goods")
public class Goods {
    /**
     * Named values for the type field, which parseFromJson reads from the goodsType key.
     */
    public static final int TYPE_SUM = 0;
    public static final int TYPE_QUANTITY = 1;
    public static final int TYPE_WEIGHT = 2;

    @DatabaseField(id = true)
    private String identifier;
    @DatabaseField
    private int index;
    @DatabaseField
    private int type;
    @DatabaseField
    private int value;
    @DatabaseField(columnDefinition = "integer references tasks(identifier) on delete cascade", foreign = true)
    private Task task;
    /**
     * Null until a responseStatus key is parsed; isAccepted treats null as false.
     */
    @DatabaseField
    private Boolean responseAccepted;
    /**
     * Both child collections are eager and ordered by each child's index column. In the parsers,
     * assignEmptyForeignCollection gives a new row working collections before they are refreshed.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "index")
    private ForeignCollection<GoodsGroup> goodsGroups;
    @ForeignCollectionField(eager = true, orderColumnName = "index")
    private ForeignCollection<GoodsGroupGood> goodsList;

    public Goods() {

    }

    /**
     * With checkForExisting true, a stored row is reused, so keys that are absent or null in the
     * JSON leave its earlier index, type, value and responseAccepted untouched; a new row starts
     * from 0 and null. org.json isNull is true both for a missing key and for an explicit null.
     */
    public static Goods parseFromJson(JSONObject json, boolean checkForExisting, PersistentStorage dataStorage, Task task) {
        String identifier = json.optString("identifier");
        Goods goods = null;

        if (checkForExisting) {
            goods = dataStorage.getGoods(identifier);
        }
        if (goods == null) {
            goods = new Goods();
            goods.identifier = identifier;
        }

        if (!json.isNull("index")) {
            goods.index = json.optInt("index");
        }
        if (!json.isNull("goodsType")) {
            goods.type = json.optInt("goodsType");
        }
        if (!json.isNull("value")) {
            goods.value = json.optInt("value");
        }

        goods.task = task;
        // Stored before its children so they reference an existing row.
        if (checkForExisting) {
            dataStorage.createOrUpdateGoods(goods);
        }

        if (!json.isNull("goodsList")) {
            JSONArray goodsListArray = json.optJSONArray("goodsList");
            if (goodsListArray != null) {
                parseGoodsArray(goods, goodsListArray, checkForExisting, dataStorage);
            }
        }

        // Groups are read only when goodsList is missing or null, so a JSON carrying both fills
        // just the flat list.
        if (json.isNull("goodsList") && !json.isNull("goodsGroupsList")) {
            JSONArray goodsListArray = json.optJSONArray("goodsGroupsList");
            if (goodsListArray != null) {
                parseGoodsGroups(goods, goodsListArray, checkForExisting, dataStorage);
            }
        }

        if (!json.isNull("responseStatus")) {
            goods.responseAccepted = json.optBoolean("responseStatus");
        }

        goods.task = task;
        // This row is saved again only when checkForExisting is true, after its children were stored.
        if (checkForExisting) {
            dataStorage.createOrUpdateGoods(goods);
        }

        return goods;
    }

    /**
     * Replaces this row's stored goods-list children with those in the array. Each element is
     * passed to GoodsGroupGood.parseFromJson with true and its identifier recorded. Then, when
     * checkForExisting is true, stored children whose identifiers were not seen are deleted. An
     * SQL failure is printed, and the refresh below still runs, reloading the collection from the
     * database.
     */
    private static void parseGoodsArray(@NonNull Goods goodsGroup, @NonNull JSONArray array, boolean checkForExisting, PersistentStorage dataStorage) {
        try {
            if (checkForExisting) {
                dataStorage.getDatabaseHelper().getGoodsDao().assignEmptyForeignCollection(goodsGroup, "goodsList");
            }
            List<String> savedGoodsListIdentifiers = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject goodsGroupGoodJson = array.optJSONObject(i);
                GoodsGroupGood goodsGroupGood = GoodsGroupGood.parseFromJson(goodsGroupGoodJson, true, dataStorage, goodsGroup);
                savedGoodsListIdentifiers.add(goodsGroupGood.getIdentifier());
            }
            if (checkForExisting) {
                dataStorage.deleteGoodsListGoodsExcept(goodsGroup.getIdentifier(), savedGoodsListIdentifiers);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            if (goodsGroup.goodsList != null) {
                goodsGroup.goodsList.refreshCollection();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the same replace-and-refresh steps as parseGoodsArray to the groups collection,
     * using deleteGoodsGroupExcept.
     */
    private static void parseGoodsGroups(Goods goods, JSONArray array, boolean checkForExisting, PersistentStorage dataStorage) {
        try {
            if (checkForExisting) {
                dataStorage.getDatabaseHelper().getGoodsDao().assignEmptyForeignCollection(goods, "goodsGroups");
            }
            List<String> savedGroupsIdentifiers = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject limitationJson = array.optJSONObject(i);
                GoodsGroup goodsGroup = GoodsGroup.parseFromJson(limitationJson, true, dataStorage, goods);
                savedGroupsIdentifiers.add(goodsGroup.getIdentifier());
            }
            if (checkForExisting) {
                dataStorage.deleteGoodsGroupExcept(goods.getIdentifier(), savedGroupsIdentifiers);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            if (goods.goodsGroups != null) {
                goods.goodsGroups.refreshCollection();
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

    public int getType() {
        return type;
    }

    public Task getTask() {
        return task;
    }

    /**
     * Reads the text answer of the flat-list good at index from a fresh copy of the list. It
     * returns null if the list is null or index is past its end, for example index 3 of 3 goods.
     */
    public String getAnswer(int index) {
        List<GoodsGroupGood> goodsList = getGoodsList();
        if (goodsList != null && goodsList.size() > index) {
            return goodsList.get(index).getTextAnswer();
        }
        return null;
    }

    /**
     * Out-of-range indexes are ignored; otherwise the change goes straight to storage through
     * DataManager.INSTANCE.
     */
    public void setAnswer(String answer, int index) {
        List<GoodsGroupGood> goodsList = getGoodsList();
        if (goodsList != null && goodsList.size() > index) {
            GoodsGroupGood goodsGroupGood = goodsList.get(index);
            goodsGroupGood.setTextAnswer(answer);
            DataManager.INSTANCE.updateGoodsGroupGood(goodsGroupGood);
        }
    }

    public boolean isAnswered(int index) {
        return !StringHelper.isEmptyOrWhitespaced(getAnswer(index));
    }

    /**
     * Compares the answered count with the size of the collection that was counted, so 3 answered
     * of 3 goods gives true. When the flat list is empty and the groups collection exists but is
     * empty, 0 equals 0 and the result is true; with both collections null it is false.
     */
    boolean isAnsweredAllGoods() {
        int answered = getAnsweredGoodsCount();
        if (goodsList != null && goodsList.size() > 0) {
            return answered == goodsList.size();
        } else if (goodsGroups != null) {
            return answered == goodsGroups.size();
        }
        return false;
    }

    /**
     * A group adds one to the count only when all of its goods are answered, and the groups are
     * reloaded from the database before being read.
     */
    private int getAnsweredGoodsCount() {
        int answered = 0;
        if (goodsList != null && goodsList.size() > 0) {
            for (GoodsGroupGood goodsGroupGood : goodsList) {
                if (goodsGroupGood.isAnswered()) {
                    answered++;
                }
            }
        } else if (goodsGroups != null) {
            try {
                goodsGroups.refreshCollection();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            for (GoodsGroup goodsGroup : goodsGroups) {
                if (goodsGroup.isAnsweredAllGoods()) {
                    answered++;
                }
            }
        }
        return answered;
    }

    public boolean isAnswerRequired() {
        return true;
    }

    public boolean isAccepted() {
        return responseAccepted != null && responseAccepted;
    }

    /**
     * Returns a copy, so changes to the list do not touch the foreign collection; null when the
     * collection was never assigned.
     */
    @Nullable
    public List<GoodsGroup> getGoodsGroups() {
        if (goodsGroups != null) {
            return new ArrayList<>(goodsGroups);
        }
        return null;
    }

    @Nullable
    public List<GoodsGroupGood> getGoodsList() {
        if (goodsList != null) {
            return new ArrayList<>(goodsList);
        }
        return null;
    }

    /**
     * Yields no entries until every child is answered. It then gives one entry per flat-list good,
     * or else the entries of each group in turn. imageCount and the fixed -1, empty list and empty
     * string are passed unchanged into each entry.
     */
    List<Mission.MissionResponseEntry> getMissionResponseEntries(int imageCount) {
        List<Mission.MissionResponseEntry> result = new ArrayList<>();
        if (isAnsweredAllGoods()) {
            if (goodsList != null && goodsList.size() > 0) {
                for (GoodsGroupGood goodsGroupGood : goodsList) {
                    result.add(new Mission.MissionResponseEntry(goodsGroupGood.getIdentifier(), imageCount, -1,
                            goodsGroupGood.getAnswerObject(), goodsGroupGood.getAnswerLatitude(), goodsGroupGood.getAnswerLongitude(),
                            goodsGroupGood.getAnswerGpsTimestamp(), goodsGroupGood.getAnswerTimestamp(), Collections.emptyList(), ""));
                }
            } else if (goodsGroups != null) {
                try {
                    goodsGroups.refreshCollection();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                for (GoodsGroup goodsGroup : goodsGroups) {
                    result.addAll(goodsGroup.getMissionResponseEntries(imageCount));
                }
            }
        }
        return result;
    }
}
