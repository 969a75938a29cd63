/*
 * Stores one audit question and its answer as an ORMLite row, builds it from server JSON and turns
 * the answer into response entries for upload. The companion parseFromJson either creates a new
 * question or loads a stored one and overwrites only the fields present in the JSON, then saves
 * it. The answer lives in a different column depending on type, and each answer setter also
 * records the device location and an answer timestamp. isAnswered, isCompleted and
 * isCommentRequired check the answer, comment and attachments, and most of these checks are
 * relaxed when the question's mission block is not primary. Multi-answer questions hold child
 * copies created by addChildQuestion, and getMissionResponseEntries flattens the parent and its
 * children into one list.
 */
package ru.brilalin.audit.models.mission

import android.text.TextUtils
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.j256.ormlite.dao.ForeignCollection
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable
import com.nostra13.universalimageloader.core.ImageLoader
import java.io.File
import java.sql.SQLException
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.brilalin.audit.datamanager.DataManager
import ru.brilalin.audit.datamanager.persistent.PersistentStorage
import ru.brilalin.audit.extensions.EMPTY
import ru.brilalin.audit.geolocation.LocationManager
import ru.brilalin.audit.helpers.SortableId
import ru.brilalin.audit.models.interfaces.MissionAnswerableEntry
import ru.brilalin.audit.models.product.TaskProduct
import ru.gk.commoncomponents.helpers.DateHelper
import ru.gk.commoncomponents.helpers.StringHelper

/**
 * Yes/no and action answers live in booleanAnswer, date and time answers in dateAnswerTimestamp,
 * checkbox answers as JSON array text in textAnswer, and all other types as plain text in
 * textAnswer.
 */
@DatabaseTable(tableName = "questions")
class Question() : FileAttachmentEntity(), MissionAnswerableEntry, SortableId {

    /**
     * Primary key; child copies get the parent's identifier plus "_" and their index, e.g. "q7_2".
     */
    @DatabaseField(columnName = "identifier", id = true)
    var identifier: String? = null
        private set
    
    /**
     * Sibling order; the childQuestions collection is sorted by this column, and addChildQuestion
     * takes the last child's index plus one.
     */
    @DatabaseField(columnName = "index")
    var index = 0
    
    /**
     * One of the TYPE_* constants; it selects which answer field isAnswered, isCommentRequired and
     * getMissionResponseEntries read.
     */
    @DatabaseField(columnName = "type")
    var type = 0
        private set

    /**
     * One of the ATTRIBUTE_* constants; only ATTRIBUTE_SALES_REPRESENTATIVE is tested here, to
     * preselect a single variant in parseFromJson.
     */
    @DatabaseField(columnName = "attribute")
    var attribute = 0
        private set

    @DatabaseField(columnName = "question")
    var question: String? = null
        private set
    
    /**
     * For checkbox this is a JSON array of the selected values, decoded by getTextAnswers; for
     * dropdown and radio it holds the chosen variant text.
     */
    @DatabaseField(columnName = "textAnswer")
    private var textAnswer: String? = null
    
    /**
     * When non-null, getMissionResponseEntries sends the text answer together with this id,
     * whatever the type.
     */
    @DatabaseField(columnName = "textAnswerId")
    var textAnswerId: String? = null

    /**
     * Position of the chosen text in variants; a dropdown counts as answered only when this is
     * set.
     */
    @DatabaseField(columnName = "textAnswerIndex")
    private var textAnswerIndex: Int? = null

    /**
     * Null means unanswered for yes/no; for action the setter stores null as false.
     */
    @DatabaseField(columnName = "booleanAnswer")
    private var booleanAnswer: Boolean? = null

    /**
     * Epoch milliseconds; for TYPE_TIME only its hour and minute are sent.
     */
    @DatabaseField(columnName = "dateAnswerTimestamp")
    private var dateAnswerTimestamp: Long? = null

    /**
     * The location and timestamp columns below are filled by setAnswerCoordinatesAndTime, cleared
     * by clearAnswers and copied into each response entry.
     */
    @DatabaseField(columnName = "answerLongitude")
    private var answerLongitude: Double? = null

    @DatabaseField(columnName = "answerLatitude")
    private var answerLatitude: Double? = null

    @DatabaseField(columnName = "answerGpsTimestamp")
    private var answerGpsTimestamp: Long? = null

    /**
     * Set from the current time in the parent mission's base point timezone, not from the GPS fix.
     */
    @DatabaseField(columnName = "answerTimestamp")
    private var answerTimestamp: Long? = null

    /**
     * Stored as a serialized array; a JSON "answers" array holding only one empty string leaves
     * this field unchanged.
     */
    @DatabaseField(columnName = "variants", dataType = DataType.SERIALIZABLE)
    var variants: Array<String>? = null
        private set

    /**
     * Ids for the entries of variants at the same positions; the preselection in parseFromJson
     * takes element 0 of both arrays together.
     */
    @DatabaseField(columnName = "variantsIds", dataType = DataType.SERIALIZABLE)
    var variantsIds: Array<String>? = null
        private set

    /**
     * Upper bound for numeric answers; null is treated as Int.MAX_VALUE in isAnswered.
     */
    @DatabaseField(columnName = "number_max")
    var numberMax: Int? = null

    /**
     * Lower bound for numeric answers; null is treated as Int.MIN_VALUE in isAnswered.
     */
    @DatabaseField(columnName = "number_min")
    var numberMin: Int? = null

    /**
     * Kept as raw JSON text and decoded again on every getTaskUUIDs call.
     */
    @DatabaseField(columnName = "jsonTaskUUIDs")
    private var jsonTaskUUIDs: String? = null

    /**
     * Raw JSON text decoded by getFormulaIntervals on each call.
     */
    @DatabaseField(columnName = "jsonIntervals")
    private var jsonIntervals: String? = null

    /**
     * Raw JSON text decoded by getFormulaThresholds on each call.
     */
    @DatabaseField(columnName = "jsonThresholds")
    private var jsonThresholds: String? = null

