/*
 * Serves as the one entry point through which screens reach the app's data. It is a Kotlin object
 * that forwards each request either to a network data provider or to the ORMLite-backed
 * PersistentStorage. For many reads it picks between the two with Reachability at the moment of
 * the call. It also holds the session credentials: they are loaded from a private
 * SharedPreferences file when the object is first touched and written back by saveAccessToken.
 * Wallet figures live in the Prefs store and the user agreement check time in a separate general
 * preferences file. Many operations come in two forms, one taking a RequestCallback and one
 * returning an RxJava 1 Single or Observable.
 */
package ru.brilalin.audit.datamanager

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.pixplicity.easyprefs.library.Prefs
import java.io.File
import java.util.Date
import org.lanvetor.socialnetworkmanager.SocialAccountData
import ru.brilalin.audit.R
import ru.brilalin.audit.components.AuditApplication
import ru.brilalin.audit.datamanager.networking.AuthDataProvider
import ru.brilalin.audit.datamanager.networking.ChatNetworkDataProvider
import ru.brilalin.audit.datamanager.networking.GeocoderDataProvider
import ru.brilalin.audit.datamanager.networking.IncrementalPromoNetworkDataProvider
import ru.brilalin.audit.datamanager.networking.LeaderboardNetworkDataProvider
import ru.brilalin.audit.datamanager.networking.MissionNetworkDataProvider
import ru.brilalin.audit.datamanager.networking.NetworkDataProvider
import ru.brilalin.audit.datamanager.networking.OrderNetworkDataProvider
import ru.brilalin.audit.datamanager.networking.PaymentNetworkDataProvider
import ru.brilalin.audit.datamanager.networking.ProductsNetworkDataProvider
import ru.brilalin.audit.datamanager.networking.SocialNetworkDataProvider
import ru.brilalin.audit.datamanager.networking.UserNetworkDataProvider
import ru.brilalin.audit.datamanager.networking.callback.RequestCallback
import ru.brilalin.audit.datamanager.persistent.DatabaseHelper
import ru.brilalin.audit.datamanager.persistent.PersistentStorage
import ru.brilalin.audit.geolocation.LocationManager
import ru.brilalin.audit.helpers.RxUtils
import ru.brilalin.audit.models.BonusRates
import ru.brilalin.audit.models.GeocoderObject
import ru.brilalin.audit.models.InfoMessage
import ru.brilalin.audit.models.Leaderboard
import ru.brilalin.audit.models.Order
import ru.brilalin.audit.models.PaymentAccount
import ru.brilalin.audit.models.User
import ru.brilalin.audit.models.Wallet
import ru.brilalin.audit.models.chat.Chat
import ru.brilalin.audit.models.chat.ChatMessage
import ru.brilalin.audit.models.mission.AttachmentFile
import ru.brilalin.audit.models.mission.Goods
import ru.brilalin.audit.models.mission.GoodsGroupGood
import ru.brilalin.audit.models.mission.Mission
import ru.brilalin.audit.models.mission.POSQuestion
import ru.brilalin.audit.models.mission.Question
import ru.brilalin.audit.models.mission.Task
import ru.brilalin.audit.models.product.TaskProduct
import ru.brilalin.audit.models.simple.LeaderboardCategory
import ru.brilalin.audit.other.InfoMessageManager
import ru.gk.commoncomponents.helpers.Reachability
import rx.Observable
import rx.Single

/**
 * Being a Kotlin object, all state below is shared process-wide and initialised once, in
 * declaration order, on first access. The init block further down therefore runs only after every
 * provider field has been created.
 */
object DataManager {
    const val INVALID_USER_ID = 0

    /**
     * Two distinct private preference files. The general one holds only the user agreement check
     * time; the credentials one holds the token and both identifiers.
     */
    private const val PREFERENCES_GENERAL_FILE = "PREFERENCES_GENERAL_FILE"
    private const val PREFERENCES_CREDENTIALS_FILE = "credentials_preferences"

    /**
     * Keys inside the credentials file. saveAccessToken always writes all three together, so they
     * stay consistent with each other.
     */
    private const val PREFERENCES_TOKEN_KEY = "token_key"
    private const val PREFERENCES_UID_KEY = "uid_key"
    private const val PREFERENCES_LAST_USED_UID_KEY = "last_used_uid_key"

    private const val PREFERENCES_USER_AGREEMENT_LAST_CHECK_TIME = "PREFERENCES_USER_AGREEMENT_LAST_CHECK_TIME"

    /**
     * The wallet keys are read and written through Prefs, not through the two named files above.
     * Each value reads as 0 when it has never been stored.
     */
    private const val PREFERENCES_WALLET_CURRENT_BALANCE = "PREFERENCES_WALLET_CURRENT_BALANCE"
    private const val PREFERENCES_WALLET_EXPECTED_BALANCE = "PREFERENCES_WALLET_EXPECTED_BALANCE"
    private const val PREFERENCES_WALLET_ACCRUED_BALANCE = "PREFERENCES_WALLET_ACCRUED_BALANCE"

    private const val PREFERENCES_WALLET_CURRENT_BONUS = "PREFERENCES_WALLET_CURRENT_BONUS"
    private const val PREFERENCES_WALLET_EXPECTED_BONUS = "PREFERENCES_WALLET_EXPECTED_BONUS"
    private const val PREFERENCES_WALLET_ACCRUED_BONUS = "PREFERENCES_WALLET_ACCRUED_BONUS"

    /**
     * Every assignment, including one of null, also overwrites lastUsedUserIdentifier. Both logout
     * and loadAccessToken rely on correcting lastUsedUserIdentifier after assigning this property.
     */
    var userIdentifier: String? = null
        get() = field
        set(value) {
            field = value
            lastUsedUserIdentifier = value
        }
    /**
     * Can only be changed inside this object. It survives logout, so the previous account's
     * identifier stays known after the session ends.
     */
    var lastUsedUserIdentifier: String? = null
        private set
    /**
     * Changes live only in memory until saveAccessToken is called. isLoggedIn looks at this value
     * alone, not at userIdentifier.
     */
    var accessToken: String? = null

