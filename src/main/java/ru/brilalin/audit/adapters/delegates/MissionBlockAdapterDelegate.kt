/*
 * Shows MissionBlock items with the mission block layout and a single MissionBlockViewHolder type.
 * Binding pulls four settings out of the payload list by the index constants that MissionAdapter
 * defines and casts each to its expected type, so the adapter must pass payloads in that order and
 * shape. The click callback is passed to every bound holder.
 */
package ru.brilalin.audit.adapters.delegates

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.hannesdorfmann.adapterdelegates3.AdapterDelegate

import ru.brilalin.audit.R
import ru.brilalin.audit.adapters.viewholders.mission.MissionBlockViewHolder
import ru.brilalin.audit.models.mission.MissionBlock
import ru.brilalin.audit.presentation.mission.adapter.MissionAdapter

/**
 * AdapterDelegate for displaying MissionBlock.
 */
class MissionBlockAdapterDelegate(
    /**
     * Click listener.
     */
    private val clickListener: ((MissionBlock) -> Unit)
) : AdapterDelegate<List<Any>>()
{
    //region Adapter delegate

    override fun isForViewType(items: List<Any>, position: Int): Boolean = items[position] is MissionBlock

    /**
     * Inflated with attachToRoot false so that the RecyclerView, not the inflater, adds the row to
     * the parent. The holder type is the same whatever the list contains.
     */
    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = LayoutInflater
        .from(parent.context)
        .inflate(R.layout.list_item_mission_block, parent, false)
        .let { MissionBlockViewHolder(it) }

    /**
     * Payloads are read at MissionAdapter's positions: price multiplier, show accepted status, show
     * completion indicator, is on rating.
     */
    override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>)
    {
        (holder as MissionBlockViewHolder).bind(
            missionBlock = items[position] as MissionBlock,
            showAcceptedStatus = payloads[MissionAdapter.SHOW_ACCEPTED_STATUS_POSITION] as Boolean,
            showCompletionIndicator = payloads[MissionAdapter.SHOW_COMPLETION_INDICATOR_POSITION] as Boolean,
            priceMultiplier = payloads[MissionAdapter.PRICE_MULTIPLIER_POSITION] as Double,
            isOnRating = payloads[MissionAdapter.IS_ON_RATING_POSITION] as Boolean,
            clickListener = clickListener
        )
    }

    //endregion //--------------------------------------------------------------------------------------------------------------------

}
