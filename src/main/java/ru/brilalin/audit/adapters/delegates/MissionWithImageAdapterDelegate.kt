/*
 * Shows Mission items that carry an image URL with the image layout, choosing
 * MissionDetailsViewHolder or MissionViewHolder by the forDetails flag set at construction. The
 * same flag is checked again in binding to cast the holder, and the first payload supplies the
 * opacity passed to bind.
 */
package ru.brilalin.audit.adapters.delegates

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup

import com.hannesdorfmann.adapterdelegates3.AdapterDelegate

import ru.brilalin.audit.R
import ru.brilalin.audit.adapters.events.IMissionClickListener
import ru.brilalin.audit.adapters.viewholders.mission.MissionDetailsViewHolder
import ru.brilalin.audit.adapters.viewholders.mission.MissionViewHolder
import ru.brilalin.audit.models.mission.Mission

class MissionWithImageAdapterDelegate(
    /**
     * Click listener
     */
    private val clickListener: IMissionClickListener,
    /**
     * If true, view holder with mission details will be created, else simple view holder
     */
    private val forDetails: Boolean = false
) : AdapterDelegate<List<Any>>()
{
    //region Adapter delegate

    override fun isForViewType(items: List<Any>, position: Int): Boolean {
        val item: Any = items[position]

        // TextUtils.isEmpty treats only null and a zero-length string as empty, so a
        // whitespace-only URL still matches here.
        return item is Mission && !TextUtils.isEmpty(item.imageUrl)
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = LayoutInflater
        .from(parent.context)
        .inflate(R.layout.list_item_mission_with_image, parent, false)
        .let {
            if (forDetails)
                MissionDetailsViewHolder(it)

            else
                MissionViewHolder(it)
        }

    override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>)
    {
        // Example: a payload of 0.5 binds the row at half opacity; any non-Double first payload
        // gives 1.0.
        val alpha: Double = payloads[0] as? Double ?: 1.0

        // The cast must agree with the holder made in onCreateViewHolder, which holds because
        // forDetails is a val and never changes.
        if (forDetails)
            (holder as MissionDetailsViewHolder).bind(items[position] as Mission, clickListener, alpha)

        else
            (holder as MissionViewHolder).bind(items[position] as Mission, clickListener, alpha)
    }

    //endregion //--------------------------------------------------------------------------------------------------------------------

}
