/*
 * Shows missions as expandable groups, one per customer point name, which prepareGroups builds
 * into items for a MissionExpandableAdapter. The adapter is created on the first fillData call
 * that has data, is reused on later calls, and receives each later change of the price multiplier.
 */
package ru.brilalin.audit.fragments.missions

import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.View

import java.util.ArrayList
import java.util.TreeMap

import kotlinx.android.synthetic.main.fragment_mission_expandable_list.*

import ru.brilalin.audit.R
import ru.brilalin.audit.adapters.MissionExpandableAdapter
import ru.brilalin.audit.models.mission.Mission
import ru.brilalin.audit.models.mission.`Mission$$Parcelable`
import ru.brilalin.audit.models.simple.DefaultExpandableGroupModel

class MissionExpandableListFragment : BaseMissionFragment() {
    private val items = ArrayList<DefaultExpandableGroupModel<*>>()

    /**
     * The base class always stores the value. If no adapter exists yet, fillData passes the value
     * in when it creates one.
     */
    override var priceMultiplier: Double
        get() = super.priceMultiplier
        set(value) {
            super.priceMultiplier = value
            (adapter as? MissionExpandableAdapter)?.apply {
                priceMultiplier = value
                notifyDataSetChanged()
            }
        }

    override fun fillData() {
        if (missions.isNotEmpty()) {
            items.clear()
            items.addAll(prepareGroups(missions))
            // The first call with data creates the adapter from items. Later calls re-attach the
            // same instance, so a multiplier already pushed into it is kept.
            if (adapter == null) {
                adapter = MissionExpandableAdapter(items, this, priceMultiplier)
                recycler_view.adapter = adapter
                adapter?.notifyDataSetChanged()
            } else {
                recycler_view.swapAdapter(adapter, false)
            }
            empty.visibility = View.GONE
        } else {
            // The previous items are cleared from the adapter, and the empty label is shown.
            items.clear()
            adapter?.notifyDataSetChanged()
            empty.visibility = View.VISIBLE
        }
    }

    override fun initViews() {
        super.initViews()
        // This must run before fillData sets an adapter, and onViewCreated ensures that by calling
        // initViews first.
        recycler_view.layoutManager = LinearLayoutManager(activity)
    }

    // Groups missions by address; missions without an address go into a last group.
    private fun prepareGroups(missions: List<Mission>): List<DefaultExpandableGroupModel<*>> {
        // The TreeMap keeps names sorted, so named groups come out alphabetically.
        val map = TreeMap<String?, ArrayList<`Mission$$Parcelable`>>()
        for (mission in missions) {
            val address = mission.customerPointName
            if (map.containsKey(address)) {
                map[address]?.add(`Mission$$Parcelable`(mission))
            } else {
                val missionModels = ArrayList<`Mission$$Parcelable`>()
                missionModels.add(`Mission$$Parcelable`(mission))
                map[address] = missionModels
            }
        }

        val groups = ArrayList<DefaultExpandableGroupModel<*>>()
        var missionGroupTitle: String = getString(R.string.no_address)
        var missionParcelables: List<`Mission$$Parcelable`>? = null
        for (key in map.keys) {
            // An empty name would sort first, so its missions are held back and appended after the
            // named groups. For example, the names "B", "" and "A" give the groups A, B, then the
            // no-address group.
            if (TextUtils.isEmpty(key)) {
                missionGroupTitle = getString(R.string.no_address)
                missionParcelables = map[key]
            } else {
                groups.add(DefaultExpandableGroupModel(key, map[key]))
            }
        }
        missionParcelables?.let {
            groups.add(DefaultExpandableGroupModel(missionGroupTitle, it))
        }
        return groups
    }
}