    /**
     * The getter ANDs the stored flag with isBlockPrimary, so a question in a non-primary block
     * reads as not required even when the column holds true.
     */
    @DatabaseField(columnName = "isAnswerRequired")
    var isAnswerRequired = false
        get() = field && isBlockPrimary
        private set

    @DatabaseField(columnName = "isMultiAnswer")
    var isMultiAnswer = false
        private set

    /**
     * Filled from "responseStatus"; isAccepted treats null as not accepted.
     */
    @DatabaseField(columnName = "responseAccepted")
    private var responseAccepted: Boolean? = null

    /**
     * Has no database column, so the value lives only on this in-memory instance.
     */
    var isLastChild = false

    /**
     * The setter strips characters up to and including space from both ends, so "  ok\n" is stored
     * as "ok".
     */
    @DatabaseField(columnName = "comment")
    var comment: String = ""
        set(value) {
            field = value.trim { it <= ' ' }
        }

    /**
     * File name of the video preview image, set by parseFromJson.
     */
    @DatabaseField(columnName = "thumbnail")
    var thumbnail: String = ""
        get() = field
    @DatabaseField(columnName = "video")
    var video: String = ""
        get() = field


    /**
     * JSON array of answer values, as strings, for which a comment may be given; yes/no answers
     * are matched as "true" or "false".
     */
    @DatabaseField(columnName = "commentOptional")
    private var commentOptional: String = "[]"
    /**
     * JSON array of answer values for which a comment must be given; checked before
     * commentOptional in isCommentRequired.
     */
    @DatabaseField(columnName = "commentRequired")
    private var commentRequired: String = "[]"

    /**
     * Not persisted; getAvailableAttachments fills it from jsonAvailableAttachments on first use
     * and keeps it for later calls.
     */
    private var availableAttachments: AvailableAttachments? = null

    @DatabaseField(columnName = "autoCalculation")
    var autoCalculation = false
        private set

    /**
     * Eager collection of attached files ordered by id; getResponseFiles returns a copy of it.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "id")
    private var responseFiles: ForeignCollection<AttachmentFile>? = null

    /**
     * Eager collection of child copies ordered by index; getChildQuestions exposes it only while
     * isMultiAnswer is true.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "index")
    private var childQuestions: ForeignCollection<Question>? = null

    /**
     * Set only on child copies made by addChildQuestion; child copies carry no task or product of
     * their own and reach them through this parent.
     */
    @DatabaseField(columnDefinition = "integer references questions(identifier) on delete cascade", foreign = true)
    var parentQuestion: Question? = null
        private set

    /**
     * Set by the task overload of parseFromJson and cleared by the product overload.
     */
    @DatabaseField(columnDefinition = "integer references tasks(identifier) on delete cascade", foreign = true)
    var task: Task? = null
        private set

    /**
     * Set by the product overload of parseFromJson; getParentTask uses its task when neither task
     * nor parentQuestion is set.
     */
    @DatabaseField(columnDefinition = "integer references products(identifier) on delete cascade", foreign = true)
    var product: TaskProduct? = null

    @DatabaseField(columnName = "formulaCounter")
    var formulaCounter = 0

    var runtimeIndex = 0

    // A child question without its own task follows its parent's block. Otherwise, without a task
    // or mission block the question counts as belonging to a primary block
    val isBlockPrimary: Boolean by lazy {
        if (task == null) {
            // The parent is reloaded from storage by id; if no row is found, the code falls
            // through to the task checks.
            parentQuestion?.identifier?.let { parentId ->
                DataManager.persistentStorage.getQuestion(parentId)?.let { return@lazy it.isBlockPrimary }
            }
        }
        if (task != null) {
            DataManager.persistentStorage.databaseHelper.taskDao.refresh(task)
        }
        if (task?.missionBlock != null) {
            DataManager.persistentStorage.databaseHelper.missionBlockDao.refresh(task!!.missionBlock)
        }

        // With no task, or a task without a mission block, the question counts as primary.
        task?.missionBlock?.isPrimary ?: true
    }


    /**
     * Copies only the question's definition; answers, comment, files, number bounds, formula JSON,
     * video, task and product are left at their defaults.
     */
    constructor(sourceQuestion: Question, identifier: String, index: Int) : this() {
        this.identifier = identifier
        this.index = index
        this.type = sourceQuestion.type
        this.attribute = sourceQuestion.attribute
        this.question = sourceQuestion.question

        // The arrays are cloned so that the copy and the source never share one array instance.
        sourceQuestion.variants?.let {
            variants = sourceQuestion.variants!!.clone()
        }

        sourceQuestion.variantsIds?.let {
            variantsIds = sourceQuestion.variantsIds!!.clone()
        }

        // Read through the getter, so a copy of a question in a non-primary block stores false
        // here.
        this.isAnswerRequired = sourceQuestion.isAnswerRequired
        this.isMultiAnswer = sourceQuestion.isMultiAnswer
        this.jsonAvailableAttachments = sourceQuestion.jsonAvailableAttachments
        this.commentOptional = sourceQuestion.commentOptional
        this.commentRequired = sourceQuestion.commentRequired
    }

    /**
     * Builds the child id from the source id and the index, e.g. source "abc" with index 3 gives
     * "abc_3".
     */
    constructor(sourceQuestion: Question, index: Int) : this(
        sourceQuestion, sourceQuestion.identifier + "_" + index, index
    )

    override val sortableId: String?
        get() = identifier

    /**
     * Null is returned as EMPTY, so callers never see null.
     */
    fun getTextAnswer(): String {
        return textAnswer ?: String.EMPTY
    }

    /**
     * Only these setters record location and time; direct field writes in parseFromJson and
     * clearAnswers do not.
     */
    fun setTextAnswer(textAnswer: String) {
        this.textAnswer = textAnswer

        setAnswerCoordinatesAndTime()
    }

    fun getDateAnswerTimestamp(): Long? {
        return dateAnswerTimestamp
    }