    /**
     * Holds the available-missions filter state that the callback-based mission search reads on
     * every call.
     */
    val filtersCache = FiltersCache()

    /**
     * Built on first access. The database helper comes from OpenHelperManager using
     * AuditApplication.instance, so the application instance must already be set when anything
     * first reads this property.
     */
    val persistentStorage: PersistentStorage by lazy {
        val databaseHelper = OpenHelperManager.getHelper(AuditApplication.instance, DatabaseHelper::class.java)
        PersistentStorage(databaseHelper)
    }

    /**
     * All providers are constructed eagerly when the object initialises. Each one groups the
     * server calls of one area.
     */
    private val authDataProvider = AuthDataProvider()
    private val socialNetworkDataProvider = SocialNetworkDataProvider()
    private val missionNetworkDataProvider = MissionNetworkDataProvider()
    private val chatNetworkDataProvider = ChatNetworkDataProvider()
    private val userNetworkDataProvider = UserNetworkDataProvider()
    private val paymentNetworkDataProvider = PaymentNetworkDataProvider()
    private val leaderboardNetworkDataProvider = LeaderboardNetworkDataProvider()
    private val incrementalPromoNetworkDataProvider = IncrementalPromoNetworkDataProvider()
    private val productsNetworkDataProvider = ProductsNetworkDataProvider()
    private val orderNetworkDataProvider = OrderNetworkDataProvider()
    private val geocoderDataProvider = GeocoderDataProvider()

    /**
     * The only provider exposed publicly, for callers that need to use it directly.
     */
    val sharedNetworkDataProvider = NetworkDataProvider()

    val isLoggedIn: Boolean
        get() = accessToken != null

    /**
     * Loads the credentials as soon as anything touches DataManager. Because loadAccessToken reads
     * the application instance with !!, a first access before the application is set throws.
     */
    init {
        loadAccessToken()
    }

    /**
     * Stored as epoch milliseconds. When nothing has ever been written, the getter returns
     * Date(0), the epoch, so a never-checked state reads as the earliest possible time.
     */
    var userAgreementLastCheckTime: Date
        get() {
            val time = getSharedPreferences(PREFERENCES_GENERAL_FILE).getLong(PREFERENCES_USER_AGREEMENT_LAST_CHECK_TIME, 0L)
            return Date(time)
        }
        set(date) {
            // apply() writes in the background, whereas the credentials below are saved with a
            // blocking commit().
            val editor = getSharedPreferences(PREFERENCES_GENERAL_FILE).edit()
            editor.putLong(PREFERENCES_USER_AGREEMENT_LAST_CHECK_TIME, date.time)
            editor.apply()
        }

    /**
     * Each wallet property is a pass-through to Prefs with no backing field. A read therefore
     * returns what the store holds at that moment, and there is no in-memory copy here to keep in
     * sync.
     */
    var walletCurrentBalance: Int
        get() = Prefs.getInt(PREFERENCES_WALLET_CURRENT_BALANCE, 0)
        set(balance) { Prefs.putInt(PREFERENCES_WALLET_CURRENT_BALANCE, balance) }

    var walletExpectedBalance: Int
        get() = Prefs.getInt(PREFERENCES_WALLET_EXPECTED_BALANCE, 0)
        set(balance) { Prefs.putInt(PREFERENCES_WALLET_EXPECTED_BALANCE, balance) }

    var walletAccruedBalance: Int
        get() = Prefs.getInt(PREFERENCES_WALLET_ACCRUED_BALANCE, 0)
        set(balance) { Prefs.putInt(PREFERENCES_WALLET_ACCRUED_BALANCE, balance) }

    var walletCurrentBonus: Int
        get() = Prefs.getInt(PREFERENCES_WALLET_CURRENT_BONUS, 0)
        set(balance) { Prefs.putInt(PREFERENCES_WALLET_CURRENT_BONUS, balance) }

    var walletExpectedBonus: Int
        get() = Prefs.getInt(PREFERENCES_WALLET_EXPECTED_BONUS, 0)
        set(balance) { Prefs.putInt(PREFERENCES_WALLET_EXPECTED_BONUS, balance) }

    var walletAccruedBonus: Int
        get() = Prefs.getInt(PREFERENCES_WALLET_ACCRUED_BONUS, 0)
        set(balance) { Prefs.putInt(PREFERENCES_WALLET_ACCRUED_BONUS, balance) }

    /**
     * Rx mission list. When local is true it serves cached missions; otherwise it asks the server
     * using the given filters and the last known location.
     */
    fun getAvailableMissions(
        local: Boolean,
        minPrice: Int? = null,
        maxDistance: Int? = null,
        nearestToMeSortingEnabled: Boolean? = null
    ): Single<List<Mission>> {
        val missionsSingle: Single<List<Mission>>
        // fromCallable defers the database read until subscription. Only missions whose status
        // equals Mission.STATUS_NEW are kept, and minPrice, maxDistance and the sorting flag are
        // ignored on this path.
        if (local) {
            missionsSingle = Single.fromCallable {
                persistentStorage.missions.filter { mission -> mission.status == Mission.STATUS_NEW }
            }
        } else {
            // A missing location only shows the user a hint, using message id 1. The request still
            // goes out, carrying a null location.
            val lastLocation = LocationManager.lastLocation
            if (lastLocation == null) {
                InfoMessageManager.showInfoMessage(
                    InfoMessage(
                        1,
                        AuditApplication.instance!!.getString(R.string.geolocation_unavailable_open_settings_request)
                    )
                )
            }
            // The two leading nulls fill the single-id and id-list parameters, so the result is
            // not restricted to particular missions.
            missionsSingle = missionNetworkDataProvider.getAvailableMissions(
                null, null, minPrice, maxDistance, lastLocation, nearestToMeSortingEnabled
            )
        }
        return missionsSingle
    }

