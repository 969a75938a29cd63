/*
 * Holds one promotion's progress, parsed from a JSON object, and turns it into display text.
 * Fields are set only by parseFromJson and have no setters, so an instance reflects exactly one
 * JSON object. The nested Item parses the mission entries, the goods entries and the goods group
 * alike. The text builders read strings and colors through
 * AuditApplication.Companion.getInstance(), so they need the application instance to exist.
 * getCounterDetailText gives a per-good breakdown only for promotions whose logical type is
 * TYPE_AND.
 */
package ru.brilalin.audit.models;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.gk.commoncomponents.helpers.DateHelper;
import ru.gk.commoncomponents.helpers.StringHelper;

public class IncrementalPromoProgress {
	/**
	 * Select which Item counter getCounterDetailText prints. They are the only values the
	 * CounterType annotation accepts.
	 */
	public static final int COUNTER_TYPE_PURCHASED = 0;
	public static final int COUNTER_TYPE_EXPECTED = 1;
	public static final int COUNTER_TYPE_NEEDED = 2;

	/**
	 * Compared with promoLogicalType, which is read from "goodsGroupLogicalType". A missing key
	 * parses as 0, so such promotions count as TYPE_OR and get no counter details.
	 */
	public static final int TYPE_OR = 0;
	public static final int TYPE_AND = 1;
	/**
	 * Missing keys fall back to defaults: "" for the strings, 0 for the numbers, and null for the
	 * missions and goods lists when those keys are absent or not arrays. Entries in either array
	 * that are not JSON objects are skipped, so list size can be smaller than the array length.
	 */
	public static IncrementalPromoProgress parseFromJson(JSONObject json) {
		IncrementalPromoProgress incrementalPromoProgress = new IncrementalPromoProgress();
		incrementalPromoProgress.customerPointName = json.optString("customerPointName");
		JSONArray missions = json.optJSONArray("missions");
		if (missions != null) {
			incrementalPromoProgress.missions = new ArrayList<>();
			for (int i = 0; i < missions.length(); i++) {
				JSONObject mission = missions.optJSONObject(i);
				if (mission != null) {
					incrementalPromoProgress.missions.add(Item.parseFromJson(mission));
				}
			}
		}
		// A missing date key yields new Date(0), not null, so the null checks in
		// getExecutionTimeIntervalString always pass for parsed objects.
		incrementalPromoProgress.dateStart = new Date(json.optLong("dateStart", 0));
		incrementalPromoProgress.dateEnd = new Date(json.optLong("dateEnd", 0));
		incrementalPromoProgress.purchased = json.optDouble("purchased", 0);
		incrementalPromoProgress.expected = json.optDouble("expected", 0);
		incrementalPromoProgress.needed = json.optDouble("needed", 0);
		incrementalPromoProgress.receivedReward = json.optDouble("receivedReward", 0);
		incrementalPromoProgress.unitOfMeasure = json.optString("unitOfMeasure");
		incrementalPromoProgress.promoLogicalType = json.optInt("goodsGroupLogicalType");
		JSONArray goods = json.optJSONArray("goods");
		if (goods != null) {
			incrementalPromoProgress.goods = new ArrayList<>();
			for (int i = 0; i < goods.length(); i++) {
				JSONObject good = goods.optJSONObject(i);
				if (good != null) {
					incrementalPromoProgress.goods.add(Item.parseFromJson(good));
				}
			}
		}
		JSONObject goodsGroup = json.optJSONObject("goodsGroup");
		if (goodsGroup != null) {
			incrementalPromoProgress.goodsGroup = Item.parseFromJson(goodsGroup);
		}
		return incrementalPromoProgress;
	}

	private String customerPointName;
	private List<Item> missions;

	private Date dateStart;
	private Date dateEnd;

	private List<Item> goods;
	private Item goodsGroup;
	private int promoLogicalType;

	private double purchased;
	private double expected;
	private double needed;

	private double receivedReward;
	private String unitOfMeasure;

