/*
 * Maps a goal between server JSON and an ORMLite table keyed by id. Scalar fields are stored as
 * columns, while reward, condition and progress are stored as raw JSON strings and parsed into the
 * nested model types each time a getter is called. Parsing reuses a stored goal when saving is on,
 * updates only the keys present, and writes through the goal-specific storage.
 */
package ru.brilalin.audit.models;

import android.content.res.Resources;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import ru.brilalin.audit.R;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.helpers.JsonInnerModelParser;
import ru.brilalin.audit.models.simple.SimpleModel;
import ru.gk.commoncomponents.helpers.DateHelper;

@DatabaseTable(tableName = "goals")
public class Goal {

	public static Goal parseFromJson(JSONObject json, boolean shouldSaveToDatabase, PersistentStorage persistentStorage) {
		// Unlike the category and customer parsers, only the id key is read here, with no _id
		// fallback.
		String id = json.optString("id");

		Goal goal = null;
		if (shouldSaveToDatabase) {
			goal = persistentStorage.getGoalPersistentStorage().getGoal(id);
		}
		if (goal == null) {
			goal = new Goal();
			goal.id = id;
		}

		if (!json.isNull("name")) {
			goal.title = json.optString("name");
		}
		if (!json.isNull("description")) {
			goal.description = json.optString("description");
		}
		if (!json.isNull("type")) {
			goal.type = json.optInt("type");
		}
		if (!json.isNull("dateStart")) {
			goal.startDate = new Date(json.optLong("dateStart"));
		}
		if (!json.isNull("dateEnd")) {
			goal.endDate = new Date(json.optLong("dateEnd"));
		}

		// optString turns a nested object into its JSON text, which is stored as is and parsed
		// later by the getters.
		if (!json.isNull("reward")) {
			goal.jsonReward = json.optString("reward");
		}
		if (!json.isNull("condition")) {
			goal.jsonCondition = json.optString("condition");
		}
		if (!json.isNull("progress")) {
			goal.jsonProgress = json.optString("progress");
		}

		if (shouldSaveToDatabase) {
			persistentStorage.getGoalPersistentStorage().createOrUpdateGoal(goal);
		}

		return goal;
	}


	public static final String FIELD_ID = "id";

	@DatabaseField(columnName = FIELD_ID,
			id = true)
	private String id;

	@DatabaseField
	private int type;

	@DatabaseField
	private String title,
			description;

	@DatabaseField
	private Date startDate,
			endDate;

	@DatabaseField
	private String jsonReward,
			jsonCondition,
			jsonProgress;


	public Goal() {
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public int getType() {
		return type;
	}

	@Nullable
	public Reward getReward() {
		// Parses the stored JSON again on every call, so each call returns a new Reward or null.
		return JsonInnerModelParser.parseModel(jsonReward, new TypeToken<Reward>() {});
	}

	@Nullable
	public Condition getCondition() {
		return JsonInnerModelParser.parseModel(jsonCondition, new TypeToken<Condition>() {});
	}

	@Nullable
	public Progress getProgress() {
		return JsonInnerModelParser.parseModel(jsonProgress, new TypeToken<Progress>() {});
	}

	/**
	 * Appends a formatted start date, then an end date, each as dd.MM.yyyy and only when set; with
	 * neither, the builder is empty.
	 */
	public StringBuilder getGoalTimeIntervalString(Resources resources) {
		StringBuilder goalIntervalStringBuilder = new StringBuilder();
		if (startDate != null) {
			// For example, a start date of 5 March 2024 becomes "05.03.2024" before it is inserted
			// into the format string.
			String strDateFrom = DateHelper.formatDateWithPattern(startDate, "dd.MM.yyyy");
			goalIntervalStringBuilder.append(String.format(resources.getString(R.string.mission_execution_start_date_format), strDateFrom));
		}

		if (endDate != null) {
			String strDateTill = DateHelper.formatDateWithPattern(endDate, "dd.MM.yyyy");
			goalIntervalStringBuilder.append(String.format(resources.getString(R.string.mission_execution_end_date_format), strDateTill));
		}

		return goalIntervalStringBuilder;
	}


	/**
	 * Reward details decoded by Gson from the stored reward JSON; type is compared with
	 * TYPE_THRESHOLD or TYPE_STEP.
	 */
	public static class Reward {

		public static final int TYPE_THRESHOLD = 0,
								 TYPE_STEP = 1;

		private int type,
				count,
				amount,
				destType;

		public int getType() {
			return type;
		}

		public int getCount() {
			return count;
		}

		public int getAmount() {
			return amount;
		}

		public int getDestType() {
			return destType;
		}
	}

	public static class ConditionTemplate {

		/**
		 * Gson fills this field from the missionTemplate key.
		 */
		@SerializedName("missionTemplate")
		private SimpleModel template;

		/**
		 * Boxed types let Gson leave these null when the JSON omits them, which a plain int would
		 * turn into 0.
		 */
		private Integer count,
						approvedTemplatesCount;

		public SimpleModel getTemplate() {
			return template;
		}
		public Integer getCount() {
			return count;
		}

		public Integer getApprovedTemplatesCount() {
			return approvedTemplatesCount;
		}
	}

	public static class Condition {

		private int type,
					count;

		/**
		 * Gson fills the template list from the list key; it is null when the key is absent.
		 */
		@SerializedName("list")
		private List<ConditionTemplate> templateList;

		public int getType() {
			return type;
		}

		public int getCount() {
			return count;
		}

		public List<ConditionTemplate> getTemplateList() {
			return templateList;
		}
	}

	public static class Progress {

		private int fulfilCount;
		/**
		 * Boxed so an absent total can be told apart from a real zero.
		 */
		private Integer totalApprovedTemplatesCount;
		private int percent;

		public int getFulfilCount() {
			return fulfilCount;
		}

		public int getPercent() {
			return percent;
		}

		public Integer getTotalApprovedTemplatesCount() {
			return totalApprovedTemplatesCount;
		}
	}
}