    /**
     * The reachability check runs when this getter is read, not when the Observable is subscribed.
     * An Observable held for later therefore keeps the source chosen at read time, even if
     * connectivity has changed since.
     */
    val myUser: Observable<User>
        get() = if (Reachability.isNetworkingAvailable(AuditApplication.instance)) {
            userNetworkDataProvider.myUser
        } else {
            persistentStorage.myUserObservable
        }

    /**
     * Same read-time online/offline choice as myUser, applied to payment accounts.
     */
    val paymentAccounts: Observable<List<PaymentAccount>>
        get() = if (Reachability.isNetworkingAvailable(AuditApplication.instance)) {
            paymentNetworkDataProvider.paymentAccounts
        } else {
            persistentStorage.paymentAccountsObservable
        }

    /**
     * Delegates to getWallet with its default status list, so each read of this property builds a
     * new Single.
     */
    val wallet: Single<Wallet>
        get() = getWallet(startDate = null, endDate = null)

    /**
     * Network only; there is no cached fallback for this value.
     */
    val agentBalance: Observable<Int>
        get() = paymentNetworkDataProvider.agentBalance

    /**
     * Blocking cache read on the calling thread. It yields null when no user record is stored.
     */
    val myUserSynchronous: User?
        get() = persistentStorage.myUser

    /**
     * Online, a failed network request falls back to the cached chat instead of passing the error
     * on. Offline, the cache is used directly.
     */
    val userChat: Single<Chat>
        get() = if (Reachability.isNetworkingAvailable(AuditApplication.instance)) {
            chatNetworkDataProvider.userChat.onErrorResumeNext {
                    persistentStorage.chatPersistentStorage.userChatObservable
            }
        } else {
            persistentStorage.chatPersistentStorage.userChatObservable
        }

    /**
     * Saves all three credential values with commit(), which blocks until the write finishes; the
     * annotation silences the lint warning about using commit. A null passed to putString removes
     * that key, so saving after logout erases the token and the uid.
     */
    @SuppressLint("ApplySharedPref")
    fun saveAccessToken() {
        val sharedPreferences = AuditApplication.instance!!.getSharedPreferences(
            PREFERENCES_CREDENTIALS_FILE, Context.MODE_PRIVATE
        )
        sharedPreferences
            .edit()
            .putString(PREFERENCES_TOKEN_KEY, accessToken)
            .putString(PREFERENCES_UID_KEY, userIdentifier)
            .putString(PREFERENCES_LAST_USED_UID_KEY, lastUsedUserIdentifier)
            .commit()
    }

    /**
     * Restores the session from the credentials file. It is called from init.
     */
    private fun loadAccessToken() {
        val sharedPreferences = AuditApplication.instance!!.getSharedPreferences(
            PREFERENCES_CREDENTIALS_FILE, Context.MODE_PRIVATE
        )
        accessToken = sharedPreferences.getString(PREFERENCES_TOKEN_KEY, null)
        // SharedPreferences.getString throws ClassCastException when the key holds a non-string
        // value. A uid stored under another type is therefore treated as absent.
        try {
            userIdentifier = sharedPreferences.getString(PREFERENCES_UID_KEY, null)
        } catch (e: ClassCastException) {
            userIdentifier = null
        }

        // This must come after the userIdentifier assignment. That setter has just copied the uid
        // into lastUsedUserIdentifier, and this line replaces it with the stored value, which may
        // be null.
        lastUsedUserIdentifier = sharedPreferences.getString(PREFERENCES_LAST_USED_UID_KEY, null)
        // Handles files that have no last-used entry but hold a live session. Example: stored uid
        // "u", a token present and no last-used key gives lastUsedUserIdentifier "u", which is
        // saved immediately. Without both a uid and a token, nothing is written.
        if (lastUsedUserIdentifier == null && userIdentifier != null && accessToken != null) {
            lastUsedUserIdentifier = userIdentifier
            saveAccessToken()
        }
    }

    /**
     * The order of steps matters here. Nulling userIdentifier also nulls lastUsedUserIdentifier
     * through its setter, so the value is captured first and written back before the credentials
     * are saved.
     */
    fun logout() {
        val lastUsedIdentifier = lastUsedUserIdentifier
        userIdentifier = null
        accessToken = null
        // Logging out keeps the last used identifier
        lastUsedUserIdentifier = lastUsedIdentifier
        // Saving null token and uid removes those keys, so the next load of this object finds
        // isLoggedIn false.
        saveAccessToken()
    }

    /**
     * Only the database is cleared. Credentials, wallet values and the agreement time stay in
     * preferences.
     */
    fun clearDatabase() {
        persistentStorage.deleteDatabase()
    }

    /**
     * Used only for the general preferences file. It dereferences the application instance with
     * !!.
     */
    private fun getSharedPreferences(preferences: String): SharedPreferences {
        return AuditApplication.instance!!.getSharedPreferences(preferences, Context.MODE_PRIVATE)
    }




    //region RxJava
    //region Auth

    fun generateAuthorizationCode(phoneNumber: String): Single<Boolean> {
        // Rx variant, taking a non-null phone number. The callback overload below forwards a
        // nullable one to the same provider.
        return authDataProvider.generateAuthorizationCode(phoneNumber)
    }

    //endregion
    //endregion




    fun generateAuthorizationCode(phoneNumber: String?, callback: RequestCallback<*>) {
        authDataProvider.generateAuthorizationCode(phoneNumber, callback)
    }

