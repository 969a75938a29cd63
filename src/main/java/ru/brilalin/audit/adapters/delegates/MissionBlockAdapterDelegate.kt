package ru.brilalin.audit.adapters.delegates

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.hannesdorfmann.adapterdelegates3.AdapterDelegate

import ru.brilalin.audit.R
import ru.brilalin.audit.adapters.viewholders.mission.MissionBlockViewHolder
import ru.brilalin.audit.models.mission.MissionBlock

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

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = LayoutInflater
        .from(parent.context)
        .inflate(R.layout.list_item_mission_block, parent, false)
        .let { MissionBlockViewHolder(it) }

    /**
     * Payloads are read by position and need at least four elements: 0 alpha, 1 next block
     * completed, 2 indicator visible, 3 background below visible.
     */
    override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>)
    {
        // An element of the wrong type falls back to 1.0 or false instead of throwing.
        val alpha: Double = payloads[0] as? Double ?: 1.0

        val nextBlockIsCompleted: Boolean = payloads[1] as? Boolean ?: false

        val indicatorVisible: Boolean = payloads[2] as? Boolean ?: false

        val backgroundBelowVisible: Boolean = payloads[3] as? Boolean ?: false

        (holder as MissionBlockViewHolder).bind(
            missionBlock = items[position] as MissionBlock,
            nextBlockIsCompleted = nextBlockIsCompleted,
            indicatorVisible = indicatorVisible,
            alpha = alpha,
            backgroundBelowVisible = backgroundBelowVisible,
            clickListener = clickListener
        )
    }

    //endregion //--------------------------------------------------------------------------------------------------------------------

}