    fun setDateAnswerTimestamp(dateAnswerTimestamp: Long?) {
        this.dateAnswerTimestamp = dateAnswerTimestamp

        setAnswerCoordinatesAndTime()
    }

    fun getTextAnswerIndex(): Int? {
        return textAnswerIndex
    }

    fun setTextAnswerIndex(textAnswerIndex: Int?) {
        this.textAnswerIndex = textAnswerIndex

        setAnswerCoordinatesAndTime()
    }

    fun getBooleanAnswer(): Boolean? {
        return booleanAnswer
    }

    /**
     * For action questions both null and false are stored as false, and isAnswered counts only
     * true.
     */
    fun setBooleanAnswer(booleanAnswer: Boolean?) {
        this.booleanAnswer = if (type == TYPE_ACTION) booleanAnswer == true else booleanAnswer

        setAnswerCoordinatesAndTime()
    }

    private val isPhotoAnswerAttached: Boolean
        get() = getImageResponseFiles().size > 0

    private val isAudioAnswerAttached: Boolean
        get() = getAudioResponseFiles().size > 0

    /**
     * First decides whether the type-specific field holds an answer, then combines comment
     * validity and required photo or audio into withoutBoundErrors. Outside a primary block, a
     * question that is not a number question always returns true, even with nothing entered.
     */
    val isAnswered: Boolean
        get() {

            val isAnswered = when (type) {
                TYPE_YES_NO -> booleanAnswer != null
                // The whole text must be digits with an optional fraction: "12" and "12.5" pass,
                // while "-3", "1e3" and " 12" do not.
                TYPE_NUMBER -> !StringHelper.isEmptyOrWhitespaced(getTextAnswer()) && """\d+(\.\d+)?""".toRegex().matches(getTextAnswer())
                TYPE_DROPDOWN -> textAnswerIndex != null && !StringHelper.isEmptyOrWhitespaced(textAnswer)
                TYPE_TEXT, TYPE_RADIO -> !StringHelper.isEmptyOrWhitespaced(textAnswer)
                TYPE_DATE, TYPE_TIME -> dateAnswerTimestamp != null
                TYPE_FILE -> responseFiles?.isNotEmpty() == true
                TYPE_ACTION -> booleanAnswer != null && booleanAnswer == true
                TYPE_CHECKBOX -> getTextAnswers().isNotEmpty()
                else -> !StringHelper.isEmptyOrWhitespaced(textAnswer)
            }
            val commentValid = isCommentValid

            val photoAnswered = !isPhotoAttachmentRequired() || isPhotoAnswerAttached
            val audioAnswered = !isAudioAttachmentRequired() || isAudioAnswerAttached

            val withoutBoundErrors = commentValid && photoAnswered && audioAnswered

            if (!isBlockPrimary && type == TYPE_NUMBER) {
                // toIntOrNull fails for fractional text, so "12.5" skips the range check (true);
                // with min 1 and max 10, "15" gives false.
                val number = getTextAnswer().toIntOrNull()
                    ?.let { it in (numberMin
                        ?: Int.MIN_VALUE)..(numberMax ?: Int.MAX_VALUE) } ?: true
                // This reduces to "answered but out of range"; otherwise the result is
                // withoutBoundErrors, which outside a primary block is true.
                return if (isAnswered && !(isAnswered && number)) {
                    false
                } else {
                    withoutBoundErrors
                }
            } else if (isBlockPrimary && type == TYPE_NUMBER) {
                val number = getTextAnswer().toIntOrNull()
                    ?.let { it in (numberMin
                            ?: Int.MIN_VALUE)..(numberMax ?: Int.MAX_VALUE) } ?: true
                // && binds tighter than ||, so this reads as (required and unanswered) or out of
                // range.
                return if (isAnswerRequired && !isAnswered || !number) {
                    false
                } else {
                    withoutBoundErrors
                }
            } else if (isBlockPrimary && (isAnswerRequired && !isAnswered || !withoutBoundErrors)) {
                return false
            }
            return true
        }

    /**
     * A required photo takes precedence over audio here, so audio is not checked when a photo is
     * required, although isAnswered already checks both. A multi-answer question also needs every
     * child complete, and with no children all() is true.
     */
    fun isCompleted(): Boolean {
        val attachmentAnswered = if (isPhotoAttachmentRequired()) {
            isPhotoAnswerAttached
        } else if (isAudioAttachmentRequired()) {
            isAudioAnswerAttached
        } else {
            true
        }

        var isCompleted = isAnswered && attachmentAnswered && isCommentValid

        if (isMultiAnswer) {
            isCompleted = isCompleted && getChildQuestions().all { it.isCompleted() }
        }

        return isCompleted
    }


    /**
     * Counts the question itself plus its answered children, e.g. an answered parent with 2 of 3
     * children answered gives 3.
     */
    fun getAnsweredCounter(): Int {
        return (if (isAnswered) 1 else 0) + if (isMultiAnswer) {
            getChildQuestions().count { it.isAnswered }
        } else {
            0
        }
    }

    fun isAccepted(): Boolean {
        return responseAccepted != null && responseAccepted == true
    }

    @AvailableAttachments.AttachmentRequirement
    private fun getPhotoAttachmentRequirement(): Int {
        // Without attachment JSON, no attachment is required or available.
        return getAvailableAttachments()?.image
            ?: AvailableAttachments.ATTACHMENT_NOT_REQUIRED
    }

    fun isPhotoAttachmentAvailable(): Boolean {
        return getPhotoAttachmentRequirement() == AvailableAttachments.ATTACHMENT_OPTIONAL || getPhotoAttachmentRequirement() == AvailableAttachments.ATTACHMENT_REQUIRED
    }

    /**
     * A photo is required only in a primary block, while isPhotoAttachmentAvailable ignores the
     * block.
     */
    fun isPhotoAttachmentRequired(): Boolean {
        return getPhotoAttachmentRequirement() == AvailableAttachments.ATTACHMENT_REQUIRED && isBlockPrimary
    }

