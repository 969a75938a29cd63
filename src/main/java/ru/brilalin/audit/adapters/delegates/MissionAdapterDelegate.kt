/*
 * Decides whether a Mission item in a mixed list is shown with the plain mission layout, then
 * builds and binds the row. A mission qualifies when it has no image URL, or when the image
 * loader's memory cache holds no bitmap for that URL; the cache is read through the shared
 * ImageLoader singleton on each view-type query. The forDetails flag, fixed at construction, picks
 * the view holder class both when creating and when binding, so the two steps stay consistent.
 */
package ru.brilalin.audit.adapters.delegates

import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.hannesdorfmann.adapterdelegates3.AdapterDelegate
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.utils.MemoryCacheUtils

import ru.brilalin.audit.R
import ru.brilalin.audit.adapters.events.IMissionClickListener
import ru.brilalin.audit.adapters.viewholders.mission.MissionDetailsViewHolder
import ru.brilalin.audit.adapters.viewholders.mission.MissionViewHolder
import ru.brilalin.audit.models.mission.Mission
import ru.gk.commoncomponents.helpers.StringHelper

class MissionAdapterDelegate(
    /**
     * Click listener
     */
    private val clickListener: IMissionClickListener,
    /**
     * If true, view holder with mission details will be created, else view holder
     * without mission details
     */
    private val forDetails: Boolean = false
) : AdapterDelegate<List<Any>>()
{
    //region Adapter delegate

    override fun isForViewType(items: List<Any>, position: Int): Boolean
    {
        val item: Any = items[position]

        if (item !is Mission)
            return false

        // Example: an image URL of "   " returns true at the first test. A non-blank URL returns
        // true only while its bitmap is absent from the memory cache, so the answer for the same
        // item can change once the image has been loaded.
        return (StringHelper.isEmptyOrWhitespaced(item.imageUrl) || !hasCachedImageForMission(item))
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = LayoutInflater
        .from(parent.context)
        .inflate(R.layout.list_item_mission, parent, false)
        .let {
            if (forDetails)
                MissionDetailsViewHolder(it)

            else
                MissionViewHolder(it)
        }

    override fun onBindViewHolder(
        items: List<Any>,
        position: Int,
        holder: RecyclerView.ViewHolder,
        payloads: MutableList<Any>
    )
    {
        // Only the first payload is read; if it is not a Double, the row is bound at full opacity
        // 1.0.
        val alpha: Double = payloads[0] as? Double ?: 1.0

        if (forDetails)
            (holder as MissionDetailsViewHolder).bind(items[position] as Mission, clickListener, alpha)

        else
            (holder as MissionViewHolder).bind(items[position] as Mission, clickListener, alpha)
    }

    //endregion //--------------------------------------------------------------------------------------------------------------------

    /**
     * Check if mission has cached image
     */
    private fun hasCachedImageForMission(mission: Mission): Boolean
    {
        val imageUri = mission.imageUrl

        if (StringHelper.isEmptyOrWhitespaced(imageUri))
            return false

        val imageLoader: ImageLoader = ImageLoader.getInstance()
        val bitmaps: List<Bitmap>? = MemoryCacheUtils.findCachedBitmapsForImageUri(imageUri, imageLoader.memoryCache)

        // A null result and an empty list both count as not cached.
        return bitmaps != null && bitmaps.size > 0
    }
}
