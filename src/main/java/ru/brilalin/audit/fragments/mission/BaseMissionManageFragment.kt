/*
 * Drives a mission's life cycle from a fragment screen: binding a new mission, starting execution,
 * sending the finished report, cancelling, and polling for a report that is created on the server.
 * Button handlers look at the mission status and run a chain of checks: start time, distance to
 * the mission point and whether the user's full name is filled. Each check that fails shows a
 * message or dialog. Confirmation dialogs share this fragment as their listener, so the mission
 * they act on is parked in selectedMission and routed by request code when a button is pressed.
 * Report polling runs on a main-thread handler that reposts itself until
 * stopCheckingMissionReportCreation clears it.
 */
package ru.brilalin.audit.fragments.mission

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.annotation.CallSuper
import java.util.TimeZone

import ru.brilalin.audit.R
import ru.brilalin.audit.components.AudioRecordingService
import ru.brilalin.audit.components.syncadapter.ReportsSyncManager
import ru.brilalin.audit.datamanager.DataManager
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback
import ru.brilalin.audit.extensions.splitErrorSubscribe
import ru.brilalin.audit.fragments.BaseFragment
import ru.brilalin.audit.fragments.user.MyDataFragment
import ru.brilalin.audit.geolocation.LocationManager
import ru.brilalin.audit.helpers.AppMetricaHelper
import ru.brilalin.audit.models.User
import ru.brilalin.audit.models.helpers.AudioRecorderHelper
import ru.brilalin.audit.models.mission.Mission
import ru.brilalin.audit.models.mission.Question
import ru.brilalin.audit.models.mission.Task
import ru.gk.commoncomponents.fragments.ConfirmDialogFragment
import ru.gk.commoncomponents.helpers.DateHelper
import ru.gk.commoncomponents.helpers.GeolocationHelper

/**
 * Базовый класс, для фрагментов, отображающих задание, доступ к которым может получить пользователь
 */
abstract class BaseMissionManageFragment : BaseFragment(), ConfirmDialogFragment.ConfirmDialogListener {

    /**
     * Shared by the start and stop polling methods; it runs on the main looper, so polling
     * runnables and their UI calls stay on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Set just before a confirmation dialog is shown and read by the dialog button callbacks,
     * because the dialog itself only reports a request code.
     */
    protected var selectedMission: Mission? = null


    override fun onPause() {
        super.onPause()

        // Polling stops whenever the fragment pauses; the subclass must call
        // startCheckingMissionReportCreation again to resume it.
        stopCheckingMissionReportCreation()
    }


    /**
     * Routes the positive button by request code, but the mission actions run only if a mission
     * was parked; the fill-name dialog is acted on only when none is parked.
     */
    override fun onConfirmButtonClicked(requestCode: Int) {
        if (selectedMission != null) {
            if (requestCode == REQUEST_CODE_SEND_REPORT) {
                sendMissionReport(selectedMission!!)
            } else if (requestCode == REQUEST_CODE_CANCEL_MISSION) {
                cancelMission(selectedMission!!)
            }
        } else if (requestCode == REQUEST_CODE_FILL_USER_FULL_NAME) {
            openUserDataScreen()
        }

        // Cleared after every answer so a later dialog cannot act on a mission from an earlier
        // one.
        selectedMission = null
    }


    override fun onCancelButtonClicked(requestCode: Int) {
        if (selectedMission != null) {
            // On the sending-status dialog the negative answer drops the queued report, so it is
            // no longer retried and the UI is redrawn without the pending state.
            if (requestCode == REQUEST_CODE_CONTINUE_REPORT_SENDING) {
                ReportsSyncManager.removePendingMissionReport(selectedMission!!.identifier)
                updateUI()
            }
        }

        selectedMission = null
    }


    override fun onNeutralButtonClicked(requestCode: Int) {
        // Ничего не делаем
    }


    /**
     * Сигнализирует фрагменту, что необходимо перерисовать UI
     */
    protected abstract fun updateUI()


    /**
     * Called by bindMissionIfPossible only after the distance and user-name checks pass.
     */
    protected open fun bindMission(mission: Mission) {
        // Здесь определяются действия по закреплению задания за текущим пользователем
    }


