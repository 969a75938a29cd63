/*
 * Shows one mission's blocks in a list along with the mission's action buttons. Button clicks,
 * block presses, swipe-to-refresh, the map menu item and dialog answers go to MissionPresenter,
 * which calls back through the MissionView methods. The mission comes from the arguments set by
 * newInstance and is replaced by updateUI. The title, the expiry text, button visibility and the
 * adapter flags are all derived from that field. Confirmation dialogs are ConfirmDialogFragments
 * on the child fragment manager, and each carries a request code that returns through the listener
 * methods so the presenter can tell the dialogs apart.
 */
package ru.brilalin.audit.presentation.mission.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter

import kotlin.reflect.KProperty

import kotlinx.android.synthetic.main.mission_block_list.*

import ru.brilalin.audit.R
import ru.brilalin.audit.adapters.events.IMissionClickListener
import ru.brilalin.audit.components.AuditApplication
import ru.brilalin.audit.components.MainActivity
import ru.brilalin.audit.components.syncadapter.ReportsSyncManager
import ru.brilalin.audit.extensions.BundleExtractorDelegate
import ru.brilalin.audit.extensions.makeGone
import ru.brilalin.audit.extensions.makeVisible
import ru.brilalin.audit.extensions.makeVisibleOrGone
import ru.brilalin.audit.fragments.mission.MissionBlockFragment
import ru.brilalin.audit.fragments.missions.MissionMapFragment
import ru.brilalin.audit.fragments.user.MyDataFragment
import ru.brilalin.audit.helpers.PrefsHelper
import ru.brilalin.audit.models.mission.Mission
import ru.brilalin.audit.models.mission.MissionBlock
import ru.brilalin.audit.presentation.mission.adapter.MissionAdapter
import ru.brilalin.audit.presentation.mission.presenter.MissionPresenter
import ru.brilalin.audit.presentation.mission.view.MissionView
import ru.brilalin.audit.presentation.mvp.BaseAdapter
import ru.brilalin.audit.presentation.mvp.BaseListFragmentOld
import ru.gk.commoncomponents.fragments.ConfirmDialogFragment
import ru.gk.commoncomponents.helpers.AlertDialogHelper

/**
 * The list holds items of type Any, and which rows appear is decided by MissionAdapter. The
 * fragment itself only toggles the adapter's display flags.
 */
class MissionFragment : BaseListFragmentOld<Any>(), MissionView, ConfirmDialogFragment.ConfirmDialogListener {

    /**
     * Assigned by the Moxy binder in MissionFragment$$PresentersBinder. The instance is created
     * through providePresenter.
     */
    @InjectPresenter
    lateinit var presenter: MissionPresenter

    // Reads the mission from the fragment arguments; fails if it is missing or of another type
    private var mission: Mission by BundleExtractorDelegate { thisRef: Fragment, _: KProperty<*> ->
        val value = thisRef.arguments?.get(MISSION_KEY)
        if (value != null && value !is Mission) {
            throw ClassCastException("Property for $MISSION_KEY has different class type")
        }
        value as Mission
    }

    /**
     * Read from PrefsHelper on every access, so updateUI passes the current preference value to
     * the adapter rather than the value from when the adapter was created.
     */
    private val priceMultiplier: Double
        get() = PrefsHelper.priceMultiplier