    fun confirmAuthorization(
        phoneNumber: String?,
        confirmCode: String?,
        socialAccountData: SocialAccountData?,
        deviceId: String?,
        callback: RequestCallback<*>
    ) {
        // Pure forwarding: every argument, nulls included, reaches AuthDataProvider unchanged.
        authDataProvider.confirmAuthorization(phoneNumber, confirmCode, socialAccountData, deviceId, callback)
    }

    fun authorizeWithSocialAccount(
        socialAccountData: SocialAccountData?,
        callback: RequestCallback<*>
    ) {
        authDataProvider.authorizeWithSocialAccount(socialAccountData, callback)
    }

    /**
     * The accessToken parameter here is the social network token passed to the provider. It
     * shadows this object's own accessToken property.
     */
    fun getFacebookUserInfo(accessToken: String?, fields: String?, callback: RequestCallback<*>) {
        socialNetworkDataProvider.getFacebookUserInfo(accessToken, fields, callback)
    }

    /**
     * Callback search with no explicit filters. Price and distance come from filtersCache and the
     * location from LocationManager at call time.
     */
    fun getAvailableMissions(callback: RequestCallback<*>) {
        getAvailableMissions(null, null, callback)
    }

    /**
     * Explicit filters bypass filtersCache entirely. The two leading nulls mean no mission id
     * restriction.
     */
    fun getAvailableMissions(
        minPrice: Int?,
        maxDistance: Int?,
        location: Location?,
        nearestToMeSortingEnabled: Boolean?,
        callback: RequestCallback<*>
    ) {
        getAvailableMissions(null, null, minPrice, maxDistance, location, nearestToMeSortingEnabled, callback)
    }

    /**
     * Checks one mission by running the usual filtered search restricted to that id. The cached
     * filters and the current location therefore apply to it as well.
     */
    fun checkIfMissionIsAvailable(missionId: String?, callback: RequestCallback<*>) {
        getAvailableMissions(missionId, callback)
    }

    /**
     * Restricts the filtered search to the given ids, while still applying the cached filters.
     */
    fun getAvailableMissions(
        missionIds: List<String>?,
        callback: RequestCallback<*>
    ) {
        getAvailableMissions(null, missionIds, callback)
    }

    private fun getAvailableMissions(
        missionId: String?,
        callback: RequestCallback<*>
    ) {
        getAvailableMissions(missionId, null, callback)
    }

    /**
     * Resolves filter values from filtersCache. A stored index selects an entry from the matching
     * steps list; for example, a min-price index of 2 with steps 0, 100, 500 gives 500. With no
     * index, the plain cached value is used instead. The variable minPriceIndex is reused for the
     * distance index.
     */
    private fun getAvailableMissions(
        missionId: String?,
        missionIds: List<String>?,
        callback: RequestCallback<*>
    ) {
        val minPrice: Int?
        val maxDistance: Int?

        var minPriceIndex = filtersCache.availableMissionsMinPrice
        minPrice = if (minPriceIndex != null) filtersCache.availableMissionsPriceFilterSteps[minPriceIndex] else filtersCache.availableMissionsFilterMinPrice

        minPriceIndex = filtersCache.availableMissionsMaxDistance
        maxDistance = if (minPriceIndex != null) filtersCache.availableMissionsDistanceFilterSteps[minPriceIndex] else filtersCache.availableMissionsFilterMaxDistance

        // Location and the nearest-first flag are read at the moment of this call, not cached.
        getAvailableMissions(missionId, missionIds, minPrice, maxDistance, LocationManager.lastLocation, filtersCache.isAvailableMissionsNearestToMeSortingEnabled, callback)
    }

    /**
     * Shared end point for every callback mission search. It warns when no location is known but
     * still sends the request. A null sorting flag is sent as false.
     */
    private fun getAvailableMissions(missionId: String?, missionIds: List<String>?, minPrice: Int?, maxDistance: Int?, myLocation: Location?, nearestToMeSortingEnabled: Boolean?, callback: RequestCallback<*>) {
        if (myLocation == null) {
            InfoMessageManager.showInfoMessage(InfoMessage(1, AuditApplication.instance!!.getString(R.string.geolocation_unavailable_open_settings_request)))
        }
        missionNetworkDataProvider.getAvailableMissions(missionId, missionIds, minPrice, maxDistance, myLocation, nearestToMeSortingEnabled ?: false, callback)
    }

    /**
     * Offline, completed missions come from cached reports, filtered by the same statuses and date
     * bounds.
     */
    fun getCompletedMissions(
        statuses: List<Int>?, startDate: Long?, endDate: Long?,
        callback: RequestCallback<*>?
    ) {
        if (Reachability.isNetworkingAvailable(AuditApplication.instance)) {
            missionNetworkDataProvider.getCompletedMissions(statuses, startDate, endDate, callback)
        } else {
            persistentStorage.getReports(statuses, startDate, endDate, callback)
        }
    }

    /**
     * Connectivity picks the source, and both sources answer through the same callback.
     */
    fun getMission(missionId: String, callback: RequestCallback<*>) {
        if (Reachability.isNetworkingAvailable(AuditApplication.instance)) {
            missionNetworkDataProvider.getMission(missionId, callback)
        } else {
            persistentStorage.getMission(missionId, callback)
        }
    }

    /**
     * Offline, the cache lookup is wrapped in fromCallable. It runs only on subscription, and any
     * exception it throws reaches the subscriber as onError.
     */
    fun refreshMission(missionId: String): Observable<Mission> {
        return if (Reachability.isNetworkingAvailable(AuditApplication.instance)) {
            missionNetworkDataProvider.getMission(missionId)
        } else {
            Observable.fromCallable {
                return@fromCallable persistentStorage.getMission(missionId)
            }

        }
    }

    /**
     * Cache only, whatever the connectivity.
     */
    fun getMissionFromCache(missionId: String, callback: RequestCallback<*>) {
        persistentStorage.getMission(missionId, callback)
    }

