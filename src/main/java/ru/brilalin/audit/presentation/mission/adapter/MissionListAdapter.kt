/*
 * Binds mission rows with the image and plain mission delegates. Each bind gets a one-element list
 * holding the price multiplier at index 0, the same slot as PRICE_MULTIPLIER_POSITION in
 * MissionAdapter.
 */
package ru.brilalin.audit.presentation.mission.adapter

import android.support.v7.widget.RecyclerView

import ru.brilalin.audit.adapters.delegates.MissionAdapterDelegate
import ru.brilalin.audit.adapters.delegates.MissionWithImageAdapterDelegate
import ru.brilalin.audit.adapters.events.IMissionClickListener
import ru.brilalin.audit.presentation.mvp.BaseAdapter

class MissionListAdapter(
        clickListener: IMissionClickListener,
        private var priceMultiplier: Double
) : BaseAdapter<Any>() {

    init {
        delegatesManager
                .addDelegate(MissionWithImageAdapterDelegate(clickListener))
                .addDelegate(MissionAdapterDelegate(clickListener))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = delegatesManager
            .onBindViewHolder(data, position, holder, listOf(priceMultiplier))

    /**
     * Only stores the value, so rows already on screen keep the old multiplier until they are
     * bound again.
     */
    fun setPriceMultiplier(multiplier: Double) {
        priceMultiplier = multiplier
    }
}
