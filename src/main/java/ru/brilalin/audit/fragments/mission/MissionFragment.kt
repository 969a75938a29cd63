/*
 * Shows one mission's detail screen: a list whose header card holds the mission details and whose
 * rows are the mission's blocks, with action buttons beneath it. The mission is read from the
 * local cache first and then refreshed from the server through small callback classes, and each
 * result is assigned to the mission property. That property's setter rebuilds the block list, the
 * header and the buttons, so every data change takes the same path. Taps on the buttons and rows
 * go to the base class or open other fragments, and event-bus handlers refresh the screen while it
 * is resumed.
 */
package ru.brilalin.audit.fragments.mission

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

import de.greenrobot.event.EventBus

import org.apache.commons.collections4.IterableUtils
import org.greenrobot.eventbus.Subscribe

import ru.brilalin.audit.R
import ru.brilalin.audit.adapters.BaseMissionAdapter
import ru.brilalin.audit.components.AuditApplication
import ru.brilalin.audit.components.MainActivity
import ru.brilalin.audit.components.syncadapter.ReportsSyncManager
import ru.brilalin.audit.datamanager.DataManager
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback
import ru.brilalin.audit.extensions.makeGone
import ru.brilalin.audit.extensions.makeVisible
import ru.brilalin.audit.fragments.missions.MissionMapFragment
import ru.brilalin.audit.helpers.RxUtils
import ru.brilalin.audit.models.EventBusEvent
import ru.brilalin.audit.models.PushMessage
import ru.brilalin.audit.models.User
import ru.brilalin.audit.models.mission.Mission
import ru.brilalin.audit.models.mission.MissionBlock
import ru.brilalin.audit.other.PrefetchMissionPhotosTask
import ru.brilalin.audit.views.MissionProgressView
import ru.gk.commoncomponents.adapter.ListAdapter
import ru.gk.commoncomponents.helpers.StringHelper

import rx.Observable

open class MissionFragment : BaseMissionManageFragment() {

    /**
     * Key for every load; the load methods do nothing while it is null, and it is saved and
     * restored across recreation.
     */
    var missionId: String? = null

    /**
     * Assigning a mission, null included, rebuilds the whole screen from it. The header container
     * is lateinit and filled in onCreateView, so this must not be assigned before the view has
     * been created.
     */
    protected open var mission: Mission? = null
        set(value) {
            field = value

            // Kept so that completion statuses worked out for the old block objects can be carried
            // over to the new ones.
            val prevMissionBlocks = missionBlocks

            // A fresh copy is taken so the adapter never shares the mission's own list; a null
            // mission or null block list gives an empty list.
            missionBlocks = mission?.missionBlocks?.let { ArrayList(it) } ?: ArrayList()
            // Blocks show their last known status straight away, while the recalculation below is
            // still running.
            copyBlockCompletionStatusesFromPreviousData(missionBlocks, prevMissionBlocks)
            // Starts one recalculation task per block; completion icons update as the adapter
            // redraws.
            calculateMissionBlockStatuses()

            // The adapter is created in onActivityCreated, so a mission that arrives before that
            // is picked up from missionBlocks when the adapter is built.
            missionBlocksAdapter?.setItems(missionBlocks)
            missionBlocksAdapter?.notifyDataSetChanged()
            // The flag is cleared before the block is opened, so a later reload does not navigate
            // again.
            if (forceOpenFirstBlock) {
                forceOpenFirstBlock = false
                forceOpenFirstMissionBlock()
            }

            // Example: status STATUS_ON_EXECUTE gives the execution title; any other status, or no
            // mission, gives the overview title.
            screenTitle = mission?.let { if (it.status == Mission.STATUS_ON_EXECUTE) {
                        SCREEN_TITLE_EXECUTION
                    } else {
                        SCREEN_TITLE_OVERVIEW
                    }
                } ?: SCREEN_TITLE_OVERVIEW

            // The header is inflated again because its layout depends on whether the mission has a
            // cached image.
            val li = LayoutInflater.from(activity)
            configureHeaderView(li)
            updateUI()

            // Each assignment of a non-null mission starts another photo prefetch.
            mission?.let { PrefetchMissionPhotosTask().execute(it) }
        }

    var missionImageUrl: String? = null

    /**
     * Holds one of the SCREEN_TITLE_ constants; fragmentTitle reads it and it is stored in the
     * saved state as an int.
     */
    var screenTitle = SCREEN_TITLE_OVERVIEW

    /**
     * Adapter rows map to this list with an offset of one, because row 0 of the list view is the
     * header.
     */
    private var missionBlocks: List<MissionBlock> = ArrayList<MissionBlock>()

    /**
     * Applied to rewards only when the mission is on rating; it stays at 1.0 until the cached user
     * supplies a value.
     */
    private var priceMultiplier = 1.0

    /**
     * Wrapper added once as the list header; configureHeaderView swaps its single child, so the
     * list never needs the header removed and added again.
     */
    private lateinit var listViewHeaderContainer: ViewGroup
    private lateinit var listViewHeader: View

    /**
     * Only restored from saved state here; the mission setter reads it and clears it.
     */
    private var forceOpenFirstBlock = false