    fun getMissionFromCache(missionId: String): Single<Mission> {
        return Single.fromCallable {
            persistentStorage.getMission(missionId)
        }
    }

    /**
     * The caller chooses the source here instead of Reachability. In RxJava 1, toSingle requires
     * the network Observable to emit exactly one item, otherwise the Single fails.
     */
    fun getMission(local: Boolean, missionId: String): Single<Mission> {
        if (local) {
            return Single.fromCallable {
                persistentStorage.getMission(missionId)
            }
        } else {
            return missionNetworkDataProvider.getMission(missionId).toSingle()
        }
    }

    /**
     * Cache only; there is no network variant in this object.
     */
    fun getMissionsByTemplateId(templateId: String): Observable<List<Mission>> {
        return persistentStorage.getMissionsByTemplateId(templateId)
    }

    /**
     * Offline, the cached mission is delivered through the callback in place of the server report.
     */
    fun getReport(missionId: String, callback: RequestCallback<*>) {
        if (Reachability.isNetworkingAvailable(AuditApplication.instance)) {
            missionNetworkDataProvider.getReport(missionId, callback)
        } else {
            persistentStorage.getMission(missionId, callback)
        }
    }

    /**
     * Network only, with no offline branch. The Synchronous variant below goes to the provider's
     * synchronous call.
     */
    fun getMissionReport(customMissionId: Long?, callback: RequestCallback<*>) {
        missionNetworkDataProvider.getMissionReport(customMissionId, callback)
    }

    fun getMissionReportSynchronous(customMissionId: Long?, callback: RequestCallback<*>) {
        missionNetworkDataProvider.getMissionReportSynchronous(customMissionId, callback)
    }

    /**
     * The timezone offset of the mission's base point is sent to the server together with the
     * start request.
     */
    fun startAgentMission(
        missionId: String?,
        missionBasePointTimezoneOffset: Int?,
        callback: RequestCallback<*>
    ) {
        missionNetworkDataProvider.startAgentMission(missionId, missionBasePointTimezoneOffset, callback)
    }

    fun startAgentMission(
        missionId: String?,
        missionBasePointTimezoneOffset: Int?
    ): Single<Boolean> {
        return missionNetworkDataProvider.startAgentMission(missionId, missionBasePointTimezoneOffset)
    }

    fun sendMissionReport(mission: Mission?, callback: RequestCallback<*>) {
        missionNetworkDataProvider.sendMissionReport(mission, callback)
    }

    fun sendMissionReportSynchronous(mission: Mission?, callback: RequestCallback<*>) {
        missionNetworkDataProvider.sendMissionReportSynchronous(mission, callback)
    }

    fun addAgentComment(reportId: String?, text: String, callback: RequestCallback<*>) {
        missionNetworkDataProvider.addAgentComment(reportId, text, callback)
    }

    fun rejectReport(reportId: String?, callback: RequestCallback<*>) {
        missionNetworkDataProvider.rejectReport(reportId, callback)
    }

    /**
     * A null isOverdue is sent as false; the Rx overload below does the same.
     */
    fun cancelMissionExecution(missionId: String?, isOverdue: Boolean?, callback: RequestCallback<*>) {
        missionNetworkDataProvider.cancelMissionExecution(missionId, isOverdue ?: false, callback)
    }

    fun cancelMissionExecution(missionId: String?, isOverdue: Boolean?): Single<String> {
        return missionNetworkDataProvider.cancelMissionExecution(missionId, isOverdue ?: false)
    }

    fun getFilterSettings(callback: RequestCallback<*>) {
        missionNetworkDataProvider.getFilterSettings(callback)
    }

    fun addSocialAccount(socialAccountData: SocialAccountData?, callback: RequestCallback<*>) {
        userNetworkDataProvider.addSocialAccount(socialAccountData, callback)
    }

    fun removeSocialAccount(socialAccountData: SocialAccountData?, callback: RequestCallback<*>) {
        userNetworkDataProvider.removeSocialAccount(socialAccountData, callback)
    }

    /**
     * Offline, the cached user is delivered through the same callback.
     */
    fun getMyUser(callback: RequestCallback<*>) {
        if (Reachability.isNetworkingAvailable(AuditApplication.instance)) {
            userNetworkDataProvider.getMyUser(callback)
        } else {
            persistentStorage.getMyUser(callback)
        }
    }

    /**
     * withFullMissions only shapes the network request. The offline cache path ignores it, and a
     * null flag is sent as false.
     */
    fun getMyUser(withFullMissions: Boolean?, callback: RequestCallback<*>) {
        if (Reachability.isNetworkingAvailable(AuditApplication.instance)) {
            userNetworkDataProvider.getMyUser(withFullMissions ?: false, callback)
        } else {
            persistentStorage.getMyUser(callback)
        }
    }

    /**
     * Same choice as the callback form, made when this method is called rather than on
     * subscription.
     */
    fun getMyUser(withFullMissions: Boolean?): Observable<User> {
        return if (Reachability.isNetworkingAvailable(AuditApplication.instance)) {
            userNetworkDataProvider.getMyUser(withFullMissions ?: false)
        } else {
            persistentStorage.myUserObservable
        }
    }

    fun getMyUserFromCache(callback: RequestCallback<*>) {
        persistentStorage.getMyUser(callback)
    }

    /**
     * Every field goes straight to the user provider in the same order. This method itself reads
     * and writes no cache.
     */
    fun updateMyUser(
        username: String?,
        phoneNumber: String?,
        email: String?, birthday: Long?,
        firstName: String?,
        lastName: String?,
        middleName: String?,
        documentType: Int?,
        documentNumber: String?,
        documentIssueDate: Long?,
        documentIssuedBy: String?,
        documentDepartmentCode: String,
        documentExpireDate: Long?,
        documentPlaceOfBirth: String?,
        documentCountryCode: Int?,
        documentPostalCode: Long?,
        documentCity: String?,
        documentAddress: String?,
        isOfferAccepted: Boolean,
        additionalPhones: List<String>,
        callback: RequestCallback<*>
    ) {
        userNetworkDataProvider.updateMyUser(username, phoneNumber, email, birthday, firstName, lastName, middleName, documentType, documentNumber, documentIssueDate, documentIssuedBy, documentDepartmentCode, documentExpireDate, documentPlaceOfBirth, documentCountryCode, documentPostalCode, documentCity, documentAddress, isOfferAccepted, additionalPhones, callback)
    }