    @AvailableAttachments.AttachmentRequirement
    private fun getAudioAttachmentRequirement(): Int {
        return getAvailableAttachments()?.audio ?: AvailableAttachments.ATTACHMENT_NOT_REQUIRED
    }

    fun isAudioAttachmentAvailable(): Boolean {
        return getAudioAttachmentRequirement() == AvailableAttachments.ATTACHMENT_OPTIONAL || getAudioAttachmentRequirement() == AvailableAttachments.ATTACHMENT_REQUIRED
    }

    /**
     * Same rule as for photos: required only when the JSON says so and the block is primary.
     */
    fun isAudioAttachmentRequired(): Boolean {
        return getAudioAttachmentRequirement() == AvailableAttachments.ATTACHMENT_REQUIRED && isBlockPrimary
    }

    /**
     * The task is refreshed so its description fields are loaded; child copies without a task ask
     * their parent, and a question with neither gets null.
     */
    fun getFullDescription(): String? {
        return when {
            task != null -> {
                DataManager.persistentStorage
                    .refreshTask(task!!)
                task!!.fullDescription
            }
            parentQuestion != null -> {
                parentQuestion!!.getFullDescription()
            }
            else -> {
                null
            }
        }
    }

    /**
     * Resolved the same way as getFullDescription: from the task if set, otherwise from the
     * parent, otherwise null.
     */
    fun getShortDescription(): String? {
        return when {
            task != null -> {
                DataManager.persistentStorage
                    .refreshTask(task!!)
                task!!.shortDescription
            }
            parentQuestion != null -> {
                parentQuestion!!.getShortDescription()
            }
            else -> {
                null
            }
        }
    }

    /**
     * Photos come from the task, or from the parent for child copies.
     */
    fun getTaskPhotos(): Array<String>? {
        return when {
            task != null -> {
                DataManager.persistentStorage
                    .refreshTask(task!!)
                task!!.taskInfoPhotos
            }
            parentQuestion != null -> {
                parentQuestion!!.getTaskPhotos()
            }
            else -> {
                null
            }
        }
    }

    /**
     * Blank or missing text gives null; malformed JSON makes Gson throw, because no exception is
     * caught here.
     */
    fun getTaskUUIDs(): List<String>? {
        return if (StringHelper.isEmptyOrWhitespaced(jsonTaskUUIDs)) {
            null
        } else {
            Gson().fromJson(
                jsonTaskUUIDs,
                object : TypeToken<List<String?>?>() {}.type
            )
        }
    }

    /**
     * Decoded on each call into FormulaThreshold objects, with the same blank-to-null rule.
     */
    fun getFormulaThresholds(): List<FormulaThreshold>? {
        return if (StringHelper.isEmptyOrWhitespaced(jsonThresholds)) {
            null
        } else {
            Gson().fromJson<List<FormulaThreshold>>(
                jsonThresholds,
                object : TypeToken<List<FormulaThreshold?>?>() {}.type
            )
        }
    }

    /**
     * Decoded on each call into FormulaInterval objects, with the same blank-to-null rule.
     */
    fun getFormulaIntervals(): List<FormulaInterval>? {

        return if (StringHelper.isEmptyOrWhitespaced(jsonIntervals)) {
            null
        } else {
            Gson().fromJson<List<FormulaInterval>>(
                jsonIntervals,
                object : TypeToken<List<FormulaInterval?>?>() {}.type
            )
        }
    }

    /**
     * Order of resolution: own task, then the refreshed parent's task (recursively), then the
     * refreshed product's task. Whatever is found is refreshed before it is returned.
     */
    private fun getParentTask(): Task? {
        val persistentStorage = DataManager.persistentStorage
        val task = when {
            this.task != null -> {
                this.task
            }
            parentQuestion != null -> {
                persistentStorage.refreshQuestion(parentQuestion!!)
                parentQuestion!!.getParentTask()
            }
            product != null -> {
                persistentStorage.refreshTaskProduct(product!!)
                product!!.task
            }
            else -> {
                null
            }
        }
        if (task != null) {
            persistentStorage.refreshTask(task)
        }
        return task
    }

    /**
     * isCommentRequired:
     * <p>null - комментарий не требуется, поле комментирования недоступно
     * <p>true - комментарий обязателен
     * <p>false - комментарий опционален
     */

    fun isCommentRequired(): Boolean? {

        // For choice types, the current answer decides the result: a value in commentRequired
        // gives true, otherwise a value in commentOptional gives false, otherwise null. Other
        // types ignore the answer and look only at whether the lists are empty. Any parse failure
        // logs both JSON strings and returns null. Example: yes/no with commentRequired ["false"]
        // and answer false gives true.
        try {
            return when (type) {
                TYPE_YES_NO, TYPE_DROPDOWN, TYPE_ACTION, TYPE_CHECKBOX, TYPE_RADIO -> {
                    val requiredOptions = when (type) {
                        // An unanswered yes/no or action question matches neither list, so it ends
                        // as null.
                        TYPE_YES_NO, TYPE_ACTION -> booleanAnswer != null && Gson().fromJson<List<String?>>(
                            commentRequired,
                            object : TypeToken<List<String?>?>() {}.type
                        ).contains(
                            booleanAnswer.toString()
                        )
                        // Any one selected checkbox value found in the list is enough; the JSON is
                        // parsed again for each selected value.
                        TYPE_CHECKBOX -> getTextAnswers().find { Gson().fromJson<List<String?>>(
                            commentRequired,
                            object : TypeToken<List<String?>?>() {}.type
                        ).contains(
                            it
                        ) } != null
                        else -> Gson().fromJson<List<String?>>(
                            commentRequired,
                            object : TypeToken<List<String?>?>() {}.type
                        ).contains(
                            textAnswer
                        )
                    }
                    if (requiredOptions) {
                        true
                    } else {
                        when (type) {
                            TYPE_YES_NO, TYPE_ACTION -> booleanAnswer != null && Gson().fromJson<List<String?>>(
                                commentOptional,
                                object : TypeToken<List<String?>?>() {}.type
                            ).contains(
                                booleanAnswer.toString()
                            )
                            TYPE_CHECKBOX -> getTextAnswers().find { Gson().fromJson<List<String?>>(
                                commentOptional,
                                object : TypeToken<List<String?>?>() {}.type
                            ).contains(
                                it
                            ) } != null
                            else -> Gson().fromJson<List<String?>>(
                                commentOptional,
                                object : TypeToken<List<String?>?>() {}.type
                            ).contains(
                                textAnswer
                            )
                        }.let {
                            // A match in the optional list gives false (comment allowed), and no
                            // match gives null (no comment field).
                            if(it) {
                                false
                            } else {
                                null
                            }
                        }
                    }
                }

                else -> {
                    // Types without choices: a non-empty required list gives true, otherwise a
                    // non-empty optional list gives false, and two empty lists give null.
                    if (Gson().fromJson<List<String?>>(
                            commentRequired,
                            object : TypeToken<List<String?>?>() {}.type
                        ).isNotEmpty()
                    ) {
                        true
                    } else Gson().fromJson<List<String?>>(
                        commentOptional,
                        object : TypeToken<List<String?>?>() {}.type
                    ).isEmpty().let { if (it) null else false }
                }
            }
        } catch (e: Throwable) {
            Crashlytics.log(0, "isCommentRequired" , commentOptional)
            Crashlytics.log(0, "isCommentRequired" , commentRequired)
            Crashlytics.logException(e)
            return null
        }
    }