    private val missionBlockItemClickListener = object : AdapterView.OnItemClickListener {
        // Example: position 1 opens missionBlocks[0]; position 0, the header, and positions beyond
        // the last block are ignored.
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // position 0 is the list header
            if (missionBlocks.size > position - 1 && position > 0) {
                openMissionBlockFragment(missionBlocks[position - 1])
            }
        }
    }

    /**
     * Opens the description popup only when the mission has text that is not blank.
     */
    private val infoButtonClickedListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val descriptionText = mission?.descriptionText

            if (descriptionText != null && !StringHelper.isEmptyOrWhitespaced(descriptionText)) {
                showInfoPopupDialog(descriptionText)
            }
        }
    }

    /**
     * Toggles the description between shown and hidden, then updates the button label to match the
     * new state.
     */
    private val btnExpandMissionDetailsClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            if (missionDetailsVH.missionDetailsText.visibility == View.VISIBLE) {
                missionDetailsVH.missionDetailsText.visibility = View.GONE
            }
            else {
                missionDetailsVH.missionDetailsText.visibility = View.VISIBLE
            }

            updateMissionDetailsButtonUI()
        }
    }

    /**
     * Null when the activity does not implement the interface or after detach, so every call
     * through it is skipped in those cases.
     */
    private var listener: MissionFragmentListener? = null

    /**
     * Null until onActivityCreated builds it; code that touches it checks for null first.
     */
    private var missionBlocksAdapter: MissionBlocksAdapter? = null

    /**
     * Rebuilt by every configureHeaderView call, so it always points at the header view currently
     * in the list.
     */
    private lateinit var missionDetailsVH: MissionDetailsViewHolder

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        // Only ids and flags are restored here; the mission itself is reloaded from the cache in
        // onActivityCreated.
        super.onCreate(savedInstanceState)
        // Needed so the map menu item from onCreateOptionsMenu is shown.
        setHasOptionsMenu(true)

        // Keys match those written in onSaveInstanceState; missing values fall back to the same
        // defaults the fields start with.
        savedInstanceState?.let {
            missionId = it.getString(KEY_MISSION_ID)
            priceMultiplier = it.getDouble(KEY_PRICE_MULTIPLIER, 1.0)
            screenTitle = it.getInt(KEY_SCREEN_TITLE, SCREEN_TITLE_OVERVIEW)
            forceOpenFirstBlock = it.getBoolean(KEY_FORCE_OPEN_FIRST_BLOCK, false)
        }
    }

    /**
     * Only the container and an empty header are built here; the list is wired up in
     * onActivityCreated, once requireView is usable.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_mission, container, false)

        listViewHeaderContainer = inflater.inflate(R.layout.fragment_mission_header_container, this.view?.findViewById<ListView>(android.R.id.list), false) as ViewGroup
        configureHeaderView(inflater)

        return view
    }

    /**
     * Restores the content visibility, wires the list and buttons, then starts loading the cached
     * mission and the price multiplier.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The content frame visibility was saved under a string literal key in onSaveInstanceState
        // and is restored with the same key.
        savedInstanceState?.let {
            requireView().findViewById<LinearLayout>(R.id.content_frame)?.let { cf ->
                cf.visibility = savedInstanceState.getInt("key_content_visibility", View.VISIBLE)
            }
        }

        // Passing false makes the header row unselectable, so taps on the header do not reach the
        // row click listener.
        requireView().findViewById<ListView>(android.R.id.list).addHeaderView(listViewHeaderContainer, null, false)

        // The server is only queried after the cache read when no mission is held yet, for example
        // on a first start but not when the mission is already in memory.
        loadCachedMission(mission == null)

        activity?.let {
            // Starting flags: completion icons show once the mission is past STATUS_NEW and
            // STATUS_FIXED, and accepted status shows once it is past STATUS_RESPONDED. With no
            // mission, isOnRating starts true. updateUI sets all four again whenever a mission is
            // present.
            missionBlocksAdapter = MissionBlocksAdapter(
                it,
                missionBlocks,
                mission != null && (mission?.status != Mission.STATUS_NEW && mission?.status != Mission.STATUS_FIXED),
                mission?.status?.let { status -> status > Mission.STATUS_RESPONDED } ?: false,
                priceMultiplier,
                mission?.isOnRating ?: true
            )
            requireView().findViewById<ListView>(android.R.id.list).adapter = missionBlocksAdapter
            requireView().findViewById<ListView>(android.R.id.list).onItemClickListener = missionBlockItemClickListener
        }

        // The lambdas read the mission property when tapped, so they always act on the latest
        // loaded mission, which can be null.
        requireView().findViewById<FrameLayout>(R.id.btn_pick_task).setOnClickListener {
            onMissionExecutionButtonClicked(mission)
        }

        requireView().findViewById<FrameLayout>(R.id.btn_cancel_mission).setOnClickListener {
            onMissionCancelButtonClicked(mission)
        }

        requireView().findViewById<TextView>(R.id.mission_report_is_sending_text).setOnClickListener {
            showMissionSendingStatusText(mission)
        }

        // Runs asynchronously; when the cached user arrives, setPriceMultiplier redraws with the
        // new value.
        loadPriceMultiplier()
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)

        // With as?, an activity that does not implement the interface yields null instead of an
        // exception.
        listener = try {
            activity as? MissionFragmentListener
        }
        catch (e: ClassCastException) {
            throw ClassCastException("${activity.toString()} must implement ${MissionFragmentListener::class.java.name}")
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed and unregistered in onPause, so the event handlers below
        // run only while the screen is in the foreground.
        EventBus.getDefault().register(this)

        updateUI()
        // Block statuses are recalculated on every resume, because another screen may have changed
        // a block in the meantime.
        calculateMissionBlockStatuses()
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Writes the keys that onCreate and onActivityCreated read back; the mission object itself is
     * not saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(KEY_MISSION_ID, missionId)
        outState.putDouble(KEY_PRICE_MULTIPLIER, priceMultiplier)

        view?.findViewById<View>(R.id.content_frame)?.let {
            outState.putInt("key_content_visibility", it.visibility)
        }

        outState.putInt(KEY_SCREEN_TITLE, screenTitle)
        outState.putBoolean(KEY_FORCE_OPEN_FIRST_BLOCK, forceOpenFirstBlock)
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Members

    override fun fragmentTitle(): String =
        if (screenTitle == SCREEN_TITLE_EXECUTION) {
            // Example: after a mission with STATUS_ON_EXECUTE is loaded, screenTitle is
            // SCREEN_TITLE_EXECUTION and this returns the execution title.
            AuditApplication.instance.resources.getString(R.string.screen_title_mission_overview_execution)
        }
        else {
            AuditApplication.instance.resources.getString(R.string.screen_title_mission_overview)
        }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // ActionBar callbacks

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.fragment_mission, menu)
    }

    /**
     * Called again when the activity invalidates the menu; the map item is hidden and disabled
     * until a mission with a location is loaded.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)

        menu?.findItem(R.id.action_mission_map)?.let {
            it.isVisible = mission?.location != null
            it.isEnabled = mission?.location != null
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean =
        when (item?.itemId) {
            // Opens the map with just this mission and the current multiplier. It returns true
            // even when no mission is loaded, so the tap is consumed either way.
            R.id.action_mission_map -> {
                mission?.let {
                    val fragment = MissionMapFragment()
                    fragment.setMissions(listOf(it))
                    fragment.setPriceMultiplier(priceMultiplier)
                    activityDelegate.displayContentFragment(fragment)
                }

                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Events

    @Subscribe fun onEventMainThread(missionBlock: MissionBlock?) {
        // Any non-null block posted on the event bus triggers a redraw of the rows and the reward
        // totals; the block is not matched against this mission.
        if (missionBlock != null && missionBlocksAdapter != null) {
            missionBlocksAdapter?.notifyDataSetChanged()
            updateRewardsUI()
        }
    }

    /**
     * Only push types 6 and 7 are handled: type 7 is matched by objectId and type 6 by missionId
     * against this screen's missionId.
     */
    @Subscribe fun onEventMainThread(pushMessage: PushMessage) {
        if (pushMessage.type == 6 || pushMessage.type == 7)
        {
            if (pushMessage.type == 7 &&
                pushMessage.objectId != null && pushMessage.objectId == missionId)
            {
                updateUI()
            }

            // For type 6 the listener receives objectId, not missionId, and only when objectId is
            // present.
            if (pushMessage.type == 6 &&
                pushMessage.missionId != null && pushMessage.missionId == missionId)
            {
                updateUI()

                pushMessage.objectId?.let {
                    listener?.let { l -> l.onMissionCompleted(it) }
                }
            }
        }
    }

    /**
     * Compared by exact string; any other event name is ignored.
     */
    @Subscribe fun onEventMainThread(event: EventBusEvent) {
        if (event.event == "EVENT_MISSION_REPORTS_SENDING_FINISHED") {
            showInfoMessage(R.string.mission_report_sent_for_processing)
        }
    }

    override fun onMissionReportCreated(customMissionId: Long?, report: Mission) {
        // The null check keeps a mission without a custom identifier from matching a null
        // customMissionId.
        if (mission?.customIdentifier != null && mission?.customIdentifier == customMissionId) {
            report.identifier?.let {
                listener?.let { l -> l.onMissionCompleted(it) }
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Actions / Utility

    fun setPriceMultiplier(priceMultiplier: Double) {
        // updateUI pushes the new value into both the header and the adapter, so no other refresh
        // is needed.
        this.priceMultiplier = priceMultiplier
        updateUI()
    }

    /**
     * Statuses are matched by block identifier. New blocks with no old match keep their own
     * status, and nothing happens if either list is null. Each lookup scans the old list, so the
     * cost grows with the product of the two sizes.
     */
    private fun copyBlockCompletionStatusesFromPreviousData(missionBlocks: List<MissionBlock>?, oldMissionBlocks: List<MissionBlock>?) {
        if (missionBlocks != null && oldMissionBlocks != null) {
            for (mb in missionBlocks) {
                IterableUtils.find(oldMissionBlocks) { it.identifier == mb.identifier }?.let {
                    mb.calculatedCompletionStatus = it.calculatedCompletionStatus
                }
            }
        }
    }

    fun onCompleteMissionPopupButtonClicked(missionId: String) {
        // Acts only when the popup refers to this screen's mission and that mission has been
        // loaded.
        if (this.missionId != null && this.missionId == missionId) {
            if (mission != null) {
                onMissionExecutionButtonClicked(mission)
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // View creation

    private fun configureHeaderView(inflater: LayoutInflater) {
        // The image layout is chosen only when the URL is not blank and the image is already
        // cached; otherwise the plain layout is used, and updateImageUI rebuilds the header once
        // loading completes.
        val mustShowImage = mission?.let {
            !StringHelper.isEmptyOrWhitespaced(it.imageUrl) && BaseMissionAdapter.hasCachedImageForMission(mission!!)
        } ?: false

        // The parent argument is only used for layout parameters, and attachToRoot is false; the
        // view is attached to the container at the end of this method.
        listViewHeader = inflater.inflate(
            if (!mustShowImage) {
                R.layout.list_item_mission_for_listview
            }
            else {
                R.layout.list_item_mission_with_image_for_listview
            }, view?.findViewById<ListView>(android.R.id.list), false)

        // A new holder is made for each new header view, so fields set on the previous header are
        // not reused.
        missionDetailsVH = MissionDetailsViewHolder(listViewHeader)

        // Fills the fields of the base holder; the extended fields below exist only after the
        // ViewStub is inflated, which must happen before they are read.
        BaseMissionAdapter.initializeViewHolder(missionDetailsVH, listViewHeader)

        // extended mission details layout
        (listViewHeader.findViewById<ViewStub>(R.id.stub_detail_info)).inflate()
        missionDetailsVH.missionDetailsText = listViewHeader.findViewById(R.id.mission_details_text)
        missionDetailsVH.executionTimeIntervalText = listViewHeader.findViewById(R.id.execution_time_interval_text)
        missionDetailsVH.btnExpandMissionDetails = listViewHeader.findViewById(R.id.btn_expand_mission_details)
        // In this header the execution time appears in the extended section, so the top one is
        // hidden but keeps its space.
        missionDetailsVH.topExecutionTimeTextView.visibility = View.INVISIBLE
        missionDetailsVH.executionTimeIntervalText.visibility = View.VISIBLE
        // --- extended mission details layout

        missionDetailsVH.btnInfo.setOnClickListener(infoButtonClickedListener)
        missionDetailsVH.btnExpandMissionDetails.setOnClickListener(btnExpandMissionDetailsClickListener)

        // Leaves the container with exactly one child, the header just built.
        listViewHeaderContainer.removeAllViews()
        listViewHeaderContainer.addView(listViewHeader)
    }

    /**
     * Refreshes the action bar, the header, the expiry label, the two buttons and the adapter
     * flags from the current mission.
     */
    override fun updateUI() {
        // Every data path calls this method, including async callbacks that can arrive before the
        // view exists or after detach, so it does nothing until all three are present.
        if (activity == null || mission == null || view == null) {
            return
        }

        (activity as MainActivity).updateActionBar()
        updateHeaderUI()
        updateExpireStatusUI()

        // Any running report check is stopped here and restarted below only if a report is still
        // pending, so at most one check runs at a time.
        stopCheckingMissionReportCreation()

        requireView().findViewById<TextView>(R.id.mission_report_is_sending_text).visibility = View.GONE

        // A pending report send takes priority: the pick button reads as send report, the sending
        // note is shown and a check for the report's creation starts.
        if (ReportsSyncManager.isMissionReportSendPending(mission!!.identifier)) {
            requireView().findViewById<TextView>(R.id.btn_pick_task_text).setText(R.string.mission_send_report)
            requireView().findViewById<TextView>(R.id.mission_report_is_sending_text).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.btn_pick_task_text).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_list_item_mission_btn_complete_checkmark,
                0
            )

            startCheckingMissionReportCreation(mission!!.customIdentifier)
        }
        else {
            // The cancel button text and enabled state are the same on both branches; only the
            // non-expired branch goes on to set the pick button for each status.
            if (mission!!.isExpired) {
                requireView().findViewById<TextView>(R.id.btn_cancel_mission_text).setText(R.string.mission_cancel_execution)
                requireView().findViewById<FrameLayout>(R.id.btn_cancel_mission).isEnabled = true
            }
            else {
                requireView().findViewById<TextView>(R.id.btn_cancel_mission_text).setText(R.string.mission_cancel_execution)
                requireView().findViewById<FrameLayout>(R.id.btn_cancel_mission).isEnabled = true

                // Statuses with no branch here leave the pick button text and icon as they were.
                when (mission!!.status) {
                    Mission.STATUS_NEW -> {
                        requireView().findViewById<TextView>(R.id.btn_pick_task_text).setText(if (mission!!.distributionRule == Mission.DISTRIBUTION_RULE_MOBILE_RETAIL) R.string.mission_start_execution else R.string.mission_bind_mission)
                        requireView().findViewById<TextView>(R.id.btn_pick_task_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_list_item_mission_btn_pick_arrow, 0)
                    }

                    Mission.STATUS_FIXED -> {
                        requireView().findViewById<TextView>(R.id.btn_pick_task_text).setText(R.string.mission_start_execution)
                        requireView().findViewById<TextView>(R.id.btn_pick_task_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_list_item_mission_btn_pick_arrow, 0)
                    }

                    Mission.STATUS_ON_EXECUTE -> {
                        // A finish timestamp means execution has ended, so the button offers
                        // sending the report instead of ending execution.
                        if (mission!!.finishTimestamp != null) {
                            requireView().findViewById<TextView>(R.id.btn_pick_task_text).setText(R.string.mission_send_report)
                        }
                        else {
                            requireView().findViewById<TextView>(R.id.btn_pick_task_text).setText(R.string.mission_end_execution)
                        }

                        requireView().findViewById<TextView>(R.id.btn_pick_task_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_list_item_mission_btn_complete_checkmark, 0)
                    }
                }
            }
        }

        // Inside with, this is the status int. Example: status 2, not expired and nothing pending
        // shows both buttons; the same mission with a pending report hides both. Status 12 or an
        // expired mission always shows the cancel button.
        with(mission!!.status) {
            val pendingReport = ReportsSyncManager.isMissionReportSendPending(mission!!.identifier)

            requireView().findViewById<FrameLayout>(R.id.btn_pick_task).visibility =
                if (this < 3 && !mission!!.isExpired && !pendingReport) View.VISIBLE else View.GONE

            requireView().findViewById<FrameLayout>(R.id.btn_cancel_mission).visibility =
                if ((this == 1 || this == 2) && !pendingReport ||
                    this == 12 || mission!!.isExpired) View.VISIBLE else View.GONE
        }

        // Must run after both visibilities are set, because the margin depends on whether both
        // buttons are visible.
        updateMissionButtonsSpacing(requireView().findViewById(R.id.btn_cancel_mission), requireView().findViewById(R.id.btn_pick_task))

        // Copies the current mission state into the adapter before redrawing, because its
        // constructor flags may have been computed from no mission.
        missionBlocksAdapter?.let { adapter ->
            mission?.let {
                adapter.showCompletionIndicator = it.status != Mission.STATUS_NEW && it.status != Mission.STATUS_FIXED
                adapter.showAcceptedStatus = it.status > Mission.STATUS_RESPONDED
                adapter.priceMultiplier = priceMultiplier
                adapter.isOnRating = it.isOnRating
            }

            adapter.notifyDataSetChanged()
            updateRewardsUI()
        }
    }

    private fun updateHeaderUI() {
        updateImageUI()
        // Fills the shared card fields with the same helper that the mission list uses, so the
        // header matches a list row.
        BaseMissionAdapter.fillViewHolderWithMission(missionDetailsVH, mission!!, priceMultiplier, infoButtonClickedListener, null)

        // extended mission details
        missionDetailsVH.executionTimeIntervalText.text = mission?.getExecutionTimeIntervalString(false, R.color.blue_text_color)
        updateRewardsUI()

        // The description is set even when it is hidden; the expand button toggles only its
        // visibility.
        val missionDetailsText = mission?.descriptionText

        missionDetailsVH.missionDetailsText.text = missionDetailsText
        // Makes any URLs, e-mail addresses and phone numbers found in the description clickable.
        Linkify.addLinks(missionDetailsVH.missionDetailsText, Linkify.ALL)

        // The expand button is hidden when there is no description to expand.
        missionDetailsVH.btnExpandMissionDetails.visibility = if (StringHelper.isEmptyOrWhitespaced(missionDetailsText)) View.GONE else View.VISIBLE
        // --- extended mission details
    }

    private fun updateImageUI() {
        val missionImageUrl = mission?.imageUrl

        // A blank or null URL leaves the header unchanged.
        if (!StringHelper.isEmptyOrWhitespaced(missionImageUrl)) {
            val options = DisplayImageOptions.Builder().cloneFrom(
                AuditApplication.instance.defaultDisplayImageOptions).build()

            // An image view exists only in the image layout, which is used only for cached images,
            // so this shows it directly.
            if (BaseMissionAdapter.hasCachedImageForMission(mission!!) && missionDetailsVH.imageView != null) {
                ImageLoader.getInstance().displayImage(missionImageUrl, missionDetailsVH.imageView, options)
            }
            else {
                // Downloads the image without a target view and, once it completes, rebuilds the
                // header so configureHeaderView can choose the layout again.
                ImageLoader.getInstance().loadImage(missionImageUrl, object : SimpleImageLoadingListener() {
                    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                        activity?.let {
                            // Skipped when the fragment has lost its activity by the time loading
                            // finishes.
                            configureHeaderView(LayoutInflater.from(it))
                            updateHeaderUI()
                        }
                    }
                })
            }
        }
    }

    private fun updateRewardsUI() {
        // Rewards and progress are shown only while the mission is being executed.
        if (mission?.status != Mission.STATUS_ON_EXECUTE) {
            return
        }

        mission?.let {
            // Works out the reward numbers off the main thread, using the multiplier captured when
            // the task is created.
            object : UpdateRewardsUIAsyncTask(priceMultiplier) {
                override fun onPostExecute(result: IntArray) {
                    super.onPostExecute(result)

                    // The result is dropped if the fragment is detached or paused by the time it
                    // arrives.
                    if (activity != null && isResumed) {
                        // Values 0 and 1 fill the award format and values 2 and 3 fill the bonuses
                        // format, in that order.
                        val mainText: String = getString(R.string.mission_award_format, result[0], result[1])
                        val bonusesText: String = getString(R.string.mission_bonuses_reward_format, result[2], result[3])

                        missionDetailsVH.awardTextView.text = mainText
                        missionDetailsVH.bonusesAwardTextView.text = bonusesText
                    }
                }
            }.execute(it)
        }

        // The progress view is given the current mission each time, so it redraws from the latest
        // data.
        val progressView = missionDetailsVH.progressView

        if (mission != null && mission!!.status == Mission.STATUS_ON_EXECUTE) {
            progressView.visibility = View.VISIBLE
            progressView.setMission(mission)
        }
        else {
            progressView.visibility = View.GONE
        }
    }

    /**
     * Reads the visibility after the toggle, so the label names the action the next tap will
     * perform.
     */
    private fun updateMissionDetailsButtonUI() {
        missionDetailsVH.btnExpandMissionDetails.setText(if (missionDetailsVH.missionDetailsText.visibility == View.VISIBLE)
            R.string.mission_collapse_description
        else
            R.string.mission_expand_description
        )
    }

    private fun updateExpireStatusUI() {
        // Either the expired status or the local expired flag shows the label and ends the method.
        if ((mission != null && mission!!.status == Mission.STATUS_EXPIRED) || (mission != null && mission!!.isExpired)) {
            requireView().findViewById<TextView>(R.id.mission_expired_text).visibility = View.VISIBLE

            return
        }

        // Only fixed or executing missions are checked for overdue time; for other statuses the
        // label is left as it is.
        if (mission == null || mission!!.status != Mission.STATUS_FIXED && mission!!.status != Mission.STATUS_ON_EXECUTE) {
            return
        }

        // An overdue mission is marked expired and stored, so the first check in this method
        // catches it on the next run.
        if (mission!!.isMissionOverdueNow) {
            mission?.let {
                it.isExpired = true
                dataManager.updateMission(it)
            }

            with(requireView().findViewById<TextView>(R.id.mission_expired_text)) {
                makeVisible()
            }
        }
        else {
            with(requireView().findViewById<TextView>(R.id.mission_expired_text)) {
                makeGone()
            }
        }
    }

    /**
     * No-op when the mission has no blocks.
     */
    private fun forceOpenFirstMissionBlock() {
        if (!missionBlocks.isEmpty()) {
            openMissionBlockFragment(missionBlocks.first())
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // "Navigation"

    private fun calculateMissionBlockStatuses() {
        // One task per block; nothing here waits for them.
        for (missionBlock in missionBlocks) {
            MissionBlock.CalculateCompletionStatusTask().execute(missionBlock)
        }
    }

    private fun openMissionBlockFragment(missionBlock: MissionBlock) {
        mission?.let {
            // The block screen gets the mission status so it can act on it without loading the
            // mission again.
            val fragment = MissionBlockFragment.newInstance(it.identifier, missionBlock.identifier, it.status)
            activityDelegate.displayContentFragment(fragment)
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Data operations / helpers

    protected open fun loadMission(showProgressBar: Boolean) {
        // Open so subclasses can load the mission another way; does nothing without a missionId.
        missionId?.let {
            if (showProgressBar) {
                showProgressBar()
            }

            // The result arrives in GetMissionCallback, which assigns it to the mission property.
            val callback = GetMissionCallback(this)
            dataManager.getMission(it, callback)
        }
    }

    /**
     * JvmOverloads gives Java callers a no-argument form that also queries the server after the
     * cache read.
     */
    @JvmOverloads
    protected fun loadCachedMission(loadFromServerAfterLocalFetching: Boolean = true) {
        missionId?.let {
            val callback = GetCachedMissionCallback(this, loadFromServerAfterLocalFetching)
            dataManager.getMissionFromCache(it, callback)
        }
    }

    /**
     * Reads the user from the cache only; GetPriceMultiplierCallback applies the value.
     */
    private fun loadPriceMultiplier() {
        val callback = GetPriceMultiplierCallback(this)
        dataManager.getMyUserFromCache(callback)
    }

    /**
     * Any successful result is assigned, null included, which rebuilds the screen.
     */
    class GetMissionCallback(owner: MissionFragment) : FragmentRequestCallback<Mission, MissionFragment>(owner) {
        override fun done(result: Mission?, e: Exception?) {
            referent.hideProgressBar()

            if (e == null) {
                referent.mission = result
            }
            else if (referent.mission == null) {
                // A server error is shown only when nothing was loaded before; with a mission on
                // screen the error is dropped silently.
                referent.showInfoMessage(e.localizedMessage)

                // nothing was received from the server, fall back to the cached mission
                referent.loadCachedMission(false)
            }
        }
    }

    /**
     * Cache errors are ignored, and the server is then not queried from here.
     */
    protected class GetCachedMissionCallback(
        owner: MissionFragment,

        private val loadFromServerAfterLocalFetching: Boolean

    ) : FragmentRequestCallback<Mission, MissionFragment>(owner) {

        /**
         * Example: an empty cache with the flag set assigns null, then loads from the server with
         * the progress bar shown; a cached mission loads from the server without it.
         */
        override fun done(result: Mission?, e: Exception?) {
            if (e == null) {
                referent.mission = result

                with(referent) {
                    if (loadFromServerAfterLocalFetching) {
                        if (result != null) {
                            loadMission(false)
                        }
                        else {
                            // nothing cached yet, show the progress bar while loading from the server
                            loadMission(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a successful, non-null user changes the multiplier; otherwise the current value stays.
     */
    private class GetPriceMultiplierCallback(owner: MissionFragment) : FragmentRequestCallback<User, MissionFragment>(owner) {

        override fun done(result: User?, e: Exception?) {
            // setPriceMultiplier redraws the screen with the new value.
            if (e == null && result != null) {
                referent.setPriceMultiplier(result.missionPriceMultiplier)
            }
        }
    }

    /**
     * Starts execution on the server with the basepoint timezone chosen by the mission's
     * distribution rule; the progress bar stays until StartMissionExecutionCallback runs.
     */
    override fun bindMission(mission: Mission) {
        showProgressBar()
        val callback = StartMissionExecutionCallback(this)

        dataManager.startAgentMission(mission.identifier, mission.basepointTimezoneAccordingToDistributionRule, callback)
    }

    /**
     * On success the current mission object is changed in place rather than reassigned, so the
     * setter does not run and the UI is refreshed explicitly.
     */
    private class StartMissionExecutionCallback(owner: MissionFragment) : FragmentRequestCallback<Boolean, MissionFragment>(owner) {

        override fun done(result: Boolean?, e: Exception?) {
            referent.hideProgressBar()

            if (e == null) {
                referent.mission?.let {
                    PrefetchMissionPhotosTask().execute(it)

                    // An overdue mission is marked expired locally before its status changes.
                    if (it.isMissionExpiredNow) {
                        it.isExpired = true
                    }

                    // Missions that are not mobile retail move to STATUS_FIXED and are saved;
                    // mobile retail missions go straight on to start execution.
                    if (it.distributionRule != Mission.DISTRIBUTION_RULE_MOBILE_RETAIL) {
                        it.status = Mission.STATUS_FIXED
                        DataManager.updateMission(it)

                        referent.updateUI()
                    }
                    else {
                        referent.startMissionExecutionIfPossible()
                    }
                }

                // Runs on every success, including when no mission is loaded.
                referent.loadUser()
            }
            else {
                referent.showInfoMessage(e.localizedMessage)
            }
        }
    }

    /**
     * Precondition: a mission is loaded; a null mission throws here.
     */
    private fun startMissionExecutionIfPossible() {
        super.startMissionExecutionIfPossible(mission!!)

        // If the base class switched the mission to execution, the title changes and the first
        // block opens.
        if (mission != null && mission?.status == Mission.STATUS_ON_EXECUTE) {
            screenTitle = SCREEN_TITLE_EXECUTION

            (activity as MainActivity).updateActionBar()

            if (!missionBlocks.isEmpty()) {
                openMissionBlockFragment(missionBlocks[0])
            }
        }
    }

    private fun loadUser() {
        val callback = GetUserCallback(this)
        dataManager.getMyUser(true, callback)
    }

    private class GetUserCallback(owner: MissionFragment) : FragmentRequestCallback<User, MissionFragment>(owner) {

        override fun done(result: User?, e: Exception?) {
        }
    }

    override fun onMissionCancelled(reportId: String) {
        // The cancellation is forwarded only when a mission is loaded and a listener is attached.
        if (mission != null) {
            listener?.let { it.onMissionCanceled(reportId) }
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Mission blocks adapter

    private class MissionBlocksAdapter(
        val context: Context,
        items: List<MissionBlock>,

        var showCompletionIndicator: Boolean = false,
        var showAcceptedStatus: Boolean = false,
        var priceMultiplier: Double = 1.0,
        var isOnRating: Boolean = false

    ) : ListAdapter<MissionBlock>(context, items) {

        /**
         * Reuses rows through their tag. The four public fields are changed by updateUI before it
         * calls notifyDataSetChanged, so every redraw uses current flags.
         */
        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
            var itemView = convertView
            var holder: ViewHolder? = null

            // A new row gets a holder stored as its tag; a recycled row takes its holder from the
            // tag below.
            if (itemView == null) {
                itemView = layoutInflater.inflate(R.layout.list_item_mission_block, viewGroup, false)

                holder = ViewHolder()
                holder.typeTextView = itemView?.findViewById(R.id.type_text)
                holder.titleTextView = itemView?.findViewById(R.id.title_text)
                holder.infoTextView = itemView?.findViewById(R.id.info_text)
                holder.awardTextView = itemView?.findViewById(R.id.award_text)
                holder.bonusesAwardTextView = itemView?.findViewById(R.id.bonuses_award_text)
                holder.progressView = itemView?.findViewById(R.id.vProgress)

                itemView?.tag = holder
            }

            if (holder == null) {
                holder = itemView?.tag as ViewHolder
            }

            val missionBlock = items[position]
            // Tags the row with the block it now shows, so a late async result can tell whether
            // the row was reused for another block.
            holder?.typeTextView?.tag = missionBlock

            holder?.typeTextView?.setText(
                if (missionBlock.isPrimary) {
                    R.string.mission_block_type_primary
                }
                else {
                    R.string.mission_block_type_optional
                }
            )

            // Accepted status has priority over the completion indicator; only one of the two icon
            // kinds is shown on a row.
            if (showAcceptedStatus) {
                // Accepted status values 0, 1 and 2 each have an icon; any other value gives 0,
                // which clears the icon.
                val iconDrawableId = when(missionBlock.acceptedStatus) {
                    0 -> R.drawable.ic_status_indicator
                    1 -> R.drawable.ic_report_indicator_rejected
                    2 -> R.drawable.ic_report_indicator_rejected_final
                    else -> 0
                }

                if (iconDrawableId != 0) {
                    holder?.progressView?.setMissionBlock(missionBlock)

                    holder?.progressView?.visibility = View.VISIBLE
                }
                holder?.typeTextView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconDrawableId, 0)
            }
            else if (showCompletionIndicator) {
                // Reads the calculated completion status on the scheduler from RxUtils and sets
                // the checkmark only when the block is complete.
                Observable
                    .fromCallable { missionBlock.calculatedCompletionStatus }
                    .map { status -> if (status == MissionBlock.COMPLETION_STATUS_COMPLETE) R.drawable.ic_list_item_mission_btn_complete_checkmark else 0 }
                    .compose(RxUtils.applySchedulers())
                    .subscribe({ iconDrawableId ->
                        if (holder?.typeTextView?.tag === missionBlock) {
                            // Applied only if the row still shows the same block, checked by
                            // identity against the tag set above.
                            holder?.typeTextView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconDrawableId, 0)
                        }
                    }, { it.printStackTrace() })

                // The progress view is updated for every row in this mode, whatever the completion
                // result.
                holder?.progressView?.setMissionBlock(missionBlock)
                holder?.progressView?.visibility = View.VISIBLE
            }

            holder?.titleTextView?.text = missionBlock.title
            val counters = missionBlock.countersInfo
            holder?.infoTextView?.text = counters
            val reward = missionBlock.totalReward
            // Example: reward 99 with multiplier 1.5 on rating gives 148.5, truncated to 148 and
            // followed by the currency acronym; off rating the multiplier is ignored.
            holder?.awardTextView?.text = ((if (isOnRating) reward * priceMultiplier else reward.toDouble()).toInt()).toString() + context.getString(R.string.transaction_rub_acronym)

            // INVISIBLE keeps the row height unchanged while the accepted-status icon is shown.
            holder?.awardTextView?.visibility = if (showAcceptedStatus) View.INVISIBLE else View.VISIBLE

            // Bonuses are shown without the multiplier.
            holder?.bonusesAwardTextView?.text = missionBlock.bonusesReward.toString() + AuditApplication.instance.resources.getString(R.string.mission_bonuses_text)

            return itemView!!
        }
    }

    /**
     * Holds the views of one block row, stored as the row's tag so lookups happen only once per
     * inflated row.
     */
    internal class ViewHolder {

        internal var typeTextView: TextView? = null

        internal var titleTextView: TextView? = null

        internal var infoTextView: TextView? = null

        internal var awardTextView: TextView? = null

        internal var bonusesAwardTextView: TextView? = null

        internal var progressView: MissionProgressView? = null
    }

    /**
     * Adds the fields from the extended details stub; they are lateinit and set in
     * configureHeaderView after the stub is inflated.
     */
    class MissionDetailsViewHolder(itemView: View) : BaseMissionAdapter.ViewHolder(itemView) {
        internal lateinit var executionTimeIntervalText: TextView
        internal lateinit var missionDetailsText: TextView
        internal lateinit var btnExpandMissionDetails: TextView
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Constants

    companion object {

        /**
         * Stored in screenTitle and in the saved state, so these values must stay stable across
         * recreation.
         */
        val SCREEN_TITLE_OVERVIEW = 0
        val SCREEN_TITLE_EXECUTION = 1

        // Fragment lifecycle
        private val KEY_MISSION_ID = "KEY_MISSION_ID"
        private val KEY_PRICE_MULTIPLIER = "KEY_PRICE_MULTIPLIER"
        private val KEY_SCREEN_TITLE = "KEY_SCREEN_TITLE"
        private val KEY_FORCE_OPEN_FIRST_BLOCK = "KEY_FORCE_OPEN_FIRST_BLOCK"

        val MISSION_FRAGMENT_TAG = "MISSION_FRAGMENT_TAG"

        // /////////////////////////////////////////////////////////////////////////////////////////////
        // Factory methods

        @JvmOverloads
        fun newInstance(missionId: String, imageUrl: String?, missionStatus: Int = 0): MissionFragment {
            // Only fields are set; the mission is loaded later from missionId once the fragment's
            // activity is created.
            val fragment = MissionFragment().apply {
                this.missionId = missionId
                missionImageUrl = imageUrl
                // Example: status STATUS_ON_EXECUTE opens with the execution title; the default
                // status 0 gives the overview title.
                screenTitle = if (missionStatus == Mission.STATUS_ON_EXECUTE) {
                    SCREEN_TITLE_EXECUTION
                }
                else {
                    SCREEN_TITLE_OVERVIEW
                }
            }

            return fragment
        }

        /**
         * Both buttons must be direct children of a LinearLayout, or the casts below throw.
         */
        fun updateMissionButtonsSpacing(leftButton: View, rightButton: View) {
            val leftButtonParams = leftButton.layoutParams as LinearLayout.LayoutParams
            val rightButtonParams = rightButton.layoutParams as LinearLayout.LayoutParams

            var spacing = 0

            // Example: both visible gives each button the side margin dimension on its facing
            // side; if either is hidden, both margins are 0.
            if (leftButton.visibility == View.VISIBLE && rightButton.visibility == View.VISIBLE) {
                spacing = leftButton.context.resources.getDimensionPixelSize(R.dimen.mission_button_side_margin)
            }

            // The params are assigned back so the views pick up the new margins and lay out again.
            leftButtonParams.rightMargin = spacing
            leftButton.layoutParams = leftButtonParams

            rightButtonParams.leftMargin = spacing
            rightButton.layoutParams = rightButtonParams
        }
    }
}
