/*
 * Fills one mission row of an expandable list from a Mission: the row click, the linkified title,
 * the reward and bonus texts, the address and distance, the info button, the execution time
 * interval and an optional picture. Every view is set on every call, in both branches of each
 * condition, so a recycled holder shows nothing left over from the mission it showed before. The
 * picture is shown at once when BaseMissionAdapter reports it cached; otherwise it is loaded in
 * the background. requestedImageUrl then makes sure a late result is only applied if the holder
 * still shows the same URL.
 */
package ru.brilalin.audit.adapters.viewholders.mission

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.text.util.Linkify
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder

import ru.brilalin.audit.R
import ru.brilalin.audit.adapters.BaseMissionAdapter
import ru.brilalin.audit.adapters.events.IMissionClickListener
import ru.brilalin.audit.components.AuditApplication
import ru.brilalin.audit.extensions.makeGone
import ru.brilalin.audit.extensions.makeVisible
import ru.brilalin.audit.extensions.makeVisibleOrGone
import ru.brilalin.audit.models.mission.Mission

/**
 * Холдер задания в списке
 */
open class MissionViewHolder(itemView: View) : ChildViewHolder(itemView) {

    /**
     * Built on first use as a copy of the application's default display options, and used only for
     * images already in the cache.
     */
    private val displayImageOptions by lazy {
        DisplayImageOptions.Builder()
                .cloneFrom(AuditApplication.instance.defaultDisplayImageOptions)
                .build()
    }

    /**
     * URL that the last bind asked for; the background load callback compares against it to drop
     * bitmaps meant for an earlier mission.
     */
    private var requestedImageUrl: String? = null

    @SuppressLint("SetTextI18n")
    open fun bind(mission: Mission, clickListener: IMissionClickListener, priceMultiplier: Double) {
        val resources = AuditApplication.instance.resources

        // The listener is replaced on each bind, so a click reports the mission bound now, not an
        // earlier one.
        itemView.setOnClickListener { clickListener.onItemClick(mission) }

        itemView.findViewById<TextView>(R.id.title_text).text = mission.title
        // Turns web addresses, emails, phone numbers and map addresses in the title into tappable
        // links.
        Linkify.addLinks(itemView.findViewById<TextView>(R.id.title_text), Linkify.ALL)

        // Reward comes scaled by priceMultiplier from getReward, while the bonus reward is used
        // unscaled; a zero value hides its text instead of showing 0.
        val award = mission.getReward(priceMultiplier)
        val bonusesAward = mission.bonusesReward
        if (award != 0) {
            itemView.findViewById<TextView>(R.id.award_text).text = "$award${resources.getString(R.string.list_item_mission_award_suffix)}"
            itemView.findViewById<TextView>(R.id.award_text).makeVisible()
        } else {
            itemView.findViewById<TextView>(R.id.award_text).makeGone()
        }

        if (bonusesAward != 0) {
            itemView.findViewById<TextView>(R.id.bonuses_award_text).text = "$bonusesAward${resources.getString(R.string.list_item_mission_bonuses_award_suffix)}"
            itemView.findViewById<TextView>(R.id.bonuses_award_text).makeVisible()
        } else {
            itemView.findViewById<TextView>(R.id.bonuses_award_text).makeGone()
        }

        val address = mission.placeAddress
        val distance = mission.distanceString

        itemView.findViewById<TextView>(R.id.address_text).text = address
        // Address and distance are hidden when null or empty, so an empty line takes no space.
        itemView.findViewById<TextView>(R.id.address_text).makeVisibleOrGone(!address.isNullOrEmpty())

        itemView.findViewById<TextView>(R.id.distance_text).text = distance
        itemView.findViewById<TextView>(R.id.distance_text).makeVisibleOrGone(!distance.isNullOrEmpty())

        // Without a description, the tag, the click listener and clickability are all cleared, so
        // a recycled row cannot open another mission's info.
        if (mission.description != null) {
            itemView.findViewById<ImageView>(R.id.btn_info).tag = mission.description
            itemView.findViewById<ImageView>(R.id.btn_info).setOnClickListener { clickListener.onInfoClick(mission) }
            itemView.findViewById<ImageView>(R.id.btn_info).isClickable = true
        } else {
            itemView.findViewById<ImageView>(R.id.btn_info).tag = null
            itemView.findViewById<ImageView>(R.id.btn_info).setOnClickListener(null)
            itemView.findViewById<ImageView>(R.id.btn_info).isClickable = false
        }

        itemView.findViewById<TextView>(R.id.top_execution_time_interval_text).text = mission.getExecutionTimeIntervalString(false, R.color.white_color).toString()
        itemView.findViewById<TextView>(R.id.top_execution_time_interval_text).makeVisible()

        // Layouts without image_view skip all image work, and requestedImageUrl keeps its old
        // value.
        if (itemView.findViewById<ImageView>(R.id.image_view) != null) {
            val imageUrl = mission.imageUrl
            // Stored before the load starts, so a quick rebind replaces it before any earlier
            // callback can fire.
            requestedImageUrl = imageUrl

            if (BaseMissionAdapter.hasCachedImageForMission(mission) && itemView.findViewById<ImageView>(R.id.image_view) != null) {
                ImageLoader
                        .getInstance()
                        .displayImage(imageUrl, itemView.findViewById<ImageView>(R.id.image_view), displayImageOptions)
            } else {
                // Cleared first so the previous mission's picture is not shown while the new one
                // loads.
                itemView.findViewById<ImageView>(R.id.image_view).setImageDrawable(null)
                ImageLoader
                        .getInstance()
                        .loadImage(imageUrl, object : SimpleImageLoadingListener() {
                            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                                super.onLoadingComplete(imageUri, view, loadedImage)
                                // Example: the row is bound to mission A, then rebound to B before
                                // A's image arrives; requestedImageUrl now holds B's URL, so A's
                                // bitmap is dropped.
                                if (requestedImageUrl == imageUrl) {
                                    itemView.findViewById<ImageView>(R.id.image_view).setImageBitmap(loadedImage)
                                }
                            }
                        })
            }
        }
    }

}