    /**
     * Вызывается после успешной отмены задания
     * @param reportId идентификатор отчета об отмене задания выполнения
     */
    protected open fun onMissionCancelled(reportId: String) {
        // Здесь определяются действия по окончании процесса отмены задания
    }


    @CallSuper
    protected open fun startMissionExecutionIfPossible(mission: Mission) {
        // The checks run in order and each later one runs only while the earlier ones passed, so
        // the user sees at most one failure message.
        var canStartExecution = false

        //Проверяем на включение функции запрета запуска выполнения задания до начала действия
        if (mission.isShouldCheckExecutionTime && mission.startDate != null) {
            val currentTime: Long
            val futureExecutionTime = mission.startDate.time
            // Without a base-point timezone, the device's current UTC offset is added to the clock
            // before comparing; for example, at UTC+3 the current time is read as three hours
            // later.
            if (mission.basepointTimezone == null) {
                val tz = TimeZone.getDefault()
                val ms = tz.getOffset(System.currentTimeMillis()).toLong()
                currentTime = System.currentTimeMillis() + ms
            } else {
                currentTime = System.currentTimeMillis()
            }
            // The comparison is inclusive, so execution may start at exactly the start date.
            canStartExecution = currentTime >= futureExecutionTime

            if (!canStartExecution) {
                showInfoMessage(R.string.mission_start_date_has_not_yet_come)
            }
        } else {
            canStartExecution = true
        }

        // The distance check shows its own message when it fails, so no message is added here.
        if (canStartExecution && mission.shouldCheckDistance() && !isAgentLocationNearMissionCoordinates(mission)) {
            // Если нельзя стартовать из-за дистанции - выходим.
            // Сообщение выдается в isAgentLocationNearMissionCoordinates()
            canStartExecution = false
        }

        if (canStartExecution) {
            val myUser = DataManager.myUserSynchronous
            if (isUserInfoEmpty(myUser)) {
                canStartExecution = false
                showUserInfoEmptyDialog()
            }
        }

        if (canStartExecution) {
            // The start position is recorded only when a last device location is known; otherwise
            // the run coordinates keep their previous values.
            mission.setStatus(Mission.STATUS_ON_EXECUTE)

            val geolocation = LocationManager.lastDeviceLocation
            if (geolocation != null) {
                mission.runLatitude = geolocation.latitude
                mission.runLongitude = geolocation.longitude
                mission.runGpsTimestamp = geolocation.time
            }

            mission.runTimestamp = DateHelper.getCurrentTimestampAccordingToMissionBasePointTimezone(mission.basepointTimezoneAccordingToDistributionRule)
        } else {
            // Any failed check leaves the mission in the fixed state, and the status is saved
            // either way.
            mission.setStatus(Mission.STATUS_FIXED)
        }

        DataManager.updateMission(mission)
        updateUI()
    }


    /**
     * Вызывается после загрузки отчета о созданном задании с сервера
     * @param customMissionId    идентификатор задания
     * @param report                   загруженный отчет о созданном задании
     */
    protected open fun onMissionReportCreated(customMissionId: Long?, report: Mission) {
        // Здесь определяются действия, которые происходят после загрузки отчета о созданном задании
    }

    /**
     * Проверяем, находится ли текущий пользователь рядом с заданием
     * @param mission объект, определяющий выполняемое задание
     * @return находится ли пользователь достаточно близко к заданию
     */
    private fun isAgentLocationNearMissionCoordinates(mission: Mission): Boolean {
        // Returns true only when both locations are known and the distance is below checkDistance;
        // with a limit of 500 and a distance of exactly 500 the agent counts as too far.
        val agentLocation = LocationManager.lastDeviceLocation
        val missionLocation = mission.location

        if (agentLocation != null && missionLocation != null) {
            val missionDistance = GeolocationHelper.getDistance(agentLocation, missionLocation)
            if (missionDistance >= mission.checkDistance) {
                showInfoMessage(R.string.mission_distance_check_agent_too_far)
            } else {
                return true
            }
        } else {
            // A missing device location gets its own message, while a missing mission location is
            // reported as too far.
            if (agentLocation == null) {
                showInfoMessage(R.string.mission_distance_check_unknown_location)
            } else {
                showInfoMessage(R.string.mission_distance_check_agent_too_far)
            }
        }

        return false
    }