    fun addPushDevice(deviceId: String?, callback: RequestCallback<*>) {
        userNetworkDataProvider.addPushDevice(deviceId, callback)
    }

    fun removePushDevice(deviceId: String?, callback: RequestCallback<*>) {
        userNetworkDataProvider.removePushDevice(deviceId, callback)
    }

    /**
     * Network only. The coordinates are not stored in this object.
     */
    fun updateAgentLocation(latitude: Double, longitude: Double, callback: RequestCallback<*>) {
        userNetworkDataProvider.updateAgentLocation(latitude, longitude, callback)
    }

    fun setUserAvatar(file: File, callback: RequestCallback<*>) {
        userNetworkDataProvider.setUserAvatar(file, callback)
    }

    fun acceptUserAgreement(callback: RequestCallback<*>) {
        userNetworkDataProvider.acceptUserAgreement(callback)
    }

    /**
     * accountParams is a free-form map passed on unchanged. The same holds for
     * updatePaymentAccount below.
     */
    fun addPaymentAccount(
        accountType: Int,
        countryCode: String?,
        accountParams: Map<String, Any>,
        callback: RequestCallback<*>
    ) {
        paymentNetworkDataProvider.addPaymentAccount(accountType, countryCode, accountParams, callback)
    }

    fun updatePaymentAccount(
        accountId: Int?,
        countryCode: String?,
        accountParams: Map<String, Any>,
        callback: RequestCallback<*>
    ) {
        paymentNetworkDataProvider.updatePaymentAccount(accountId, countryCode, accountParams, callback)
    }

    fun deletePaymentAccount(accountId: Int?, callback: RequestCallback<*>?) {
        paymentNetworkDataProvider.deletePaymentAccount(accountId, callback)
    }

    /**
     * The default status list is built anew on each call, so filling it below never carries over
     * between calls. An empty list supplied by the caller is filled in place with the six default
     * codes, so the caller's own list changes.
     */
    fun getWallet(
        statuses: MutableList<Int> = mutableListOf(0, 3, 1, 6, 2, 5),
        startDate: Long? = null,
        endDate: Long? = null
    ): Single<Wallet> {
        if (statuses.isEmpty()) {
            statuses.addAll(listOf(0, 3, 1, 6, 2, 5))
        }
        // Both sources are converted with toSingle, which in RxJava 1 fails unless exactly one
        // wallet is emitted.
        return if (Reachability.isNetworkingAvailable(AuditApplication.instance)) {
            paymentNetworkDataProvider.getWallet(statuses, startDate, endDate).toSingle()

        } else {
            persistentStorage.getWalletObservable(statuses, startDate, endDate).toSingle()
        }
    }

    /**
     * Network only. The wallet properties stored in Prefs are not updated here.
     */
    fun withdrawMoney(amount: Int, paymentAccountId: Int): Observable<Boolean> {
        return paymentNetworkDataProvider.withdrawMoney(amount, paymentAccountId)
    }

    fun getBonusRates(callback: RequestCallback<*>) {
        paymentNetworkDataProvider.getBonusRates(callback)
    }

    /**
     * The Rx form reads the provider's bonusRates property, while the callback form above calls
     * its method.
     */
    fun getBonusRates(): Observable<BonusRates> {
        return paymentNetworkDataProvider.bonusRates
    }

    fun convertBonusesToMoney(key: String?, callback: RequestCallback<*>) {
        paymentNetworkDataProvider.convertBonusesToMoney(key, callback)
    }

    fun convertBonusesToRating(key: String?, callback: RequestCallback<*>) {
        paymentNetworkDataProvider.convertBonusesToRating(key, callback)
    }

    /**
     * The Rx conversions return the updated BonusRates. The callback forms above accept a nullable
     * key.
     */
    fun convertBonusesToMoney(key: String): Single<BonusRates> {
        return paymentNetworkDataProvider.convertBonusesToMoney(key)
    }

    fun convertBonusesToRating(key: String): Single<BonusRates> {
        return paymentNetworkDataProvider.convertBonusesToRating(key)
    }

    /**
     * The method name differs from its target: this forwards to the provider's getPaymentTypes.
     */
    fun getPaymentTypesTaxes(callback: RequestCallback<*>) {
        paymentNetworkDataProvider.getPaymentTypes(callback)
    }

    /**
     * Blocking cache read on the calling thread.
     */
    fun getMission(missionId: String): Mission {
        return persistentStorage.getMission(missionId)
    }

    /**
     * Writes to the local database only.
     */
    fun updateMission(mission: Mission) {
        persistentStorage.updateMission(mission)
    }

    /**
     * From here on, mission contents such as blocks, tasks, questions, goods and POS
     * questionnaires are served from the cache, with no connectivity check.
     */
    fun getMissionBlock(blockIdentifier: String?, callback: RequestCallback<*>) {
        persistentStorage.getMissionBlock(blockIdentifier, callback)
    }

    fun getTasks(blockIdentifier: String?): List<Task>? {
        return persistentStorage.getTasks(blockIdentifier)
    }

    fun getTasks(blockIdentifier: String?, callback: RequestCallback<*>) {
        persistentStorage.getTasks(blockIdentifier, callback)
    }

    fun getTask(identifier: String?): Task? {
        return persistentStorage.getTask(identifier)
    }