    /**
     * A comment is valid when none is expected (null), when it is optional, when it is non-empty,
     * or when the block is not primary; a required empty comment in a primary block fails.
     */
    private val isCommentValid: Boolean
        get() = isCommentRequired()?.let { !it || !TextUtils.isEmpty(comment) || !isBlockPrimary } ?: true

    /**
     * Plain text or malformed JSON in textAnswer throws inside Gson and is turned into an empty
     * list by the catch.
     */
    fun getTextAnswers(): List<String> {
        return try {
            Gson().fromJson<List<String>>(
                textAnswer,
                object : TypeToken<List<String?>?>() {}.type
            )
        } catch (e: Throwable) {
            ArrayList()
        }
    }

    /**
     * Blank JSON leaves the cache null, so the check runs again on every call; after the first
     * decode the cached object is reused.
     */
    private fun getAvailableAttachments(): AvailableAttachments? {
        if (availableAttachments == null && !StringHelper.isEmptyOrWhitespaced(jsonAvailableAttachments)) {
            availableAttachments =
                Gson().fromJson(jsonAvailableAttachments, AvailableAttachments::class.java)
        }

        return availableAttachments
    }


    /**
     * Raw JSON object with "audio" and "image" requirement levels, decoded into
     * AvailableAttachments.
     */
    @DatabaseField(columnName = "jsonAvailableAttachments")
    private var jsonAvailableAttachments: String? = null

    /**
     * Returns a snapshot, so callers can iterate while the foreign collection changes.
     */
    override fun getResponseFiles(): List<AttachmentFile> {
        return if (responseFiles != null) ArrayList(responseFiles) else emptyList()
    }

    /**
     * Links the file to this question. For a file question, the first attachment (the list is
     * still empty) also stamps location and time and saves the question.
     */
    override fun setParentEntity(attachmentFile: AttachmentFile) {
        attachmentFile.question = this
        if (type == TYPE_FILE && getResponseFiles().isEmpty()) {
            setAnswerCoordinatesAndTime()
            DataManager.persistentStorage
                .updateQuestion(this)
        }
    }

    override fun refresh(persistentStorage: PersistentStorage) {
        persistentStorage.refreshQuestion(this)
    }

    /**
     * Child rows are hidden while isMultiAnswer is false, even if they exist in storage.
     */
    fun getChildQuestions(): List<Question> {
        return if (isMultiAnswer && childQuestions != null) ArrayList(childQuestions) else emptyList()
    }

    /**
     * The new index follows the last child in index order, so children 0, 1 and 3 give 4 and the
     * id "<parent>_4". The parent is refreshed after the insert so its eager childQuestions
     * collection includes the new row.
     */
    fun addChildQuestion(persistentStorage: PersistentStorage): Question {
        val childQuestions = getChildQuestions()

        val index = if (childQuestions.isNotEmpty()) {
            childQuestions[childQuestions.size - 1].index + 1
        } else {
            0
        }

        val childQuestion = Question(this, index)
        childQuestion.parentQuestion = this
        persistentStorage.createOrUpdateQuestion(childQuestion)
        persistentStorage.refreshQuestion(this)
        persistentStorage.refreshQuestion(childQuestion)
        return childQuestion
    }

    /**
     * Deletes by identifier, then refreshes this question so the removed child drops out of
     * childQuestions.
     */
    fun deleteChildQuestion(
        childQuestion: Question,
        persistentStorage: PersistentStorage
    ) {
        persistentStorage.deleteQuestion(childQuestion.identifier)
        persistentStorage.refreshQuestion(this)
    }

    /**
     * Coordinates and GPS time are overwritten only when a last location exists, otherwise the
     * earlier ones stay. answerTimestamp is always set, which walks up to the mission for its
     * timezone.
     */
    private fun setAnswerCoordinatesAndTime() {
        if (LocationManager.lastDeviceLocation != null) {
            val lastDeviceLocation = LocationManager.lastDeviceLocation
            answerLatitude = lastDeviceLocation?.latitude
            answerLongitude = lastDeviceLocation?.longitude
            answerGpsTimestamp = lastDeviceLocation?.time
        }
        answerTimestamp =
            DateHelper.getCurrentTimestampAccordingToMissionBasePointTimezone(
                getParentMissionBasePointTimezone()
            )
    }