    /**
     * Builds the presenter from the mission in the arguments. The delegate therefore has to find a
     * Mission under MISSION_KEY before the presenter exists.
     */
    @ProvidePresenter
    fun providePresenter(): MissionPresenter {
        return MissionPresenter(mission)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mission_block_list, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun initViews() {
        super.initViews()

        // Each button only forwards to the presenter. The presenter decides what to do from the
        // mission's state and answers through the view methods.
        btn_pick_task.setOnClickListener { presenter.onMissionExecutionButtonClicked() }
        btn_cancel_mission.setOnClickListener { presenter.onMissionCancelButtonClicked() }
        mission_report_is_sending_text.setOnClickListener { presenter.showMissionSendingStatusText() }

        isSwipeToRefreshEnabled = true
    }

    /**
     * Sets the initial display flags from the argument mission. updateUI later recomputes the same
     * three flags and the multiplier whenever the presenter delivers a mission.
     */
    override fun createAdapter(): BaseAdapter<Any> {
        // Accepted status is shown only for statuses numerically above STATUS_RESPONDED.
        val showAcceptedStatus = mission.status > Mission.STATUS_RESPONDED
        // The completion indicator is hidden only for new and fixed missions.
        val showCompletionIndicator = mission.status != Mission.STATUS_NEW && mission.status != Mission.STATUS_FIXED
        val onRating = mission.isOnRating

        val adapter = MissionAdapter(object: IMissionClickListener {
            override fun onInfoClick(mission: Mission) {
                // Shows the description of the mission passed in by the adapter, not the
                // fragment's field.
                AlertDialogHelper.showAlertDialog(activity, null, mission.description)
            }

            override fun onItemClick(data: Mission) {
            }
        }, showAcceptedStatus, showCompletionIndicator, priceMultiplier, onRating, { block: MissionBlock -> presenter.onBlockPressed(block) })

        return adapter
    }

    override fun onSwipeToRefresh() {
        presenter.onSwipeToRefresh()
    }

    override fun fragmentTitle(): String {
        val res = AuditApplication.instance.resources
        // Only a mission on execution gets the execution title. Every other status uses the
        // general overview title.
        if (mission.status == Mission.STATUS_ON_EXECUTE) {
            return res.getString(R.string.screen_title_mission_overview_execution)
        } else {
            return res.getString(R.string.screen_title_mission_overview)
        }
    }

    /**
     * The mission parameter is not used, because the dialog text is a fixed string. Request code 2
     * marks this dialog in the presenter's callbacks.
     */
    override fun showCancelMissionConfirmationDialog(mission: Mission) {
        val dialog = ConfirmDialogFragment()

        val dialogArgs = Bundle()
        dialogArgs.putString("key_dialog_text", getString(R.string.mission_cancel_warning))
        dialogArgs.putString("key_positive_button_text", getString(R.string.question_yes))
        dialogArgs.putString("key_negative_button_text", getString(R.string.question_no))
        dialogArgs.putInt("key_dialog_request_code", 2)
        dialog.arguments = dialogArgs

        dialog.show(childFragmentManager, null)
    }

    override fun showMissionSendingStatusText() {
        // The try count is filled into the format string of the dialog text. Request code 4
        // identifies this dialog.
        val sendTryCounter = ReportsSyncManager.getMissionReportSendTryNumber(mission.identifier)
        val dialog = ConfirmDialogFragment()

        val dialogArgs = Bundle()
        dialogArgs.putString("key_dialog_text", getString(R.string.mission_report_sending_view_status_text_with_cancel_ability_format, sendTryCounter))
        dialogArgs.putString("key_positive_button_text", getString(R.string.question_yes))
        dialogArgs.putString("key_negative_button_text", getString(R.string.question_no))
        dialogArgs.putInt("key_dialog_request_code", 4)
        dialog.arguments = dialogArgs
        dialog.show(childFragmentManager, null)
    }

    override fun updateUI(mission: Mission) {
        // The title, the overdue text and the buttons read this field: keep it the presenter's mission.
        this.mission = mission
        (activity as MainActivity).updateActionBar()
        updateExpireStatusUI()
        // Stops any check started by an earlier call. The check is restarted below only if the
        // report is still pending, so it does not keep running after the report has been sent.
        presenter.stopCheckingMissionReportCreation()

        mission_report_is_sending_text.visibility = View.GONE
        val missionReportSendPending = ReportsSyncManager.isMissionReportSendPending(mission.identifier)
        // A pending report overrides the status-based button text below. The pick button then
        // reads as sending a report and shows the checkmark icon.
        if (missionReportSendPending) {
            btn_pick_task_text.setText(R.string.mission_send_report)
            mission_report_is_sending_text.visibility = View.VISIBLE
            btn_pick_task_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_list_item_mission_btn_complete_checkmark, 0)

            presenter.startCheckingMissionReportCreation(mission.customIdentifier)
        } else {
            //execution button text update
            if (mission.isExpired()) {
                btn_cancel_mission_text.setText(R.string.mission_cancel_execution)
                btn_cancel_mission.makeVisible()
            } else {
                btn_cancel_mission_text.setText(R.string.mission_cancel_execution)
                btn_cancel_mission.makeVisible()
                when (mission.status) {
                    Mission.STATUS_NEW -> {
                        btn_pick_task_text.setText(if (mission.distributionRule != Mission.DISTRIBUTION_RULE_MOBILE_RETAIL)
                            R.string.mission_bind_mission else R.string.mission_start_execution)
                        btn_pick_task_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_list_item_mission_btn_pick_arrow, 0)
                    }

                    Mission.STATUS_FIXED -> {
                        btn_pick_task_text.setText(R.string.mission_start_execution)
                        btn_pick_task_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_list_item_mission_btn_pick_arrow, 0)
                    }

                    Mission.STATUS_ON_EXECUTE -> {
                        // An on-execution mission that already has a finish timestamp shows the
                        // send-report text instead of the end-execution text. The checkmark icon
                        // is the same either way.
                        if (mission.finishTimestamp != null) {
                            btn_pick_task_text.setText(R.string.mission_send_report)
                        } else {
                            btn_pick_task_text.setText(R.string.mission_end_execution)
                        }
                        btn_pick_task_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_list_item_mission_btn_complete_checkmark, 0)
                    }
                }
            }
        }

        // The button visibility set here wins over any makeVisible calls above.
        // setNWLoadingVisible repeats the same rules once loading ends.
        val reportSendPending = ReportsSyncManager.isMissionReportSendPending(mission.identifier)
        // For example, a new mission that has not expired and has no pending report shows the pick
        // button. A mission with status STATUS_RESPONDED or higher never does.
        btn_pick_task.makeVisibleOrGone(mission.status < Mission.STATUS_RESPONDED && !mission.isExpired() && !reportSendPending)
        // Here && binds tighter than ||, so a pending report hides the cancel button only for
        // fixed and on-execution missions. An expired status or an isExpired mission always shows
        // it.
        btn_cancel_mission.makeVisibleOrGone((mission.status == Mission.STATUS_FIXED || mission.status == Mission.STATUS_ON_EXECUTE) && !reportSendPending|| (mission.status == Mission.STATUS_EXPIRED) || mission.isExpired())

        //block update
        (adapter as? MissionAdapter)?.apply {
            showCompletionIndicator = (mission.status != Mission.STATUS_NEW && mission.status != Mission.STATUS_FIXED)
            showAcceptedStatus = (mission.status > Mission.STATUS_RESPONDED)
            priceMultiplier = this@MissionFragment.priceMultiplier
            isOnRating = mission.isOnRating
            notifyDataSetChanged()
        }
    }

    /**
     * Runs before the button rules in updateUI, so a mission it marks expired here already hides
     * the pick button there. For any other status on a mission that is not expired, the text's
     * visibility is left as it was.
     */
    private fun updateExpireStatusUI() {
        if (mission.status == Mission.STATUS_EXPIRED || mission.isExpired()) {
            mission_expired_text.visibility = View.VISIBLE
        } else if (mission.status == Mission.STATUS_FIXED || mission.status == Mission.STATUS_ON_EXECUTE) {
            // A fixed or on-execution mission that is overdue now is marked expired and saved
            // through dataManager. Later checks of isExpired then see it.
            if (mission.isMissionOverdueNow()) {
                mission.setExpired(true)
                dataManager.updateMission(mission)
                mission_expired_text.visibility = View.VISIBLE
            } else {
                mission_expired_text.visibility = View.GONE
            }
        }
    }

    override fun onMissionCompleted(reportId: String) {
        (activity as MainActivity).onMissionCompleted(reportId)
    }

     override fun onMissionCanceled(reportId: String) {
        (activity as MainActivity).onMissionCanceled(reportId)
    }

    override fun openUserDataScreen() {
        activityDelegate.displayContentFragment(MyDataFragment.newInstance())
    }

    override fun navigateToMissionBlock(identifier: String, blockId: String, status: Int) {
        activityDelegate.displayContentFragment(MissionBlockFragment.newInstance(identifier, blockId, status))
    }

    /**
     * The dialog gets no button texts, only its text and request code 1. The mission parameter is
     * not used.
     */
    override fun showSsPartiallyCompletedConfirmDialog(mission: Mission) {
        val dialogArgs = Bundle().apply {
            putString("key_dialog_text", getString(R.string.mission_not_fully_finished))
            putInt("key_dialog_request_code", 1)
        }
        ConfirmDialogFragment().also {
            it.arguments = dialogArgs
            it.show(childFragmentManager, null)
        }
    }

    /**
     * The three listener callbacks pass the dialog's request code straight to the presenter, which
     * tells the dialogs apart by that code.
     */
    override fun onConfirmButtonClicked(requestCode: Int) {
        presenter.onConfirmButtonClicked(requestCode)
    }

    override fun onCancelButtonClicked(requestCode: Int) {
        presenter.onCancelButtonClicked(requestCode)
    }

    override fun onNeutralButtonClicked(requestCode: Int) {
        presenter.onNeutralButtonClicked(requestCode)
    }

    /**
     * Nothing is shown while the fragment is detached from an activity. Request code 5 identifies
     * this dialog.
     */
    override fun showUserInfoEmptyDialog() {
        activity?.let {
            ConfirmDialogFragment.showConfirmDialog(
                R.string.mission_fragment_fill_user_full_name,
                R.string.question_yes,
                R.string.question_no,
                5,
                it,
                childFragmentManager)
        }
    }

    /**
     * The map fragment receives the presenter's mission list and a price multiplier of 1.0,
     * instead of the preference value used by the list adapter.
     */
    override fun showMissionsMap(missions: List<Mission>) {
        val missionsMapFragment = MissionMapFragment().apply {
            flushSavedCameraPosition()
            this.missions = missions
            setPriceMultiplier(1.0)
        }

        (activity as MainActivity).displayContentFragment(missionsMapFragment)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.fragment_mission, menu)
    }

    /**
     * While loading, both action buttons are hidden. When loading ends, their visibility is
     * restored with the same rules as updateUI, so the buttons reflect the pending-report state at
     * that moment.
     */
    override fun setNWLoadingVisible(isVisible: Boolean) {
        super.setNWLoadingVisible(isVisible)

        if (!isVisible) {
            val missionStatus = mission.status
            val missionReportSendPending = ReportsSyncManager.isMissionReportSendPending(mission.identifier)

            btn_pick_task.makeVisibleOrGone(missionStatus < Mission.STATUS_RESPONDED && !mission.isExpired() && !missionReportSendPending)
            btn_cancel_mission.makeVisibleOrGone((missionStatus == Mission.STATUS_FIXED || missionStatus == Mission.STATUS_ON_EXECUTE) && !missionReportSendPending || (missionStatus == Mission.STATUS_EXPIRED) || mission.isExpired())
        } else {
            btn_cancel_mission.makeGone()
            btn_pick_task.makeGone()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_mission_map -> {
                presenter.showMap()
                return true
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Acts only for the mission this fragment shows. A null identifier never matches, so the call
     * is then ignored.
     */
    fun onCompleteMissionPopupButtonClicked(missionId: String) {
        if (mission.identifier != null && mission.identifier == missionId) {
            presenter.onMissionExecutionButtonClicked()
        }
    }

    companion object {
        const val TAG = "MissionFragment"
        const val MISSION_KEY = "MISSION_KEY"

        /**
         * Stores the mission as a Parcelable under MISSION_KEY, where the property delegate reads
         * it.
         */
        fun newInstance(mission: Mission): MissionFragment {
            val args = Bundle()
            args.putParcelable(MISSION_KEY, mission)

            val fragment = MissionFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