    fun getTask(taskIdentifier: String?, callback: RequestCallback<*>) {
        persistentStorage.getTask(taskIdentifier, callback)
    }

    fun updateTask(task: Task?) {
        persistentStorage.updateTask(task)
    }

    fun getQuestion(questionIdentifier: String?): Question? {
        return persistentStorage.getQuestion(questionIdentifier)
    }

    /**
     * Despite its name, this returns a Single taken from the cache.
     */
    fun getQuestionByObservable(questionIdentifier: String): Single<Question> {
        return persistentStorage.getQuestionByObservable(questionIdentifier)
    }

    fun getQuestions(taskIdentifier: String?, callback: RequestCallback<*>) {
        persistentStorage.getQuestions(taskIdentifier, callback)
    }

    fun getProductQuestions(productIdentifier: Long, callback: RequestCallback<*>) {
        persistentStorage.getProductQuestions(productIdentifier, callback)
    }

    fun getGoodsList(taskIdentifier: String?, callback: RequestCallback<*>) {
        persistentStorage.getGoodsList(taskIdentifier, callback)
    }

    fun updateQuestion(question: Question?) {
        persistentStorage.updateQuestion(question)
    }

    fun updateGoods(goods: Goods?) {
        persistentStorage.updateGoods(goods)
    }

    fun getPOSQuestionnaires(taskIdentifier: String?, callback: RequestCallback<*>) {
        persistentStorage.getPOSQuestionnaires(taskIdentifier, callback)
    }

    fun getPOSQuestionnaire(identifier: String?, callback: RequestCallback<*>) {
        persistentStorage.getPOSQuestionnaire(identifier, callback)
    }

    fun updateGoodsGroupGood(goodsGroupGood: GoodsGroupGood?) {
        persistentStorage.updateGoodsGroupGood(goodsGroupGood)
    }

    fun getGoodsGroup(goodsGroupIdentifier: String?, callback: RequestCallback<*>) {
        persistentStorage.getGoodsGroup(goodsGroupIdentifier, callback)
    }

    fun getPOSQuestion(identifier: String?): POSQuestion? {
        return persistentStorage.getPOSQuestion(identifier)
    }

    fun updatePOSQuestion(question: POSQuestion?) {
        persistentStorage.updatePOSQuestion(question)
    }

    /**
     * Network only. The Int paging values are widened to Long for the provider.
     */
    fun getReportChatMessages(chat: Chat, reportId: String?, limit: Int, offset: Int): Single<List<ChatMessage>> {
        return chatNetworkDataProvider.getReportChatMessages(chat, reportId, limit.toLong(), offset.toLong())
    }

    /**
     * The cached page is emitted first. When online, a network fetch follows: its result is
     * dropped and the cache is read again, so the second emission shows whatever the cache holds
     * after the request. Any error in this chain switches to a fresh cache read, so a subscriber
     * may receive the cached page more than once. Offline, only the first cache read happens.
     */
    fun getUserChatMessages(chat: Chat?, limit: Long, offset: Long): Observable<List<ChatMessage>> {
        var observable = persistentStorage.getChatMessagesObservable(chat, limit, offset)
        if (Reachability.isNetworkingAvailable(AuditApplication.instance)) {
            observable = observable.concatWith(chatNetworkDataProvider.getUserChatMessages(chat, limit, offset)
                .flatMapObservable {
                    persistentStorage.getChatMessagesObservable(chat, limit, offset)
                })
                .onErrorResumeNext(persistentStorage.getChatMessagesObservable(chat, limit, offset))
        }
        return observable
    }

    /**
     * Offline, this returns an empty list rather than cached messages. Offset 0 asks for the first
     * page of up to limit messages.
     */
    fun getUserChatLastMessages(chat: Chat?, limit: Long): Single<List<ChatMessage>> {
        return if (Reachability.isNetworkingAvailable(AuditApplication.instance)) {
            chatNetworkDataProvider.getUserChatMessages(chat, limit, 0)
        } else {
            Single.just(ArrayList())
        }
    }

    /**
     * Same cache, then network, then cache sequence as getUserChatMessages, with the same error
     * fallback, for a report's chat.
     */
    fun getReportChatMessages(chat: Chat?, reportId: String?, limit: Long, offset: Long): Observable<List<ChatMessage>> {
        var observable = persistentStorage.getChatMessagesObservable(chat, limit, offset)
        if (Reachability.isNetworkingAvailable(AuditApplication.instance)) {
            observable = observable.concatWith(chatNetworkDataProvider.getReportChatMessages(chat, reportId, limit, offset)
                .flatMapObservable {
                    persistentStorage.getChatMessagesObservable(chat, limit, offset)
                })
                .onErrorResumeNext(persistentStorage.getChatMessagesObservable(chat, limit, offset))
        }
        return observable
    }

    /**
     * Like getUserChatLastMessages: online, it returns the network result; offline, an empty list.
     */
    fun getReportChatLastMessages(chat: Chat?, reportId: String?, limit: Long): Single<List<ChatMessage>> {
        return if (Reachability.isNetworkingAvailable(AuditApplication.instance)) {
            chatNetworkDataProvider.getReportChatMessages(chat, reportId, limit, 0)
        } else {
            Single.just(ArrayList())
        }
    }

    /**
     * Network only; nothing is stored locally by this method.
     */
    fun sendChatMessage(chat: Chat, text: String?, attachmentFiles: List<AttachmentFile>?): Single<ChatMessage> {
        return chatNetworkDataProvider.sendChatMessage(chat, text, attachmentFiles)
    }

    /**
     * Online errors fall back to the cached report chat, the same way userChat does.
     */
    fun getReportChat(reportId: String?): Single<Chat> {
        return if (Reachability.isNetworkingAvailable(AuditApplication.instance)) {
            chatNetworkDataProvider.getReportChat(reportId).onErrorResumeNext {
                persistentStorage.chatPersistentStorage.getReportChatObservable(reportId)
            }
        } else {
            persistentStorage.chatPersistentStorage.getReportChatObservable(reportId)
        }
    }

