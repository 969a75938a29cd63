/*
 * Base of the mission list screens. It inflates a shared layout with a recycler and an empty
 * label, then calls initViews and fillData, so each subclass builds its own adapter over the
 * shared missions list. Missions arrive either through setMissions or, when shouldKeepMissions is
 * set and only ids are known, through loadMissions, whose GetMissionsCallback fills the list and
 * calls fillData again. While resumed, the fragment listens on the default EventBus, and each
 * Location event redraws the adapter. Tapping a mission opens MissionFragment, and tapping its
 * info shows the description in a dialog.
 */
package ru.brilalin.audit.fragments.missions

import android.location.Location
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.greenrobot.event.EventBus

import kotlinx.android.synthetic.main.fragment_mission_expandable_list.*

import ru.brilalin.audit.R
import ru.brilalin.audit.adapters.events.IMissionClickListener
import ru.brilalin.audit.components.AuditApplication
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback
import ru.brilalin.audit.extensions.makeGone
import ru.brilalin.audit.extensions.makeVisible
import ru.brilalin.audit.fragments.BaseFragment
import ru.brilalin.audit.fragments.mission.MissionFragment
import ru.brilalin.audit.models.mission.Mission
import ru.gk.commoncomponents.helpers.AlertDialogHelper

abstract class BaseMissionFragment : BaseFragment(), IMissionClickListener {
    /**
     * Shared with subclasses and changed only through setMissions, which replaces the whole
     * content.
     */
    protected val missions = mutableListOf<Mission>()
    protected open var adapter: RecyclerView.Adapter<*>? = null
    protected var missionIds: List<String>? = null
    protected open var priceMultiplier: Double = 1.0
        set(value) {
            field = value
        }

    var shouldKeepMissions = false

    private val missionsIds: java.util.ArrayList<String>
        get() {
            val missionIds = java.util.ArrayList<String>()
            for (mission in missions) {
                missionIds.add(mission.identifier)
            }

            return missionIds
        }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val missionIds = missionIds
        // The fetch runs only when nothing was set yet, so missions handed in through setMissions
        // are not reloaded. By this point onViewCreated has already run fillData once on the empty
        // list.
        if (missions.isEmpty() && missionIds != null && shouldKeepMissions) {
            loadMissions(missionIds)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mission_expandable_list, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        empty?.text = getString(R.string.missions_list_empty)
        initViews()
        fillData()
    }

    abstract fun fillData()

    protected open fun initViews() {

    }

    override fun onItemClick(mission: Mission) {
        val fragment = MissionFragment.newInstance(mission.identifier, mission.imageUrl, mission.status)
        activityDelegate.displayContentFragment(fragment, MissionFragment.MISSION_FRAGMENT_TAG)
    }

    override fun onInfoClick(mission: Mission) {
        showInfoPopupDialog(mission.description)
    }

    override fun onResume() {
        super.onResume()
        // This is paired with unregister in onPause, so Location events reach onEventMainThread
        // only while the fragment is resumed.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun showProgressBar() {
        super.showProgressBar()
        // The list area is hidden while loading and shown again in hideProgressBar.
        view?.findViewById<View>(ru.brilalin.R.id.content_frame)?.makeGone()
    }

    override fun hideProgressBar() {
        super.hideProgressBar()
        view?.findViewById<View>(ru.brilalin.R.id.content_frame)?.makeVisible()
    }

    override fun fragmentTitle(): String = AuditApplication.instance.resources.getString(R.string.screen_title_missions)

    /**
     * EventBus calls this for each posted Location, and it redraws the rows. It does nothing
     * before an adapter exists.
     */
    fun onEventMainThread(location: Location) {
        adapter?.notifyDataSetChanged()
    }

    fun setMissions(missions: List<Mission>?) {
        // A null list leaves the current missions untouched, while a non-null one, even an empty
        // one, replaces them. The view is not refreshed here, so callers follow with fillData.
        if (missions != null) {
            this.missions.clear()
            this.missions.addAll(missions)
        }
    }

    protected fun loadMissions(missionIds: List<String>) {
        // The progress bar stays up until GetMissionsCallback.done hides it, on success or on
        // failure.
        showProgressBar()
        val callback: GetMissionsCallback = GetMissionsCallback(this)
        dataManager.getAvailableMissions(missionIds, callback)
    }

    override fun showInfoPopupDialog(text: String) {
        AlertDialogHelper.showAlertDialog(activity, null, text)
    }

    /**
     * Handles the reply to loadMissions through referent, the fragment passed to the constructor.
     * On success it stores the result and rebuilds the list. On failure it shows the exception
     * message and keeps the old missions.
     */
    protected class GetMissionsCallback(owner: BaseMissionFragment) : FragmentRequestCallback<List<Mission>, BaseMissionFragment>(owner) {
        override fun done(result: List<Mission>, exception: Exception?) {
            referent.hideProgressBar()
            if (exception == null) {
                referent.setMissions(result)
                referent.fillData()
            } else {
                referent.showInfoMessage(exception.localizedMessage)
            }
        }
    }
}
