/*
 * Shows missions as a flat list through a MissionAdapter built on the base class's missions list.
 * The adapter is created once and re-attached on later fillData calls.
 */
package ru.brilalin.audit.fragments.missions

import android.support.v7.widget.LinearLayoutManager
import android.view.View

import kotlinx.android.synthetic.main.fragment_mission_expandable_list.*

import ru.brilalin.audit.adapters.MissionAdapter

class OldMissionListFragment : BaseMissionFragment() {

    /**
     * Made public so code outside the class can change prices. An existing MissionAdapter gets the
     * new value and redraws.
     */
    public override var priceMultiplier: Double
        get() = super.priceMultiplier
        set(value) {
            super.priceMultiplier = value
            (adapter as? MissionAdapter)?.apply {
                priceMultiplier = value
                notifyDataSetChanged()
            }
        }

    override fun initViews() {
        super.initViews()
        recycler_view.layoutManager = LinearLayoutManager(activity)
    }

    override fun fillData() {
        if (missions.isNotEmpty()) {
            if (adapter == null) {
                adapter = MissionAdapter(missions, this, priceMultiplier)
                recycler_view.adapter = adapter
                adapter?.notifyDataSetChanged()
            } else {
                recycler_view.swapAdapter(adapter, false)
            }
            empty.visibility = View.GONE
        } else {
            // Unlike the grouped list, nothing is cleared here. The adapter is only redrawn before
            // the empty label appears.
            adapter?.notifyDataSetChanged()
            empty.visibility = View.VISIBLE
        }
    }
}