    /**
     * Resets the text, index, boolean, location and time fields and saves; action questions go
     * back to false, which isAnswered counts as unanswered. dateAnswerTimestamp, textAnswerId,
     * comment and files stay as they are.
     */
    fun clearAnswers(persistentStorage: PersistentStorage) {
        textAnswer = null
        textAnswerIndex = null
        booleanAnswer = if (type == TYPE_ACTION) false else null
        answerLongitude = null
        answerLatitude = null
        answerGpsTimestamp = null
        answerTimestamp = null
        persistentStorage.updateQuestion(this)
    }

    /**
     * Decoded by Gson from jsonAvailableAttachments; a missing key keeps 0, which is
     * ATTACHMENT_NOT_REQUIRED.
     */
    class AvailableAttachments {

        @AttachmentRequirement
        @SerializedName("audio")
        var audio: Int = 0
            private set

        @AttachmentRequirement
        @SerializedName("image")
        var image: Int = 0
            private set

        /**
         * Source-retention marker for ints that hold one of the companion's ATTACHMENT_* levels;
         * it has no runtime effect.
         */
        @Retention(AnnotationRetention.SOURCE)
        annotation class AttachmentRequirement

        companion object {

            const val ATTACHMENT_NOT_REQUIRED = 0
            const val ATTACHMENT_OPTIONAL = 1
            const val ATTACHMENT_REQUIRED = 2
        }
    }

    /**
     * Refreshes the mission block and then the mission, because both may hold only ids; with no
     * reachable task the result is null.
     */
    override fun getParentMission(): Mission? {
        val persistentStorage = DataManager.persistentStorage
        return getParentTask()?.let {
            val missionBlock = it.missionBlock
            persistentStorage.refreshMissionBlock(missionBlock)
            persistentStorage.refreshMission(missionBlock.mission)

            missionBlock.mission
        }
    }

    /**
     * Used by setAnswerCoordinatesAndTime; null when no mission is reachable.
     */
    override fun getParentMissionBasePointTimezone(): Int? {
        return getParentMission()?.basepointTimezoneAccordingToDistributionRule
    }

