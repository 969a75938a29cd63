/*
 * Binds one mission block row of an expandable list: type, title, counters, reward, bonuses and a
 * status indicator. When accepted status is shown, the indicator is chosen from acceptedStatus.
 * Otherwise, if completion is requested, an Rx job sums the task counters and sets the indicator
 * when the result arrives. The held subscription is cancelled at the start of each bind, so a
 * recycled row is not repainted by an earlier block's result.
 */
package ru.brilalin.audit.adapters.viewholders.mission

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import ru.brilalin.audit.R
import ru.brilalin.audit.helpers.RxUtils
import ru.brilalin.audit.models.mission.MissionBlock
import ru.brilalin.audit.views.MissionProgressView
import rx.Observable
import rx.Subscription

class MissionBlockViewHolder(itemView: View) : ChildViewHolder(itemView) {
    /**
     * Pending completion-indicator job from the last bind, kept so the next bind can cancel it.
     */
    private var subscription: Subscription? = null
    @SuppressLint("SetTextI18n")
    fun bind(missionBlock: MissionBlock,
             showAcceptedStatus: Boolean,
             showCompletionIndicator: Boolean,
             priceMultiplier: Double,
             isOnRating: Boolean,
             clickListener: (MissionBlock) -> Unit) {
        // Cancel before rebinding; without this, a late result for the previously bound block
        // could set the indicator on this recycled row.
        subscription?.unsubscribe()
        subscription = null
        itemView.setOnClickListener { clickListener(missionBlock) }
        itemView.findViewById<TextView>(R.id.type_text).setText(if (missionBlock.isPrimary)
            R.string.mission_block_type_primary else R.string.mission_block_type_optional)
        if (showAcceptedStatus) {
            // Status codes 0, 1 and 2 map to indicator drawables. Any other value yields 0, which
            // means no drawable and a hidden progress view.
            val indicatorRes = when (missionBlock.acceptedStatus) {
                0 -> R.drawable.ic_status_indicator
                1 -> R.drawable.ic_report_indicator_rejected
                2 -> R.drawable.ic_report_indicator_rejected_final
                else -> 0
            }
            if (indicatorRes != 0) {
                itemView.findViewById<MissionProgressView>(R.id.vProgress).setMissionBlock(missionBlock)
                itemView.findViewById<MissionProgressView>(R.id.vProgress).visibility = View.VISIBLE
            } else {
                itemView.findViewById<MissionProgressView>(R.id.vProgress).visibility = View.GONE
            }
            // A resource id of 0 clears the end drawable.
            itemView.findViewById<TextView>(R.id.type_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, indicatorRes, 0)
        } else if (showCompletionIndicator) {
            // tasks is read inside fromCallable, so the read happens on subscription, under the
            // schedulers that RxUtils applies.
            subscription = Observable.fromCallable { missionBlock.tasks }
                    // sums answered and total task entities over all tasks of the block
                    .map {
                        var answeredTotal = 0
                        var tasksTotal = 0
                        it.forEach {
                            answeredTotal += it.answeredTaskEntitiesCounter
                            tasksTotal += it.taskEntitiesCounter
                        }
                        answeredTotal to tasksTotal
                    }
                    .compose(RxUtils.applySchedulers())
                    .subscribe({
                        // Example: 3 of 3 answered gives the done icon, 1 of 3 gives the
                        // unfinished icon, and 0 of 3 gives none. 0 of 0 counts as equal and also
                        // shows done.
                        val res = when {
                            it.first == it.second -> R.drawable.ic_status_indicator
                            it.first > 0
                                    && it.second > 0 -> R.drawable.ic_status_indicator_not_finished
                            else -> 0
                        }
                        itemView.findViewById<TextView>(R.id.type_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, res, 0)
                    }) {
                        // Errors are reported to Crashlytics, and the indicator is not changed.
                        Crashlytics.logException(it)
                    }
            itemView.findViewById<MissionProgressView>(R.id.vProgress).setMissionBlock(missionBlock)
            itemView.findViewById<MissionProgressView>(R.id.vProgress).visibility = View.VISIBLE
        }
        itemView.findViewById<TextView>(R.id.title_text).text = missionBlock.title
        val info = missionBlock.countersInfo
        itemView.findViewById<TextView>(R.id.info_text).text = info
        val totalReward = missionBlock.totalReward
        // On rating, the reward is scaled and truncated toward zero, e.g. 101 × 1.5 = 151.5 shows
        // as 151. Otherwise the unscaled total is shown.
        itemView.findViewById<TextView>(R.id.award_text).text = "${if (isOnRating) (totalReward * priceMultiplier).toInt()
        else totalReward}${itemView.context.getString(R.string.transaction_rub_acronym)}"
        // INVISIBLE rather than GONE keeps the award's space in the layout while it is hidden.
        itemView.findViewById<TextView>(R.id.award_text).visibility = if (showAcceptedStatus) View.INVISIBLE else View.VISIBLE
        itemView.findViewById<TextView>(R.id.bonuses_award_text).text = missionBlock.bonusesReward.toString() + itemView.context.getString(R.string.mission_bonuses_text)
    }
}
