/*
 * Drives the screen for one mission. It first loads the mission from the local store, then
 * refreshes it from the network, and renders the mission followed by its blocks. When the
 * execution button is pressed, it moves the mission through the new, fixed and on-execute
 * statuses. The private mission field is the shared state: each load, bind, start or send step
 * replaces or changes it, saves it through DataManager where needed, and then calls updateUI. Bus
 * events and a main-looper polling loop, which runs from the start call to the stop call,
 * re-render the screen, and dialog answers come back through request codes.
 */
package ru.brilalin.audit.presentation.mission.presenter

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.arellomobile.mvp.InjectViewState
import java.util.TimeZone
import ru.brilalin.audit.R
import ru.brilalin.audit.components.AudioRecordingService
import ru.brilalin.audit.components.AuditApplication
import ru.brilalin.audit.components.syncadapter.ReportsSyncManager
import ru.brilalin.audit.datamanager.DataManager
import ru.brilalin.audit.datamanager.networking.callback.RequestCallback
import ru.brilalin.audit.extensions.RxBus
import ru.brilalin.audit.extensions.schedulersIoToMain
import ru.brilalin.audit.extensions.splitErrorSubscribe
import ru.brilalin.audit.geolocation.LocationManager
import ru.brilalin.audit.helpers.AppMetricaHelper
import ru.brilalin.audit.models.EventBusEvent
import ru.brilalin.audit.models.PushMessage
import ru.brilalin.audit.models.helpers.AudioRecorderHelper
import ru.brilalin.audit.models.mission.Mission
import ru.brilalin.audit.models.mission.MissionBlock
import ru.brilalin.audit.models.mission.Task
import ru.brilalin.audit.models.rx.PriceMultiplierChanged
import ru.brilalin.audit.other.PrefetchMissionPhotosTask
import ru.brilalin.audit.presentation.mission.view.MissionView
import ru.brilalin.audit.presentation.mvp.BaseListPresenter
import ru.gk.commoncomponents.helpers.DateHelper
import ru.gk.commoncomponents.helpers.GeolocationHelper
import rx.subscriptions.CompositeSubscription

/**
 * Every bus subscription below is made once, when the presenter is created, and is released when
 * the presenter is destroyed.
 */
@InjectViewState
class MissionPresenter(private var mission: Mission) : BaseListPresenter<Any, MissionView>() {

    /**
     * Request codes identify which dialog answered. onConfirmButtonClicked and
     * onCancelButtonClicked switch on them, and any code not listed there does nothing.
     */
    companion object {
        const val REQUEST_CODE_SEND_REPORT = 1
        const val REQUEST_CODE_CANCEL_MISSION = 2
        const val REQUEST_CODE_COMPLETE_MISSION_AND_SEND_REPORT = 3
        const val REQUEST_CODE_CONTINUE_REPORT_SENDING = 4
        const val REQUEST_CODE_FILL_USER_FULL_NAME = 5
    }

    /**
     * Holds the three bus subscriptions made in init so that onDestroy can cancel them together.
     */
    private val busSubscriptions = CompositeSubscription()

    init {
        busSubscriptions.add(RxBus.listen(EventBusEvent::class.java)
                .subscribe { event ->
                    if (event.event != null) {
                        // Only this event name produces a message. Any other event, including one
                        // with a null name, is ignored.
                        if (event.event == "EVENT_MISSION_REPORTS_SENDING_FINISHED") {
                            viewState.showMessage(R.string.mission_report_sent_for_processing)
                        }
                    }
                })

        // Any price multiplier change re-renders from the mission already held, without reloading
        // it.
        busSubscriptions.add(RxBus.listen(PriceMultiplierChanged::class.java).splitErrorSubscribe({
            updateUI()
        }))

        busSubscriptions.add(RxBus.listen(PushMessage::class.java)
                .subscribe { pushMessage ->
                    val type = pushMessage.type
                    // Type 7 is matched on objectId and type 6 on missionId against this mission's
                    // identifier. Pushes of other types, or for other missions, do nothing.
                    if (type != null && type == 6 || type != null && type == 7) {
                        if (type != null && type == 7 && pushMessage.objectId == mission.identifier) {
                            updateUI()
                        } else if (type != null && type == 6 && pushMessage.missionId == mission.identifier) {
                            updateUI()
                            // For type 6 the objectId, when present, is passed to the view as the
                            // completed mission's identifier.
                            pushMessage.objectId?.let { viewState.onMissionCompleted(it) }
                        }
                    }
                })
    }

