/*
 * Holds bonus figures read from one JSON object: three plain counts plus two lists of level rates.
 * Each Rate pairs a bonus level with a threshold amount and a key, and one Rate type serves both
 * lists; its amount comes from ratingLevel in the rating list and from moneyLevel in the money
 * list.
 */
package ru.brilalin.audit.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BonusRates {

	public static class Rate {

		private String key;
		private int bonuses,
				amount;

		public String getKey() {
			return key;
		}

		public int getBonuses() {
			return bonuses;
		}

		public int getAmount() {
			return amount;
		}
	}

	public static BonusRates parseFromJson(JSONObject jsonObject) {
		final BonusRates bonusRates = new BonusRates();
		// optInt gives 0 for a missing or non-numeric key, so absent totals read as zero; the
		// count is read from the key bonus.
		bonusRates.deposit = jsonObject.optInt("deposit");
		bonusRates.rating = jsonObject.optInt("rating");
		bonusRates.bonuses = jsonObject.optInt("bonus");

		// When the array is missing, null or not an array, ratingRates stays null and
		// getRatingRates hands out an empty list instead.
		if (!jsonObject.isNull("bonusRatingLevels")) {
			JSONArray bonusRatingLevels = jsonObject.optJSONArray("bonusRatingLevels");
			if (bonusRatingLevels != null) {
				bonusRates.ratingRates = new ArrayList<>();
				for (int i=0; i<bonusRatingLevels.length(); i++) {
					JSONObject obj = bonusRatingLevels.optJSONObject(i);
					Rate rate = new Rate();
					rate.bonuses = obj.optInt("bonusLevel");
					rate.amount = obj.optInt("ratingLevel");
					rate.key = obj.optString("key");
					bonusRates.ratingRates.add(rate);
				}
			}
		}

		if (!jsonObject.isNull("bonusMoneyLevels")) {
			JSONArray bonusMoneyLevels = jsonObject.optJSONArray("bonusMoneyLevels");
			if (bonusMoneyLevels != null) {
				bonusRates.moneyRates = new ArrayList<>();
				for (int i=0; i<bonusMoneyLevels.length(); i++) {
					JSONObject obj = bonusMoneyLevels.optJSONObject(i);
					Rate rate = new Rate();
					rate.bonuses = obj.optInt("bonusLevel");
					rate.amount = obj.optInt("moneyLevel");
					rate.key = obj.optString("key");
					bonusRates.moneyRates.add(rate);
				}
			}
		}

		return bonusRates;
	}

	private int deposit,
			rating,
			bonuses;
	private List<Rate> moneyRates,
			ratingRates;

	public int getDeposit() {
		return deposit;
	}

	public int getRating() {
		return rating;
	}

	public int getBonuses() {
		return bonuses;
	}

	public List<Rate> getMoneyRates() {
		// When nothing was parsed, each call returns a new empty list, so adding to it stores
		// nothing in this object.
		return moneyRates != null? moneyRates: new ArrayList<Rate>();
	}

	public List<Rate> getRatingRates() {
		return ratingRates != null? ratingRates: new ArrayList<Rate>();
	}
}
