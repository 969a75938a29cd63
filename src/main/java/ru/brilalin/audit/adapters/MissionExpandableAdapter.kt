/*
 * Shows missions under expandable group headers, using the multi-type expandable adapter that maps
 * each flattened row's view type to a group or a child. Group items are stored as
 * Mission$$Parcelable wrappers, and the Mission is taken from parcel before binding. A child row
 * gets the image layout only when the mission's picture is already in the memory cache. A header
 * binds the group title and the group's first mission.
 */
package ru.brilalin.audit.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import com.thoughtbot.expandablerecyclerview.MultiTypeExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

import ru.brilalin.audit.R
import ru.brilalin.audit.adapters.events.IMissionClickListener
import ru.brilalin.audit.adapters.viewholders.mission.MissionGroupViewHolder
import ru.brilalin.audit.adapters.viewholders.mission.MissionViewHolder
import ru.brilalin.audit.models.mission.`Mission$$Parcelable`
import ru.gk.commoncomponents.helpers.StringHelper

class MissionExpandableAdapter(groups: List<ExpandableGroup<*>>, private val clickListener: IMissionClickListener, priceMultiplier: Double) : MultiTypeExpandableRecyclerViewAdapter<MissionGroupViewHolder, MissionViewHolder>(groups) {

    private var priceMultiplier: Double = 1.toDouble()

    init {
        this.priceMultiplier = priceMultiplier
    }

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): MissionGroupViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_mission_group, parent, false)
        return MissionGroupViewHolder(v)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): MissionViewHolder {
        val layout = if (viewType == NO_IMAGE_VIEW_TYPE) R.layout.list_item_mission else R.layout.list_item_mission_with_image
        val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return MissionViewHolder(v)
    }

    override fun getChildViewType(position: Int, group: ExpandableGroup<*>?, childIndex: Int): Int {
        // Every group item must be a Mission$$Parcelable; the library must pass a non-null group
        // here.
        val missionParcelable = group!!.items[childIndex] as `Mission$$Parcelable`
        val mission = missionParcelable.parcel
        // Example: a mission whose URL is set but whose bitmap is not yet cached gets type 0 and
        // the plain layout. The same row can switch to type 1 on a later bind once the image has
        // loaded into memory.
        return if (StringHelper.isEmptyOrWhitespaced(mission.imageUrl) || !BaseMissionAdapter.hasCachedImageForMission(mission)) {
            NO_IMAGE_VIEW_TYPE
        } else IMAGE_VIEW_TYPE
    }

    override fun isChild(viewType: Int): Boolean {
        return viewType == NO_IMAGE_VIEW_TYPE || viewType == IMAGE_VIEW_TYPE
    }

    override fun onBindChildViewHolder(holder: MissionViewHolder, flatPosition: Int, group: ExpandableGroup<*>, childIndex: Int) {
        val missionParcelable = group.items[childIndex] as `Mission$$Parcelable`
        val mission = missionParcelable.parcel
        holder.bind(mission, clickListener, priceMultiplier)
    }

    override fun onBindGroupViewHolder(holder: MissionGroupViewHolder, flatPosition: Int, group: ExpandableGroup<*>) {
        val title = group.title
        // Reads item 0, so an empty group throws when its header is bound.
        val missionParcelable = group.items[0] as `Mission$$Parcelable`
        val mission = missionParcelable.parcel
        holder.bind(title, mission)
    }

    /**
     * Rows already bound keep the old multiplier, because nothing is notified here.
     */
    fun setPriceMultiplier(priceMultiplier: Double) {
        this.priceMultiplier = priceMultiplier
    }

    // Group rows use view type 2
    override fun isGroup(viewType: Int): Boolean {
        // Type 2 must stay distinct from the child types 0 and 1, so isGroup and isChild never
        // accept the same type.
        return viewType == 2
    }

    companion object {

        private val NO_IMAGE_VIEW_TYPE = 0
        /**
         * Evaluates to 1.
         */
        private val IMAGE_VIEW_TYPE = 1 shl 0
    }
}