    override fun onDestroy() {
        // Unsubscribing before super keeps bus events from reaching viewState after destruction.
        busSubscriptions.unsubscribe()
        super.onDestroy()
    }

    override fun attachView(view: MissionView?) {
        super.attachView(view)

        viewState.setLocalLoadingVisible(true)
        // The stored mission is read while the local loading indicator shows. The network refresh
        // starts only after this read succeeds, so a failed local read never calls fetchFromNW.
        DataManager.getMission(true, mission.identifier).schedulersIoToMain().splitErrorSubscribe({ mission ->
            this@MissionPresenter.mission = mission
            viewState.setNWLoadingVisible(true)
            fetchFromNW()
            viewState.setLocalLoadingVisible(false)
            updateUI()
        }, onAnyError = {
            viewState.setLocalLoadingVisible(false)
        }, onElse = { throwable, errorMessage ->
            viewState.showMessage(errorMessage)
        })
    }

    private fun fetchFromNW() {
        // The result of this first call is discarded. flatMap then reads the mission again with
        // the true flag, and that second result becomes the held mission.
        DataManager.getMission(false, mission.identifier)
                .flatMap({
                    DataManager.getMission(true, mission.identifier)
                })
                .schedulersIoToMain()
                .splitErrorSubscribe({
                    mission = it
                    viewState.setNWLoadingVisible(false)
                    // Passing true makes updateUI push the mission header to the view even while
                    // the status is still new.
                    updateUI(true)
                }, onAnyError = {
                    viewState.setNWLoadingVisible(false)
                }, onElse = { throwable, errorMessage ->
                    viewState.showMessage(errorMessage)
                })
    }

    fun onBlockPressed(it: MissionBlock) {
        this.viewState.navigateToMissionBlock(mission.identifier, it.identifier, mission.status)
    }

    fun onMissionExecutionButtonClicked() {
        // Each press advances at most one step: a new mission tries to bind, a fixed one tries to
        // start, and an on-execute one tries to send.
        if (mission.status == Mission.STATUS_NEW) {
            bindMissionIfPossible()
        } else if (mission.status == Mission.STATUS_FIXED) {
            startMissionExecutionIfPossible()
        } else if (mission.status == Mission.STATUS_ON_EXECUTE) {
            AppMetricaHelper.logSendReportButtonPressedEvent(mission.identifier)

            // The checks run in this order. An overdue mission is only re-rendered, and a mission
            // already queued for sending is pushed again rather than queued a second time.
            if (mission.isMissionOverdueNow()) {
                updateUI()
            } else if (ReportsSyncManager.isMissionReportSendPending(mission.identifier)) {
                ReportsSyncManager.forceSendReports()
            } else if (mission.isFullyCompleted()) {
                sendMissionReport()
                updateUI()
            } else if (mission.isPartiallyCompleted()) {
                // A partially completed mission is not sent here; the view shows a confirmation
                // dialog first.
                viewState.showSsPartiallyCompletedConfirmDialog(mission)
            } else {
                viewState.showMessage(R.string.mission_not_finished)
            }
        }
    }