	public IncrementalPromoProgress() {

	}

	public String getCustomerPointName() {
		return customerPointName;
	}

	public List<Item> getMissions() {
		return missions;
	}

	public Date getDateStart() {
		return dateStart;
	}

	public Date getDateEnd() {
		return dateEnd;
	}

	public double getPurchased() {
		return purchased;
	}

	public double getExpected() {
		return expected;
	}

	public double getNeeded() {
		return needed;
	}

	public double getReceivedReward() {
		return receivedReward;
	}

	public String getUnitOfMeasure() {
		return unitOfMeasure;
	}

	public List<Item> getGoods() {
		return goods;
	}

	public Item getGoodsGroup() {
		return goodsGroup;
	}

	public int getPromoLogicalType() {
		return promoLogicalType;
	}

	/**
	 * Takes a color resource id and resolves it to a color int once. It appends the formatted
	 * start text, then the end text, and colors only the date substrings inside each.
	 */
	public SpannableStringBuilder getExecutionTimeIntervalString(@ColorRes int dateHighlightColor) {
		@ColorInt int color = AuditApplication.Companion.getInstance().getResources().getColor(dateHighlightColor);

		SpannableStringBuilder result = new SpannableStringBuilder();
		if (dateStart != null) {
			String dateStartString = DateHelper.formatDateWithPattern(dateStart, "dd.MM.yyyy");
			result.append(String.format(AuditApplication.Companion.getInstance().getString(R.string.mission_execution_start_date_format), dateStartString));
			// Searches from the beginning, since at this point the builder holds only the start
			// text.
			int startIndex = result.toString().indexOf(dateStartString);
			result.setSpan(new ForegroundColorSpan(color), startIndex, startIndex + dateStartString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (dateEnd != null) {
			// The search for the end date starts after the start text. If both dates format to the
			// same string, such as "01.02.2020", a search from 0 would find and recolor the start
			// date instead.
			int startIndex = result.length();
			String dateEndString = DateHelper.formatDateWithPattern(dateEnd, "dd.MM.yyyy");
			result.append(String.format(AuditApplication.Companion.getInstance().getString(R.string.mission_execution_end_date_format), dateEndString));
			int endIndex = result.toString().indexOf(dateEndString, startIndex);
			result.setSpan(new ForegroundColorSpan(color), endIndex, endIndex + dateEndString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return result;
	}

	@Nullable
	public String getMissionName() {
		// Only the first mission's name is used. An empty or missing missions list gives null.
		if (missions != null && missions.size() > 0) {
			return missions.get(0).name;
		}
		return null;
	}

	/**
	 * Builds up to three fragments. If goodsGroup is set, it adds the group format, plus the goods
	 * format when goods is non-empty. Otherwise it adds the goods list format alone. The unit
	 * fragment is added whenever unitOfMeasure is not blank. When none of these apply, the result
	 * is "" rather than null.
	 */
	@Nullable
	public String getGoodsDescription() {
		StringBuilder description = new StringBuilder();

		Resources resources = AuditApplication.Companion.getInstance().getResources();

		if (goodsGroup != null) {
			description.append(resources.getString(R.string.fragment_incremental_promo_progress_description_goods_group_format,
					goodsGroup.getName())
			);
			if (goods != null && goods.size() > 0) {
				// TextUtils.join calls Item.toString, so a good with a null name shows as an empty
				// entry between the commas.
				description.append(resources.getString(R.string.fragment_incremental_promo_progress_description_goods_group_goods_format,
						TextUtils.join(", ", goods))
				);
			}
		} else if (goods != null) {
			// Unlike the group branch, this runs for an empty goods list too, which joins to "".
			description.append(resources.getString(R.string.fragment_incremental_promo_progress_description_goods_list_format,
					TextUtils.join(", ", goods))
			);
		}

		if (!StringHelper.isEmptyOrWhitespaced(unitOfMeasure)) {
			description.append(resources.getString(R.string.fragment_incremental_promo_progress_description_unit_of_measure,
					unitOfMeasure)
			);
		}
		return description.toString();
	}

	/**
	 * Returns null unless goods were parsed and the promotion is TYPE_AND. Otherwise the text is a
	 * header line, then one "name: value (unit)" line per good. Values use the "#.#" pattern, so
	 * 3.0 prints as "3" and 12.46 as "12.5". A counterType outside the three constants gives just
	 * "\n" followed by "name:  (unit)" lines.
	 */
	@Nullable
	public String getCounterDetailText(@CounterType int counterType) {
		if (goods == null || promoLogicalType != TYPE_AND) {
			return null;
		}

		NumberFormat numberFormat = new DecimalFormat("#.#");
		StringBuilder result = new StringBuilder();
		Context context = AuditApplication.Companion.getInstance();

		switch (counterType) {
			case COUNTER_TYPE_PURCHASED:
				// Passes an empty argument so the string's value slot stays blank and only the
				// label remains.
				result.append(context.getString(R.string.fragment_incremental_promo_progress_purchased, ""));
				break;
			case COUNTER_TYPE_EXPECTED:
				result.append(context.getString(R.string.fragment_incremental_promo_progress_expected, ""));
				break;
			case COUNTER_TYPE_NEEDED:
				result.append(context.getString(R.string.fragment_incremental_promo_progress_needed, ""));
				break;
		}
		result.append("\n");
		for (Iterator<Item> iterator = goods.iterator(); iterator.hasNext(); ) {
			Item item = iterator.next();
			result.append(item.getName()).append(": ");
			switch (counterType) {
				case COUNTER_TYPE_PURCHASED:
					result.append(numberFormat.format(item.getPurchased()));
					break;
				case COUNTER_TYPE_EXPECTED:
					result.append(numberFormat.format(item.getExpected()));
					break;
				case COUNTER_TYPE_NEEDED:
					result.append(numberFormat.format(item.getNeeded()));
					break;
			}
			result.append(" (").append(item.getUnitOfMeasure()).append(")");
			// The newline goes only between entries, so the text has no trailing line break.
			if (iterator.hasNext()) {
				result.append("\n");
			}
		}
		return result.toString();
	}

	/**
	 * One mission, good or goods group entry, with its own counters and unit.
	 */
	public static class Item {
		private long id;
		private String name;

		private double purchased;
		private double expected;
		private double needed;

		private String unitOfMeasure;
		private int plan;

		/**
		 * id and name change only when their keys are present and non-null. Otherwise id stays 0
		 * and name stays null. Other missing keys give 0 or "".
		 */
		private static Item parseFromJson(JSONObject json) {
			Item item = new Item();
			if (!json.isNull("id")) {
				item.id = json.optLong("id");
			}
			if (!json.isNull("name")) {
				item.name = json.optString("name");
			}
			item.purchased = json.optDouble("purchased", 0);
			item.expected = json.optDouble("expected", 0);
			item.needed = json.optDouble("needed", 0);
			item.unitOfMeasure = json.optString("unitOfMeasure");
			item.plan = json.optInt("plan");
			return item;
		}

		public long getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public double getPurchased() {
			return purchased;
		}

		public double getExpected() {
			return expected;
		}

		public double getNeeded() {
			return needed;
		}

		public String getUnitOfMeasure() {
			return unitOfMeasure;
		}

		public int getPlan() {
			return plan;
		}

		@Override
		public String toString() {
			// Used by TextUtils.join in getGoodsDescription. It maps a null name to "" so "null"
			// never appears in the text.
			return name != null ? name : "";
		}
	}

	/**
	 * Source-retained IntDef: lint checks that callers pass one of the three counter constants. It
	 * has no runtime effect.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({COUNTER_TYPE_PURCHASED, COUNTER_TYPE_EXPECTED, COUNTER_TYPE_NEEDED})
	public @interface CounterType {
	}
}
