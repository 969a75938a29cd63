/*
 * Shows a flat RecyclerView list of missions by passing each adapter callback to an
 * AdapterDelegatesManager that holds an image delegate and a no-image delegate. The manager picks
 * the delegate for each position. The current price multiplier reaches binding as the payload
 * list.
 */
package ru.brilalin.audit.adapters

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager

import ru.brilalin.audit.adapters.delegates.MissionAdapterDelegate
import ru.brilalin.audit.adapters.delegates.MissionWithImageAdapterDelegate
import ru.brilalin.audit.adapters.events.IMissionClickListener

class MissionAdapter(private val data: List<Any>, clickListener: IMissionClickListener, priceMultiplier: Double) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val delegatesManager: AdapterDelegatesManager<List<Any>>
    private var priceMultiplier: Double = 1.toDouble()

    init {
        this.delegatesManager = AdapterDelegatesManager()
        // Registration order matters: the manager numbers view types in this order and asks
        // delegates in this order whether they handle an item, so the image delegate gets the
        // first claim.
        this.delegatesManager
                .addDelegate(MissionWithImageAdapterDelegate(clickListener))
                .addDelegate(MissionAdapterDelegate(clickListener))
        this.priceMultiplier = priceMultiplier
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return delegatesManager.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The multiplier is wrapped as a one-element payload list, which is the channel the
        // delegates receive it through.
        delegatesManager.onBindViewHolder(data, position, holder, listOf(priceMultiplier))
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun getItemViewType(position: Int): Int {
        return delegatesManager.getItemViewType(data, position)
    }

    /**
     * No notify call is made, so rows already on screen keep the old multiplier until they are
     * rebound.
     */
    fun setPriceMultiplier(priceMultiplier: Double) {
        this.priceMultiplier = priceMultiplier
    }

}
