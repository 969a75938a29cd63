/*
 * Holds shared row logic for mission lists: static helpers that look up a row's views into a
 * ViewHolder, fill them from a Mission, and check the image loader's memory cache for a mission's
 * picture. initializeViewHolder must run on a row view before fillViewHolderWithMission, because
 * the fill step writes to the lateinit fields that initialization assigns. The abstract adapter
 * itself reports two row types, split by whether the mission has an image URL.
 * MissionExpandableAdapter reuses hasCachedImageForMission to choose its child layout.
 */
package ru.brilalin.audit.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.text.util.Linkify
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.utils.MemoryCacheUtils

import ru.brilalin.R
import ru.brilalin.audit.adapters.events.IItemClickListener
import ru.brilalin.audit.components.AuditApplication
import ru.brilalin.audit.extensions.makeVisibleOrGone
import ru.brilalin.audit.models.mission.Mission
import ru.brilalin.audit.views.MissionProgressView
import ru.gk.commoncomponents.adapter.ListAdapter
import ru.gk.commoncomponents.helpers.StringHelper

abstract class BaseMissionAdapter : ListAdapter<Mission> {
    companion object {
        /**
         * Returns true only when the mission has a non-blank image URL and the image loader's
         * in-memory cache already holds at least one bitmap for that URL; disk caching plays no
         * part in the answer.
         */
        fun hasCachedImageForMission(mission: Mission): Boolean {
            val url = mission.imageUrl
            if (StringHelper.isEmptyOrWhitespaced(url)) {
                return false
            }
            // The result is declared nullable, and the check below treats a null list the same as
            // an empty one.
            val cachedImages: MutableList<Bitmap>? = MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().memoryCache)
            return cachedImages != null && cachedImages.size > 0
        }

        /**
         * Assigns every view field of the holder by id. imageView is the only nullable field, so a
         * layout without R.id.image_view still works; each of the other ids is needed for later
         * reads of its lateinit field.
         */
        fun initializeViewHolder(holder: ViewHolder, view: View) {
            holder.imageView = view.findViewById(R.id.image_view)
            holder.titleTextView = view.findViewById(R.id.title_text)
            holder.btnInfo = view.findViewById(R.id.btn_info)
            holder.awardTextView = view.findViewById(R.id.award_text)
            holder.bonusesAwardTextView = view.findViewById(R.id.bonuses_award_text)
            holder.addressTextView = view.findViewById(R.id.address_text)
            holder.distanceTextView = view.findViewById(R.id.distance_text)
            holder.topExecutionTimeTextView = view.findViewById(R.id.top_execution_time_interval_text)
            holder.progressView = view.findViewById(R.id.vProgress)
        }

        /**
         * Rewrites each view it touches on every call, hiding views and clearing listeners when
         * data is missing, because a recycled holder still shows the previous mission otherwise.
         * The row is always given a click listener; when missionClickListener is null, a tap does
         * nothing.
         */
        @SuppressLint("SetTextI18n")
        fun fillViewHolderWithMission(holder: ViewHolder,
                                      mission: Mission,
                                      priceMultiplier: Double,
                                      infoButtonClickedListener: View.OnClickListener?,
                                      missionClickListener: IItemClickListener<Mission>?) {
            val resources = AuditApplication.instance.getResources()
            holder.itemView.setOnClickListener { missionClickListener?.onItemClick(mission) }

            holder.titleTextView.setText(mission.title)
            // Turns web addresses, e-mail addresses, phone numbers and map addresses found in the
            // title into tappable links.
            Linkify.addLinks(holder.titleTextView, Linkify.ALL)

            // A zero reward hides its view, so the row never shows a bare 0 with the award suffix;
            // the bonus reward follows the same rule.
            val reward = mission.getReward(priceMultiplier)
            val bonusesReward = mission.getBonusesReward()
            if (reward != 0) {
                holder.awardTextView.setText(reward.toString() + resources.getString(ru.brilalin.audit.R.string.list_item_mission_award_suffix))
                holder.awardTextView.visibility = View.VISIBLE
            } else {
                holder.awardTextView.visibility = View.GONE
            }
            if (bonusesReward != 0) {
                holder.bonusesAwardTextView.setText(bonusesReward.toString() + resources.getString(ru.brilalin.audit.R.string.list_item_mission_bonuses_award_suffix))
                holder.bonusesAwardTextView.visibility = View.VISIBLE
            } else {
                holder.bonusesAwardTextView.visibility = View.GONE
            }

            val placeAddress = mission.placeAddress
            holder.addressTextView.text = placeAddress
            // A null or blank address hides the view, and the distance below is handled the same
            // way.
            holder.addressTextView.makeVisibleOrGone(!placeAddress.isNullOrBlank())

            val distanceString = mission.distanceString
            holder.distanceTextView.text = distanceString
            holder.distanceTextView.makeVisibleOrGone(!distanceString.isNullOrBlank())

            // The description is stored in the button's tag because the shared info listener only
            // receives the clicked view. The else branch clears the tag, the listener and
            // clickability so a recycled button cannot show an earlier mission's text.
            if (mission.description != null) {
                holder.btnInfo.tag = mission.description
                holder.btnInfo.setOnClickListener(infoButtonClickedListener)
                holder.btnInfo.isClickable = true
            } else {
                holder.btnInfo.tag = null
                holder.btnInfo.setOnClickListener(null)
                holder.btnInfo.isClickable = false
            }
        }
    }

    /**
     * Set only by the constructor.
     */
    protected var missionClickListener: IItemClickListener<Mission>

    /**
     * Built on first access as a copy of the application's default image options.
     */
    protected val displayImageOptions: DisplayImageOptions by lazy {
        DisplayImageOptions.Builder()
                .cloneFrom(AuditApplication.instance.defaultDisplayImageOptions)
                .build()
    }

    constructor(context: Context, items: List<Mission>?, missionClickListener: IItemClickListener<Mission>) : super(context, items) {
        this.missionClickListener = missionClickListener
    }

    /**
     * There are two types: 0 for missions without an image URL and 1 for missions with one, as
     * returned by getItemViewType.
     */
    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getItemViewType(position: Int): Int {
        val mission: Mission = items.get(position)
        // TextUtils.isEmpty counts only null and "" as missing, so a whitespace-only URL gets type
        // 1 here, while hasCachedImageForMission treats it as having no image.
        return if (!TextUtils.isEmpty(mission.imageUrl)) 1 else 0
    }

    /**
     * initializeViewHolder fills these fields. Reading a lateinit field before it is assigned
     * throws.
     */
    open class ViewHolder(val itemView: View) {
        var imageView: ImageView? = null
        lateinit var titleTextView: TextView
        lateinit var awardTextView: TextView
        lateinit var bonusesAwardTextView: TextView
        lateinit var addressTextView: TextView
        lateinit var distanceTextView: TextView
        lateinit var topExecutionTimeTextView: TextView
        lateinit var progressView: MissionProgressView
        lateinit var btnInfo: View
    }
}
