/*
 * Shows the mission list as a Moxy MVP fragment. The list base class gets its MissionListAdapter
 * from createAdapter, while swipe refresh and the map menu action go to the injected presenter.
 * The MissionListView callback showMissionsMap opens the map. Item taps open MissionFragment, info
 * taps show the mission description in a popup, and the filters action opens
 * MissionFiltersFragment as a dialog.
 */
package ru.brilalin.audit.presentation.mission.fragment

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import com.arellomobile.mvp.presenter.InjectPresenter

import ru.brilalin.audit.R
import ru.brilalin.audit.adapters.events.IMissionClickListener
import ru.brilalin.audit.components.AuditApplication
import ru.brilalin.audit.components.MainActivity
import ru.brilalin.audit.fragments.missions.MissionFiltersFragment
import ru.brilalin.audit.fragments.missions.MissionMapFragment
import ru.brilalin.audit.helpers.PrefsHelper
import ru.brilalin.audit.models.mission.Mission
import ru.brilalin.audit.presentation.mission.adapter.MissionListAdapter
import ru.brilalin.audit.presentation.mission.presenter.MissionListPresenter
import ru.brilalin.audit.presentation.mission.view.MissionListView
import ru.brilalin.audit.presentation.mvp.BaseAdapter
import ru.brilalin.audit.presentation.mvp.BaseListFragmentOld

class MissionListFragment : BaseListFragmentOld<Any>(), MissionListView {

    @InjectPresenter lateinit var presenter: MissionListPresenter

    /**
     * The price multiplier is read from PrefsHelper once, when the adapter is created; after that
     * the adapter's value changes only through setPriceMultiplier.
     */
    override fun createAdapter(): BaseAdapter<Any> = MissionListAdapter(object : IMissionClickListener {
        override fun onItemClick(data: Mission) = activityDelegate
                .displayContentFragment(MissionFragment.newInstance(data), "MissionFragment")

        override fun onInfoClick(mission: Mission) = showInfoPopupDialog(mission.description)
    }, PrefsHelper.priceMultiplier)

    override fun initViews() {
        super.initViews()
        // Set after super.initViews so the base class setup runs before swipe to refresh is turned
        // on.
        isSwipeToRefreshEnabled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call Android does not invoke onCreateOptionsMenu for the fragment, so the
        // map and filters actions would not appear.
        setHasOptionsMenu(true)
    }

    override fun onSwipeToRefresh() = presenter.onSwipeToRefresh()

    override fun fragmentTitle(): String = AuditApplication.instance.resources.getString(R.string.screen_title_missions)

    override fun showMissionsMap(missions: List<Mission>) {
        val mapFragment = MissionMapFragment().apply {
            flushSavedCameraPosition()
            setMissions(missions)
            // The map always receives a multiplier of 1.0 here, not the preference value given to
            // the list adapter.
            setPriceMultiplier(1.0)
        }
        (activity as MainActivity).displayContentFragment(mapFragment)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.fragment_mission_pager, menu)
    }

    /**
     * A null item yields a null id, which falls to the else branch and the superclass handler.
     */
    override fun onOptionsItemSelected(item: MenuItem?) = when (item?.itemId) {
        R.id.action_missions_map -> {
            presenter.showMap()
            true
        }
        R.id.action_mission_filters -> {
            // Shown with a null tag, so this dialog cannot later be found by tag.
            MissionFiltersFragment().show(fragmentManager, null)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    companion object {
        fun newInstance() = MissionListFragment()
    }
}