    /**
     * Действия, вызывающиеся при нажатии на кнопку выполнения задания.
     * В зависимости от статуса задания выполняются необходимые действия.
     * @param mission объект, определяющий выполняемое задание
     */
    protected fun onMissionExecutionButtonClicked(mission: Mission?) {
        // Dispatches on status: a new mission is bound, a fixed one is started, and one under
        // execution has its report sent; other statuses do nothing.
        if (mission == null) {
            return
        }

        if (mission.status == Mission.STATUS_NEW) {
            bindMissionIfPossible(mission)
        } else if (mission.status == Mission.STATUS_FIXED) {
            startMissionExecutionIfPossible(mission)
        } else if (mission.status == Mission.STATUS_ON_EXECUTE) {
            AppMetricaHelper.logSendReportButtonPressedEvent(mission.identifier)

            // An overdue mission only triggers a redraw and no report is sent.
            if (mission.isMissionOverdueNow) {
                updateUI()
            } else if (ReportsSyncManager.isMissionReportSendPending(mission.identifier)) {
                ReportsSyncManager.forceSendReports()
            } else {
                if (mission.isFullyCompleted) {
                    sendMissionReport(mission)
                    updateUI()
                } else if (mission.isPartiallyCompleted) {
                    // A partial result needs confirmation; pressing the positive button reaches
                    // sendMissionReport through onConfirmButtonClicked.
                    selectedMission = mission

                    val dialogBundle = Bundle()
                    dialogBundle.putString("key_dialog_text", getString(R.string.mission_not_fully_finished))
                    dialogBundle.putInt("key_dialog_request_code", REQUEST_CODE_SEND_REPORT)

                    val dialog = ConfirmDialogFragment()
                    dialog.arguments = dialogBundle
                    dialog.show(childFragmentManager, null)
                } else {
                    showInfoMessage(getString(R.string.mission_not_finished))
                }
            }
        }
    }

    // Останавливает запись звука, если она ведется для одного из вопросов задания
    private fun checkAudio(mission: Mission) {
        // Flattens blocks, then tasks, then questions, skipping null entries. Only questions whose
        // identifier equals AudioRecorderHelper.getTargetEntityId() are kept.
        val missionBlocks = mission.missionBlocks.filter { it != null && it.tasks != null }
        var tasks: List<Task> = emptyList()
        missionBlocks.forEach{tasks += it.tasks }
        tasks = tasks.filter{ it != null && it.questions != null }
        var questions: List<Question> = emptyList()
        tasks.forEach{questions += it.questions!! }
        questions = questions.filter{it?.identifier != null && it.identifier == AudioRecorderHelper.getTargetEntityId()}
        // The recording service is stopped once for each matching question, and nothing is stopped
        // while the fragment has no activity.
        for (q in questions) {
            val context = activity
            context?.stopService(Intent(context, AudioRecordingService::class.java))
        }
    }

    /**
     * Действия, вызывающиеся при отмене задания.
     * Появляется диалог с подтверждением действия, если пользователь подтвердит отмену, запускается соответствующий сетевой запрос
     * @param mission объект, определяющий отменяемое задание
     */
    protected fun onMissionCancelButtonClicked(mission: Mission?) {
        if (mission != null) {
            // The cancel request itself is sent from onConfirmButtonClicked only after the user
            // confirms.
            selectedMission = mission

            val dialogBundle = Bundle()
            dialogBundle.putString("key_dialog_text", getString(R.string.mission_cancel_warning))
            dialogBundle.putString("key_positive_button_text", getString(R.string.question_yes))
            dialogBundle.putString("key_negative_button_text", getString(R.string.question_no))
            dialogBundle.putInt("key_dialog_request_code", REQUEST_CODE_CANCEL_MISSION)

            val dialog = ConfirmDialogFragment()
            dialog.arguments = dialogBundle
            dialog.show(childFragmentManager, null)
        }
    }