    private fun sendMissionReport() {
        // The distance check shows its own message when it fails, so nothing more is shown here.
        if (!mission.shouldCheckDistance() || isAgentLocationNearMissionCoordinates()) {
            val myUser = DataManager.myUserSynchronous
            // A null user is treated as having info filled in, and the report is sent.
            if (myUser != null && myUser.isUserInfoEmpty) {
                viewState.showUserInfoEmptyDialog()
            } else {
                // The finish time and position are recorded only on the first send. A repeated
                // send keeps the original values.
                if (mission.finishTimestamp == null) {
                    mission.finishTimestamp = DateHelper.getCurrentTimestampAccordingToMissionBasePointTimezone(mission.getBasepointTimezoneAccordingToDistributionRule())
                    LocationManager.lastDeviceLocation?.let {
                        mission.finishLatitude = it.latitude
                        mission.finishLongitude = it.longitude
                        mission.finishGpsTimestamp = it.time
                    }
                    DataManager.updateMission(mission)
                }

                // Stops any audio recording tied to one of this mission's questions before the
                // report is queued.
                checkAudio()

                // The report is queued first and then a send is forced. This pending state is what
                // onMissionExecutionButtonClicked checks on the next press.
                ReportsSyncManager.addPendingMissionReport(mission.identifier)
                ReportsSyncManager.forceSendReports()
                viewState.showMessage(R.string.mission_will_be_sent_for_future_review)
                updateUI()
            }

        }
    }

    private fun startMissionExecutionIfPossible() {
        // Each check below can clear this flag and show its own message. Once the flag is false,
        // the later checks are skipped, so the first failed check decides what the user sees.
        var shouldLaunchMission = true
        if (mission.isShouldCheckExecutionTime) {
            if (mission.startDate != null) {
                val missionStartTimestamp = mission.startDate.time

                // Without a basepoint timezone, the current time is shifted by the device's
                // default zone offset before comparing. For example, a +3 hour offset moves it
                // forward by 10,800,000 ms. With a basepoint timezone, the raw current time is
                // used.
                val currentTimestampForMissionBasepointTimezone = if (mission.basepointTimezone == null) {
                    val timeZone = TimeZone.getDefault()
                    System.currentTimeMillis() + timeZone.getOffset(System.currentTimeMillis())
                } else {
                    System.currentTimeMillis()
                }

                // A start date equal to the computed current time counts as reached.
                val missionStartTimePassed = currentTimestampForMissionBasepointTimezone >= missionStartTimestamp

                if (!missionStartTimePassed) {
                    shouldLaunchMission = false
                    viewState.showMessage(R.string.mission_start_date_has_not_yet_come)
                }
            }
        }

        if (shouldLaunchMission && mission.shouldCheckDistance()) {
            if (!isAgentLocationNearMissionCoordinates()) {
                shouldLaunchMission = false
            }
        }

        if (shouldLaunchMission) {
            val myUser = DataManager.myUserSynchronous
            if (myUser != null && myUser.isUserInfoEmpty) {
                viewState.showUserInfoEmptyDialog()
                shouldLaunchMission = false
            }
        }

        if (shouldLaunchMission) {
            // If every check passes, the mission becomes on execute and records its run position
            // and time. On any failed check it is set to fixed. Either way it is saved and
            // re-rendered.
            mission.status = Mission.STATUS_ON_EXECUTE

            LocationManager.lastDeviceLocation?.let {
                mission.runLatitude = it.latitude
                mission.runLongitude = it.longitude
                mission.runGpsTimestamp = it.time
            }

            // The run time uses the basepoint timezone chosen by the distribution rule, the same
            // source sendMissionReport uses for the finish time.
            mission.runTimestamp = DateHelper.getCurrentTimestampAccordingToMissionBasePointTimezone(mission.getBasepointTimezoneAccordingToDistributionRule())
        } else {
            mission.status = Mission.STATUS_FIXED
        }

        DataManager.updateMission(mission)

        updateUI()
    }

    private fun updateUI(fromNetwork: Boolean = false) {
        // The mission itself is the first list item and its blocks follow. A null block list
        // renders the mission alone.
        val items = mutableListOf<Any>(mission)
        items.addAll(mission.missionBlocks ?: listOf())
        viewState.showData(items)

        // The header update is skipped only for a new mission loaded locally under a rule other
        // than mobile retail. For example, that mission skips it in attachView but not when
        // fetchFromNW later refreshes it.
        if (fromNetwork || mission.status != Mission.STATUS_NEW || mission.status == Mission.STATUS_NEW && mission.distributionRule == Mission.DISTRIBUTION_RULE_MOBILE_RETAIL) {
            viewState.updateUI(mission)
        }

    }