    /**
     * Unanswered questions add no entry of their own, but their children are still added. For
     * TYPE_NUMBER the text is sent as a Double when it parses, otherwise as the raw text.
     * TYPE_FILE sends a null response and relies on the entry's attachments.
     */
    fun getMissionResponseEntries(taskType: Int): List<Mission.MissionResponseEntry> {
        val entryList = ArrayList<Mission.MissionResponseEntry>()
        if (isAnswered) {
            if (textAnswerId == null) {
                when (type) {
                    TYPE_YES_NO, TYPE_ACTION -> entryList.add(
                        getMissionResponseEntry(
                            this,
                            taskType,
                            getBooleanAnswer(),
                            null
                        )
                    )
                    TYPE_NUMBER -> {
                        var answer: Any? = null
                        try {
                            answer = java.lang.Double.valueOf(getTextAnswer())
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        entryList.add(
                            getMissionResponseEntry(
                                this,
                                taskType,
                                answer ?: getTextAnswer(),
                                null
                            )
                        )
                    }
                    TYPE_RADIO, TYPE_TEXT -> entryList.add(
                        getMissionResponseEntry(
                            this,
                            taskType,
                            getTextAnswer(),
                            null
                        )
                    )
                    TYPE_DATE, TYPE_TIME -> {
                        // Date questions send the stored timestamp unchanged.
                        val timeAnswer = if (type == TYPE_DATE) {
                            if (getDateAnswerTimestamp() != null) getDateAnswerTimestamp() else null
                        } else {
                            // Time questions send milliseconds since midnight in the device's
                            // default timezone, counting only hour and minute; 14:30 gives
                            // 14*3600000 + 30*60000 = 52200000, and no stored value gives 0.
                            var time: Long = 0
                            if (getDateAnswerTimestamp() != null) {
                                val calendar = Calendar.getInstance()
                                calendar.timeInMillis = getDateAnswerTimestamp()!!
                                time = (calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000L + calendar.get(
                                    Calendar.MINUTE
                                ) * 60 * 1000)
                            }

                            time
                        }
                        entryList.add(
                            getMissionResponseEntry(
                                this,
                                taskType,
                                timeAnswer,
                                null
                            )
                        )

                    }
                    TYPE_DROPDOWN -> {
                        entryList.add(
                            getMissionResponseEntry(
                                this,
                                taskType,
                                getTextAnswer(),
                                null
                            )
                        )
                    }
                    TYPE_FILE -> {
                        entryList.add(getMissionResponseEntry(this, taskType, null, null))
                    }
                    // Checkbox answers are sent as an array of the decoded selected values.
                    TYPE_CHECKBOX -> {
                        entryList.add(
                            getMissionResponseEntry(
                                this,
                                taskType,
                                getTextAnswers().toTypedArray(),
                                null
                            )
                        )
                    }
                    else -> entryList.add(getMissionResponseEntry(this, taskType, getTextAnswer(), null))
                }
            } else {
                // Any question that carries a textAnswerId takes this branch regardless of type.
                entryList.add(getMissionResponseEntry(this, taskType, getTextAnswer(), textAnswerId))
            }
        }
        // Child entries are appended after the parent's, and every entry after index 0 is
        // relabelled with this question's identifier. If this question is unanswered, index 0 is
        // the first child's entry and keeps that child's identifier.
        if (isMultiAnswer && (childQuestions?.size ?: 0) > 0) {
            for (question in getChildQuestions()) {
                entryList.addAll(question.getMissionResponseEntries(taskType))
            }
            val entryListSize = entryList.size
            for (i in 1 until entryListSize) entryList[i]
                .setIdentifier(identifier)
        }
        return entryList
    }

    /**
     * Files are keyed by file name, so a later file with the same name replaces an earlier one.
     * This question's own files are always added, but only completed children contribute theirs.
     */
    fun fillFileNamesMap(fileMap: HashMap<String, File>) {
        getResponseFiles().map { File(it.src) }.forEach {
            fileMap[it.name] = it
        }
        getChildQuestions().filter { it.isCompleted() }.forEach {
            it.fillFileNamesMap(fileMap)
        }
    }

    /**
     * Gson-decoded item of jsonThresholds; nothing in this class reads its fields.
     */
    class FormulaThreshold {
        @SerializedName("value")
        var value = 0
            private set

        @SerializedName("reward")
        var reward = 0.0
            private set
    }

    /**
     * Gson-decoded item of jsonIntervals; the fields are only carried here.
     */
    class FormulaInterval {
        @SerializedName("step")
        var step = 0
            private set

        @SerializedName("min")
        var min = 0
            private set

        @SerializedName("max")
        var max = 0
            private set

        @SerializedName("reward")
        var reward = 0.0
            private set

        @SerializedName("infinity")
        var isInfinity = false
            private set
    }

    companion object {

        /**
         * Values stored in the type column and read from the JSON key "questionType".
         */
        const val TYPE_YES_NO = 0
        const val TYPE_NUMBER = 1
        const val TYPE_DROPDOWN = 2
        const val TYPE_TEXT = 3
        const val TYPE_DATE = 4
        const val TYPE_TIME = 5
        const val TYPE_FILE = 6
        const val TYPE_ACTION = 7
        const val TYPE_CHECKBOX = 8
        const val TYPE_RADIO = 9

        /**
         * Values stored in the attribute column and read from the JSON key "attribute".
         */
        const val ATTRIBUTE_ROLE = 0
        const val ATTRIBUTE_PERFORMER = 1
        const val ATTRIBUTE_RECEIVER = 2
        const val ATTRIBUTE_CUSTOMER_POINT = 3
        const val ATTRIBUTE_SALES_REPRESENTATIVE = 4

        /**
         * Links the question to a task and no product.
         */
        fun parseFromJson(jsonQuestion: JSONObject, persistent: Boolean, persistentStorage: PersistentStorage, task: Task): Question {
            return parseFromJson(jsonQuestion, persistent, persistentStorage, task, null)
        }

        /**
         * Links the question to a product and clears task.
         */
        fun parseFromJson(jsonQuestion: JSONObject, persistent: Boolean, persistentStorage: PersistentStorage, product: TaskProduct): Question {
            return parseFromJson(jsonQuestion, persistent, persistentStorage, null, product)
        }

        /**
         * With persistent set, an existing row is loaded and only fields present and non-null in
         * the JSON are overwritten, so local answers survive when the server omits them.
         * isAnswerRequired, isMultiAnswer, autoCalculation, task and product are always
         * reassigned.
         */
        private fun parseFromJson(jsonQuestion: JSONObject, persistent: Boolean, persistentStorage: PersistentStorage, task: Task?, product: TaskProduct?): Question {
            val identifier = jsonQuestion.optString("identifier")
            var question: Question? = null
            if (persistent) {
                question = persistentStorage.getQuestion(identifier)
            }
            if (question == null) {
                question = Question()
                question.identifier = identifier
            }

            if (!jsonQuestion.isNull("index")) {
                question.index = jsonQuestion.optInt("index")
            }
            if (!jsonQuestion.isNull("questionType")) {
                question.type = jsonQuestion.optInt("questionType")
            }

            // Both arrays must be present; if either lookup throws, both lists are reset to "[]",
            // including an optional list already set on this pass.
            if (!jsonQuestion.isNull("commentsBound")) {
                val commentsBound = jsonQuestion.optJSONObject("commentsBound")

                try {
                    val commentOptionalJsonArray = commentsBound.getJSONArray("optional")
                    question.commentOptional = commentOptionalJsonArray.toString()
                    val commentRequiredJsonArray = commentsBound.getJSONArray("required")
                    question.commentRequired = commentRequiredJsonArray.toString()
                } catch (e: JSONException) {
                    question.commentOptional = "[]"
                    question.commentRequired = "[]"
                }


            }
            if (!jsonQuestion.isNull("attribute")) {
                question.attribute = jsonQuestion.optInt("attribute")
            }
            if (!jsonQuestion.isNull("question")) {
                question.question = jsonQuestion.optString("question")
            }


            if (!jsonQuestion.isNull("answers")) {
                val variantsJsonArray = jsonQuestion.optJSONArray("answers")
                if (variantsJsonArray != null) {
                    // An array holding only one empty string counts as "no variants", and the
                    // previous value is kept.
                    if (!(variantsJsonArray.length() == 1 && variantsJsonArray.optString(0) == "")) {
                        val variants = ArrayList<String>()
                        for (i in 0 until variantsJsonArray.length()) {
                            variants.add(variantsJsonArray.optString(i))
                        }
                        question.variants = variants.toTypedArray()
                    }
                }
            }

            // getInt, unlike optInt, throws JSONException when the value is not a number.
            if (!jsonQuestion.isNull("maxValue")) {
                question.numberMax = jsonQuestion.getInt("maxValue")
            }

            if (!jsonQuestion.isNull("minValue")) {
                question.numberMin = jsonQuestion.getInt("minValue")
            }

            if (!jsonQuestion.isNull("answersIds")) {
                val variantsIdsJsonArray = jsonQuestion.optJSONArray("answersIds")
                if (variantsIdsJsonArray != null) {
                    if (!(variantsIdsJsonArray.length() == 1 && variantsIdsJsonArray.optString(
                            0
                        ) == "")
                    ) {
                        val variantsIds = ArrayList<String>()
                        for (i in 0 until variantsIdsJsonArray.length()) {
                            variantsIds.add(variantsIdsJsonArray.optString(i))
                        }
                        question.variantsIds = variantsIds.toTypedArray()
                    }
                }
            }

            // A single offered variant is preselected as the answer
            if (question.attribute == Question.ATTRIBUTE_SALES_REPRESENTATIVE && task != null && task.type == Task.TYPE_SPECIAL_QUESTIONNAIRE
                && question.variants != null && question.variants!!.size == 1
                &&question.variantsIds != null && question.variantsIds!!.size == 1
                    && StringHelper.isEmptyOrWhitespaced(question.getTextAnswer())) {
                question.setTextAnswer(question.variants!![0])
                question.textAnswerId = question.variantsIds!![0]
                question.setTextAnswerIndex(0)
            }

            // Answers from the server are written straight into the fields, so no location or
            // answer time is recorded for them.
            if (!jsonQuestion.isNull("response")) {
                when (question.type) {
                    TYPE_YES_NO, TYPE_ACTION -> question.booleanAnswer = jsonQuestion.optBoolean("response")
                    TYPE_TEXT, TYPE_NUMBER -> question.textAnswer = jsonQuestion.optString("response")
                    // For checkbox, optString turns an array response into its JSON text, which
                    // getTextAnswers decodes later; the index is set only when the text equals a
                    // variant exactly.
                    TYPE_DROPDOWN, TYPE_CHECKBOX, TYPE_RADIO -> {
                        question.textAnswer = jsonQuestion.optString("response")

                        val variants = question.variants
                        var answerIndex = -1
                        if (variants != null) {
                            for ((index, variant) in variants.withIndex()) {
                                if (variant == question.getTextAnswer()) {
                                    answerIndex = index
                                    break
                                }
                            }
                        }
                        if (answerIndex != -1) {
                            question.textAnswerIndex = answerIndex
                        }
                    }
                    // The same response is kept as a timestamp and also as text.
                    TYPE_DATE, TYPE_TIME -> {
                        question.dateAnswerTimestamp = jsonQuestion.optLong("response")
                        question.textAnswer = jsonQuestion.optString("response")
                    }
                }
            }


            if (!jsonQuestion.isNull("responseStatus")) {
                question.responseAccepted = jsonQuestion.optBoolean("responseStatus")
            }

            if (!jsonQuestion.isNull("comment")) {
                val comment = jsonQuestion.optString("comment")
                question.comment = comment
            }

            // A missing or null key makes the answer required; only an explicit false turns it
            // off.
            question.isAnswerRequired =
                jsonQuestion.isNull("isAnswerRequired") || jsonQuestion.optBoolean(
                    "isAnswerRequired",
                    true
                )
            // Multi-answer only when the key is present and true.
            question.isMultiAnswer =
                !jsonQuestion.isNull("isMultianswer") && jsonQuestion.optBoolean(
                    "isMultianswer",
                    false
                )

            if (!jsonQuestion.isNull("availableAttachments")) {
                question.jsonAvailableAttachments = jsonQuestion.optString("availableAttachments")
            }

            // Replaces the question's attachments with the files listed in the JSON.
            if (!jsonQuestion.isNull("responseFiles")) {
                val responseFiles = jsonQuestion.optJSONArray("responseFiles")
                if (responseFiles != null) {
                    parseAttachmentFiles(question, responseFiles, persistentStorage)
                }
            }

            question.autoCalculation =
                !jsonQuestion.isNull("autoCalculation") && jsonQuestion.optBoolean(
                    "autoCalculation",
                    false
                )

            if (!jsonQuestion.isNull("taskUUIDs")) {
                question.jsonTaskUUIDs = jsonQuestion.optString("taskUUIDs")
            }

            if (!jsonQuestion.isNull("intervals")) {
                question.jsonIntervals = jsonQuestion.optString("intervals")
            }

            if (!jsonQuestion.isNull("thresholds")) {
                question.jsonThresholds = jsonQuestion.optString("thresholds")
            }

            // The preview file name becomes the thumbnail, and the image loader starts fetching it
            // with no listener.
            if (!jsonQuestion.isNull("video")) {
                val videoJsonObject =
                    jsonQuestion.getJSONObject("video")
                if (!videoJsonObject.isNull("preview")) {
                    val image =
                        videoJsonObject.getJSONObject("preview").getString("fileName")
                    question.thumbnail = image
                    ImageLoader.getInstance().loadImage(question.thumbnail, null)
                }
                if (!videoJsonObject.isNull("url")) {
                    question.video = videoJsonObject.optString("url")
                }
            }

            // Assigned last and unconditionally, so the product overload clears any task and the
            // task overload clears any product.
            question.task = task
            question.product = product

            // Saved only after all fields are set; a non-persistent parse returns an unsaved
            // object.
            if (persistent) {
                persistentStorage.createOrUpdateQuestion(question)
            }
            return question
        }

        /**
         * Assigns an empty foreign collection to responseFiles, hands that collection to
         * deleteAttachmentFiles, creates one persisted AttachmentFile per array element linked to
         * the question, and then refreshes the collection to load them. SQL errors are printed and
         * swallowed.
         */
        private fun parseAttachmentFiles(
            question: Question?,
            jsonAttachmentFiles: JSONArray,
            persistentStorage: PersistentStorage
        ) {
            try {
                val databaseHelper = persistentStorage.databaseHelper
                databaseHelper.questionDao
                    .assignEmptyForeignCollection(
                        question,
                        "responseFiles"
                    )
                persistentStorage.deleteAttachmentFiles(question?.responseFiles)
                val attachmentFilesJsonCount = jsonAttachmentFiles.length()
                for (i in 0 until attachmentFilesJsonCount) {
                    val attachmentFileJson = jsonAttachmentFiles.optJSONObject(i)
                    AttachmentFile.parseFromJson(
                        attachmentFileJson.toString(),
                        true,
                        persistentStorage,
                        question!!
                    )
                }
                question?.responseFiles?.refreshCollection()
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }

        /**
         * Packs one answer with the question's identifier and type, its location and timestamps,
         * the attached files as File objects built from their src paths, and the comment.
         */
        private fun getMissionResponseEntry(
            question: Question,
            taskType: Int,
            response: Any?,
            responseId: String?
        ): Mission.MissionResponseEntry {
            val attachments = question.getResponseFiles().map { File(it.src) }

            val recDate = question.answerTimestamp
            val gpsDate = question.answerGpsTimestamp

            return Mission.MissionResponseEntry(
                question.identifier,
                taskType,
                question.type,
                response,
                responseId,
                question.answerLatitude,
                question.answerLongitude,
                gpsDate,
                recDate,
                attachments,
                question.comment
            )
        }
    }

}