    protected fun showMissionSendingStatusText(mission: Mission?) {
        if (mission != null) {
            // The current try number is formatted into the dialog text. The positive answer has no
            // branch in onConfirmButtonClicked, so it only closes the dialog and sending
            // continues, while the negative answer removes the queued report.
            val tryNumber = ReportsSyncManager.getMissionReportSendTryNumber(mission.identifier)
            selectedMission = mission

            val dialogBundle = Bundle()
            dialogBundle.putString("key_dialog_text", getString(R.string.mission_report_sending_view_status_text_with_cancel_ability_format, tryNumber))
            dialogBundle.putString("key_positive_button_text", getString(R.string.question_yes))
            dialogBundle.putString("key_negative_button_text", getString(R.string.question_no))
            dialogBundle.putInt("key_dialog_request_code", REQUEST_CODE_CONTINUE_REPORT_SENDING)

            val dialog = ConfirmDialogFragment()
            dialog.arguments = dialogBundle
            dialog.show(childFragmentManager, null)
        }
    }

    @CallSuper
    private fun sendMissionReport(mission: Mission) {
        // The gates here repeat the distance and user-name checks from the start of execution,
        // since location and profile may have changed.
        if (mission.shouldCheckDistance() && !isAgentLocationNearMissionCoordinates(mission)) {
            // Если не можем отправить отчет из-за дистанции - выходим.
            // Сообщение выдается в isAgentLocationNearMissionCoordinates()
            return
        }

        val myUser = DataManager.myUserSynchronous
        if (isUserInfoEmpty(myUser)) {
            showUserInfoEmptyDialog()
            return
        }

        // The finish time and position are written only once, so a repeated send keeps the first
        // finish data.
        if (mission.finishTimestamp == null) {
            // Фиксируем время завершения, если его еще нет.
            mission.setFinishTimestamp(DateHelper.getCurrentTimestampAccordingToMissionBasePointTimezone(mission.basepointTimezoneAccordingToDistributionRule))

            val geoposition = LocationManager.lastDeviceLocation
            if (geoposition != null) {
                mission.finishLatitude = geoposition.latitude
                mission.finishLongitude = geoposition.longitude
                mission.finishGpsTimestamp = geoposition.time
            }

            DataManager.updateMission(mission)
        }
        // Audio recording for this mission is stopped before the report is queued.
        checkAudio(mission)

        // The report is queued first and then a send is forced, so a failed send stays queued for
        // ReportsSyncManager to retry.
        ReportsSyncManager.addPendingMissionReport(mission.identifier)
        ReportsSyncManager.forceSendReports()

        showInfoMessage(R.string.mission_will_be_sent_for_future_review)
        updateUI()
    }

    /**
     * A null user never blocks an action, because only a loaded user whose full name is not filled
     * leads to the dialog.
     */
    private fun isUserInfoEmpty(user: User?): Boolean {
        if (user != null) {
            if (!user.isUserFullNameFilled) {
                // Условие всегда истинно
                return "MA" == "MA"
            }
        }

        return false
    }

    private fun showUserInfoEmptyDialog() {
        val context = activity
        // Without an attached activity no dialog is shown and the action simply does not proceed.
        if (context != null) {
            ConfirmDialogFragment.showConfirmDialog(R.string.mission_fragment_fill_user_full_name, R.string.question_yes,
                    R.string.question_no, REQUEST_CODE_FILL_USER_FULL_NAME, context, childFragmentManager)
        }
    }

    private fun openUserDataScreen() {
        val fragment = MyDataFragment.newInstance()
        activityDelegate.displayContentFragment(fragment)
    }

    private fun bindMissionIfPossible(mission: Mission) {
        // Only the distance check runs synchronously; the user check waits for the asynchronous
        // user load.
        if (mission.shouldCheckDistance() && !isAgentLocationNearMissionCoordinates(mission)) {
            // Если нельзя стартовать из-за дистанции - выходим.
            // Сообщение выдается в isAgentLocationNearMissionCoordinates()
            return
        }

        // The user is loaded asynchronously. A load error is printed and shown to the user, and
        // the mission stays unbound.
        subscriptions.add(DataManager.myUser.subscribe(
                { myUser ->
                    if (isUserInfoEmpty(myUser)) {
                        showUserInfoEmptyDialog()
                    } else {
                        bindMission(mission)
                    }
                }
        ) { e ->
            e.printStackTrace()
            showInfoMessage(e.localizedMessage)
        })
    }