    private fun bindMissionIfPossible() {
        // Binding needs the distance check to pass (when the mission requires one) and a loaded
        // user whose info is filled in. Otherwise a message or dialog is shown and nothing is
        // bound.
        if (!mission.shouldCheckDistance() || isAgentLocationNearMissionCoordinates()) {
            // A failure to load the user leaves the mission unbound and shows the error message.
            DataManager.getMyUser(false).splitErrorSubscribe({ user ->
                if (user.isUserInfoEmpty) {
                    viewState.showUserInfoEmptyDialog()
                } else {
                    bindMission()
                }
            }, onElse = { throwable, errorMessage ->
                throwable.printStackTrace()
                viewState.showMessage(errorMessage)
            })
        }
    }

    private fun bindMission() {
        viewState.setNWLoadingVisible(true)
        // Sends the mission identifier together with the timezone chosen by the distribution rule.
        DataManager.startAgentMission(mission.identifier, mission.getBasepointTimezoneAccordingToDistributionRule()).splitErrorSubscribe({
            viewState.setNWLoadingVisible(false)

            // Photos for the mission are prefetched as soon as binding succeeds.
            PrefetchMissionPhotosTask().execute(mission)

            // The expired flag set here is saved along with the mission by either branch below.
            if (mission.isMissionExpiredNow()) {
                mission.isExpired = true
            }

            // Mobile retail missions go straight on to the start checks, so one press can both
            // bind and start them. Missions under other rules stop at fixed.
            if (mission.distributionRule == Mission.DISTRIBUTION_RULE_MOBILE_RETAIL) {
                startMissionExecutionIfPossible()
            } else {
                mission.status = Mission.STATUS_FIXED
                DataManager.updateMission(mission)

                updateUI()
            }

            // Reloads the user with the true flag and ignores both the result and any error.
            DataManager.getMyUser(true).toCompletable().subscribe({}, {})
        }, onAnyError = {
            viewState.setNWLoadingVisible(false)
        }, onElse = { throwable, errorMessage ->
            viewState.showMessage(errorMessage)
        })
    }

    fun onMissionCancelButtonClicked() {
        viewState.showCancelMissionConfirmationDialog(mission)
    }

    private fun isAgentLocationNearMissionCoordinates(): Boolean {
        // Stays false unless both locations are known and the distance is below
        // mission.checkDistance. Every false result shows exactly one message.
        var shouldLaunchMission = false

        val lastDeviceLocation = LocationManager.lastDeviceLocation
        val missionLocation = mission.location
        if (lastDeviceLocation != null && missionLocation != null) {
            val distance = GeolocationHelper.getDistance(lastDeviceLocation, missionLocation)

            // The comparison is strict: with checkDistance 100, a distance of exactly 100 fails
            // and shows the too-far message.
            if (distance < mission.checkDistance) {
                shouldLaunchMission = true
            } else {
                viewState.showMessage(R.string.mission_distance_check_agent_too_far)
            }
        } else {
            if (lastDeviceLocation == null) {
                viewState.showMessage(R.string.mission_distance_check_unknown_location)
            } else {
                // A known device location with an unknown mission location is reported as too far.
                viewState.showMessage(R.string.mission_distance_check_agent_too_far)
            }
        }
        return shouldLaunchMission
    }

    private fun checkAudio() {//Stops audio recording if it targets a question of this mission
        if (mission.missionBlocks != null) {
            // The block collection is refreshed before its tasks are read.
            mission.missionBlocks.refreshCollection()
        }
        mission.missionBlocks?.filter { it?.tasks != null }?.let {
            val tasks = ArrayList<Task>()
            for (missionBlock in it) {
                tasks.addAll(missionBlock.tasks)
            }
            tasks.filter { it?.questions != null }
                    .flatMapTo(ArrayList()) { it.questions ?: listOf() }
                    .filter { it?.identifier != null && it.identifier == AudioRecorderHelper.getTargetEntityId() }
                    .forEach {
                        // The service is stopped once per matching question. With no match,
                        // nothing is stopped.
                        AuditApplication.instance.stopService(Intent(AuditApplication.instance, AudioRecordingService::class.java))
                    }
        }
    }