    fun getLeaderboard(
        type: String?, period: String?,
        callback: RequestCallback<*>
    ) {
        leaderboardNetworkDataProvider.getLeaderboard(type, period, callback)
    }

    /**
     * Rx variant with non-null type and period. The callback form above accepts nulls.
     */
    fun getLeaderboard(
        type: String, period: String
    ): Single<Leaderboard> {
        return leaderboardNetworkDataProvider.getLeaderboard(type, period)
    }

    fun getIncrementalPromoProgress(callback: RequestCallback<*>) {
        incrementalPromoNetworkDataProvider.getIncrementalPromoProgress(callback)
    }

    /**
     * Local database write of a task product.
     */
    fun updateProduct(product: TaskProduct?) {
        persistentStorage.updateTaskProduct(product)
    }

    /**
     * The product searches go to the network. searchLocalCategoryProducts below searches the cache
     * instead.
     */
    fun searchProductByBarcode(barcode: String, callback: RequestCallback<*>) {
        productsNetworkDataProvider.searchProductByBarcode(barcode, callback)
    }

    fun searchProductsByName(name: String, callback: RequestCallback<*>) {
        productsNetworkDataProvider.searchProductsByName(name, callback)
    }

    fun searchProductsByNameForOrders(name: String, callback: RequestCallback<*>) {
        productsNetworkDataProvider.searchProductsByNameForOrders(name, callback)
    }

    fun searchLocalCategoryProducts(searchQuery: String?, callback: RequestCallback<*>) {
        persistentStorage.searchLocalCategoryProducts(searchQuery, callback)
    }

    /**
     * Customers and hierarchy nodes exist in pairs, one from the network and one from the cache
     * ("Cached" in the name). The caller chooses which; there is no Reachability check.
     */
    fun getCustomersForHierarchies(callback: RequestCallback<*>) {
        productsNetworkDataProvider.getCustomersForHierarchies(callback)
    }

    fun getCachedCustomersForHierarchies(callback: RequestCallback<*>) {
        persistentStorage.getCustomers(callback)
    }

    fun getCachedCustomerHierarchy(customerId: String?, callback: RequestCallback<*>) {
        persistentStorage.getCustomerHierarchy(customerId, callback)
    }

    fun getCustomerHierarchy(customerId: String, callback: RequestCallback<*>) {
        productsNetworkDataProvider.getCustomerHierarchy(customerId, callback)
    }

    fun getCachedProductsHierarchyNode(categoryId: String?, callback: RequestCallback<*>) {
        persistentStorage.getCategory(categoryId, callback)
    }

    fun getProductsHierarchyNode(categoryId: String, callback: RequestCallback<*>) {
        productsNetworkDataProvider.getProductsHierarchyNode(categoryId, callback)
    }

    fun getProductsHierarchyLeafProducts(categoryId: String, callback: RequestCallback<*>) {
        productsNetworkDataProvider.getProductsHierarchyLeafProducts(categoryId, callback)
    }

    fun getProductsHierarchyUncategorizedProducts(categoryId: String, callback: RequestCallback<*>) {
        productsNetworkDataProvider.getProductsHierarchyUncategorizedProducts(categoryId, callback)
    }

    fun getOrder(orderId: String, callback: RequestCallback<*>) {
        orderNetworkDataProvider.getOrder(orderId, callback)
    }

    fun getCachedOrder(orderId: String?, callback: RequestCallback<*>) {
        persistentStorage.getOrder(orderId, callback)
    }

    /**
     * Wraps the cache read in fromCallable, so it runs on subscription. Unlike the other cached
     * reads here, it also composes RxUtils.applySchedulers().
     */
    fun getCachedOrder(orderId: String?): Observable<Order> {
        return Observable.fromCallable { persistentStorage.getOrder(orderId) }.compose(RxUtils.applySchedulers())
    }

    /**
     * Asks the cache for orders with status codes 0, 1, 2 and 3.
     */
    fun getCachedOrderList(callback: RequestCallback<*>) {
        persistentStorage.getOrderList(listOf(0, 1, 2, 3), callback)
    }

    fun getCachedOrders(callback: RequestCallback<*>) {
        persistentStorage.getCachedOrders(callback)
    }

    fun getDraftOrderList(callback: RequestCallback<*>) {
        persistentStorage.getDraftOrderList(callback)
    }

    /**
     * Passes a null filter, so the provider receives no restriction argument.
     */
    fun getOrderList(callback: RequestCallback<*>) {
        orderNetworkDataProvider.getOrderList(null, callback)
    }

    /**
     * Network only. The method name is kept as declared and matches the provider's method.
     */
    fun crateOrder(order: Order, callback: RequestCallback<*>) {
        orderNetworkDataProvider.crateOrder(order, callback)
    }

    fun updateOrder(order: Order, callback: RequestCallback<*>) {
        orderNetworkDataProvider.updateOrder(order, callback)
    }

    fun getOrderProduct(productId: Long, callback: RequestCallback<*>) {
        persistentStorage.getOrderProduct(productId, callback)
    }

    fun cancelOrder(order: Order, callback: RequestCallback<*>) {
        orderNetworkDataProvider.cancelOrder(order, callback)
    }

    /**
     * Network only, with no cache and no connectivity check.
     */
    fun getGeocoderResult(searchQuery: String): Observable<List<GeocoderObject>> {
        return geocoderDataProvider.getGeocoderResult(searchQuery)
    }

    /**
     * Network only, returned as a Single.
     */
    fun getLeaderboardCategory(): Single<List<LeaderboardCategory>> {
        return leaderboardNetworkDataProvider.getLeaderboardCategory()
    }

}