    private fun cancelMission(mission: Mission) {
        // The progress bar is hidden again in CancelMissionExecutionCallback, on both success and
        // failure.
        showProgressBar()

        val callback = CancelMissionExecutionCallback(this, mission)

        // The expired flag is set before the request so that the server receives it with the
        // cancellation.
        if (mission.isMissionExpiredNow){
            mission.isExpired = true
        }

        checkAudio(mission)
        DataManager.cancelMissionExecution(mission.identifier, mission.isExpired, callback)
    }


    protected fun startCheckingMissionReportCreation(customMissionId: Long?) {
        // The first check runs at once and the runnable then reposts itself; each call starts its
        // own chain, and stop removes all of them.
        handler.post(CheckMissionReportRunnable(customMissionId))
    }


    protected fun stopCheckingMissionReportCreation() {
        handler.removeCallbacksAndMessages(null)
    }


    private fun loadMissionReport(customMissionId: Long) {
        val callback = GetMissionReportCallback(this, customMissionId)
        DataManager.getMissionReport(customMissionId, callback)
    }


    /**
     * Public so that GetMissionReportCallback can forward a loaded report to the protected hook.
     */
    fun onMissionReportLoaded(customMissionId: Long?, report: Mission) {
        onMissionReportCreated(customMissionId, report)
    }


    protected class GetMissionReportCallback(owner: BaseMissionManageFragment, private val customMissionId: Long?) : FragmentRequestCallback<Mission, BaseMissionManageFragment>(owner) {

        /**
         * Errors and empty results are ignored; the next poll simply requests the report again.
         */
        public override fun done(result: Mission?, exception: Exception?) {
            if (exception == null && result != null) {
                referent.onMissionReportLoaded(customMissionId, result)
            }
        }
    }


    private inner class CheckMissionReportRunnable(private val customMissionId: Long?) : Runnable {

        public override fun run() {
            // The runnable reposts itself even when logged out or without an id, so polling
            // continues until callbacks are removed.
            if (DataManager.isLoggedIn && customMissionId != null) {
                loadMissionReport(customMissionId)
            }

            handler.postDelayed(this, REPORT_CHECK_INTERVAL)
        }
    }


    private class CancelMissionExecutionCallback(owner: BaseMissionManageFragment, val mission: Mission) : FragmentRequestCallback<String, BaseMissionManageFragment>(owner) {

        public override fun done(missionReportId: String?, exception: Exception?) {
            // The progress bar started in cancelMission is hidden before the result is examined.
            referent.hideProgressBar()

            if (exception == null && missionReportId != null) {
                // The refusal text is the mission title followed by the customer point name,
                // joined with a comma, and is posted to the user's chat.
                val refusalMessageText = listOf("Отказался от выполнения задания "+mission.title, mission.customerPointName).joinToString (",")
                // The chat message is sent without waiting for it and every error is swallowed, so
                // cancellation succeeds even if the chat fails.
                DataManager.userChat.flatMap { chat -> DataManager.sendChatMessage(chat, refusalMessageText, null) }.toCompletable()
                        .splitErrorSubscribe({}, onAnyError = {})
                referent.onMissionCancelled(missionReportId)
            } else {
                // On failure the exception's message is shown and the subclass hook is not called.
                referent.showInfoMessage(exception?.localizedMessage)
            }
        }
    }


    companion object {

        /**
         * The request codes tell dialogs apart, since all of them report back through this one
         * listener.
         */
        protected const val REQUEST_CODE_SEND_REPORT = 1
        protected const val REQUEST_CODE_CANCEL_MISSION = 2
        protected const val REQUEST_CODE_COMPLETE_MISSION_AND_SEND_REPORT = 3
        protected const val REQUEST_CODE_CONTINUE_REPORT_SENDING = 4
        protected const val REQUEST_CODE_FILL_USER_FULL_NAME = 5

        /**
         * Delay in milliseconds between two report polls.
         */
        private const val REPORT_CHECK_INTERVAL: Long = 30000 // 30 секунд
    }
}