    /**
     * Used only for the report polling loop, which lets stopCheckingMissionReportCreation clear it
     * with removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())

    fun startCheckingMissionReportCreation(customMissionId: Long?) {
        // Each call posts a new runnable that reschedules itself, so two calls start two
        // independent polling loops.
        handler.post(CheckMissionReportRunnable(customMissionId))
    }

    fun stopCheckingMissionReportCreation() {
        handler.removeCallbacksAndMessages(null)
    }

    private fun onMissionReportLoaded(customMissionId: Long?, report: Mission) {
        // Completion is reported only when this mission's customIdentifier is set and equals the
        // id being polled.
        if (mission.customIdentifier != null && mission.customIdentifier == customMissionId) {
            report.identifier?.let { viewState.onMissionCompleted(it) }
        }
    }

    inner class CheckMissionReportRunnable(private val customMissionId: Long?) : Runnable {

        override fun run() {
            // When logged out or given a null id, the run makes no request but still reschedules
            // itself.
            if (DataManager.isLoggedIn && customMissionId != null) {
                DataManager.getMissionReport(customMissionId, object : RequestCallback<Mission>() {
                    override fun done(result: Mission?, exception: Exception?) {
                        if (exception == null && result != null) {
                            onMissionReportLoaded(customMissionId, result)
                        }
                    }

                })
            }

            // Reschedules whatever the request outcome, every 30 * 1000 = 30,000 ms, until
            // stopCheckingMissionReportCreation is called.
            handler.postDelayed(this, 30 * 1000)
        }

    }

    override fun onSwipeToRefresh() {
        super.onSwipeToRefresh()
        // Refreshing reuses the same network path that attachView starts.
        fetchFromNW()
    }

    fun onConfirmButtonClicked(requestCode: Int) {
        // Only three codes have an action here; the rest are ignored.
        when (requestCode) {
            REQUEST_CODE_CANCEL_MISSION -> cancelMission()
            REQUEST_CODE_SEND_REPORT -> sendMissionReport()
            REQUEST_CODE_FILL_USER_FULL_NAME -> viewState.openUserDataScreen()
        }
    }

    private fun cancelMission() {
        viewState.setNWLoadingVisible(true)
        // Expiry is evaluated at the moment of cancelling and passed to cancelMissionExecution.
        if (mission.isMissionExpiredNow()) {
            mission.isExpired = true
        }
        checkAudio()

        DataManager.cancelMissionExecution(mission.identifier, mission.isExpired)
                .doOnSuccess {
                    // After a successful cancel, a chat message is sent with fixed text naming the
                    // mission title and customer point name, joined by a comma. Its errors are
                    // swallowed and do not affect the cancel result.
                    val completable = DataManager.userChat.flatMap { chat ->
                        val messageText = listOf("Отказался от выполнения задания ${mission.title}", mission.customerPointName).joinToString(",")
                        DataManager.sendChatMessage(chat, messageText, null)
                    }.toCompletable()

                    completable.splitErrorSubscribe({
                        //No operations
                    }, onAnyError = {
                        //No operations
                    })
                }.splitErrorSubscribe({
            // A null result skips the callback but still hides the loading indicator.
            it?.let { viewState.onMissionCanceled(it) }
            viewState.setNWLoadingVisible(false)
        }, onAnyError = {
            viewState.setNWLoadingVisible(false)
        }, onElse = { throwable, errorMessage ->
            viewState.showMessage(errorMessage)
        })
    }

    fun onNeutralButtonClicked(requestCode: Int) {

    }

    fun onCancelButtonClicked(requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_CONTINUE_REPORT_SENDING -> {
                // Declining to continue sending drops the mission from the pending queue, so the
                // next send press no longer takes the forceSendReports branch.
                ReportsSyncManager.removePendingMissionReport(mission.identifier)
                updateUI()
            }
        }
    }

    fun showMap() {
        viewState.showMissionsMap(listOf(mission))
    }

    fun showMissionSendingStatusText() {
        viewState.showMissionSendingStatusText()
    }
}
