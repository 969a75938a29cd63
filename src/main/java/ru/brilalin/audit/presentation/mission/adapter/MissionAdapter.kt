/*
 * Binds mission list rows through three delegates: one for missions with images, one for plain
 * missions and one for mission blocks. Every bind also receives the four display settings held in
 * the public properties. That list is rebuilt on each bind, so changing a property affects only
 * rows bound afterwards.
 */
package ru.brilalin.audit.presentation.mission.adapter

import android.support.v7.widget.RecyclerView

import ru.brilalin.audit.adapters.delegates.MissionAdapterDelegate
import ru.brilalin.audit.adapters.delegates.MissionBlockAdapterDelegate
import ru.brilalin.audit.adapters.delegates.MissionWithImageAdapterDelegate
import ru.brilalin.audit.adapters.events.IMissionClickListener
import ru.brilalin.audit.models.mission.MissionBlock
import ru.brilalin.audit.presentation.mvp.BaseAdapter

class MissionAdapter(
    clickListener: IMissionClickListener,
    var showAcceptedStatus: Boolean,
    var showCompletionIndicator: Boolean,
    var priceMultiplier: Double,
    var isOnRating: Boolean,
    blockClickListener: (MissionBlock) -> Unit
) : BaseAdapter<Any>() {

    /**
     * Delegates are registered in this order, and the block delegate gets its own lambda instead
     * of the mission click listener.
     */
    init {
        delegatesManager
            .addDelegate(MissionWithImageAdapterDelegate(clickListener, true))
            .addDelegate(MissionAdapterDelegate(clickListener, true))
            .addDelegate(MissionBlockAdapterDelegate(blockClickListener))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        delegatesManager
            .onBindViewHolder(data, position, holder, mutableListOf<Any>().apply {
                // Each add inserts at an index equal to the list's current size, so the calls must
                // stay in ascending index order. For example, adding at index 1 into the empty
                // list would throw IndexOutOfBoundsException.
                add(PRICE_MULTIPLIER_POSITION, priceMultiplier)
                add(SHOW_ACCEPTED_STATUS_POSITION, showAcceptedStatus)
                add(SHOW_COMPLETION_INDICATOR_POSITION, showCompletionIndicator)
                add(IS_ON_RATING_POSITION, isOnRating)
            })
    }

    companion object {
        /**
         * These indices tell readers of the settings list where each value sits, and they match
         * the insertion order in onBindViewHolder.
         */
        const val PRICE_MULTIPLIER_POSITION = 0
        const val SHOW_ACCEPTED_STATUS_POSITION = 1
        const val SHOW_COMPLETION_INDICATOR_POSITION = 2
        const val IS_ON_RATING_POSITION = 3
    }
}
