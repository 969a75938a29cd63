/*
 * Extends the base mission row with details. For a mission on execution, it computes the completed
 * and total reward and bonuses through schedulersIoToMain, fills the award texts and shows
 * progress; otherwise progress is hidden. It inflates the detail stub, shows the execution
 * interval, linkifies the description and wires a button that collapses or expands it. The reward
 * subscription is cancelled on every bind, so a stale result cannot overwrite a recycled holder.
 */
package ru.brilalin.audit.adapters.viewholders.mission

import android.text.util.Linkify
import android.util.Log
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import ru.brilalin.audit.R
import ru.brilalin.audit.adapters.events.IMissionClickListener
import ru.brilalin.audit.extensions.makeGone
import ru.brilalin.audit.extensions.makeInvisible
import ru.brilalin.audit.extensions.makeVisible
import ru.brilalin.audit.extensions.makeVisibleOrGone
import ru.brilalin.audit.extensions.schedulersIoToMain
import ru.brilalin.audit.models.mission.Mission
import ru.brilalin.audit.views.MissionProgressView
import rx.Single
import rx.Subscription

class MissionDetailsViewHolder(itemView: View) : MissionViewHolder(itemView) {
    /**
     * Reward calculation still pending from the last bind.
     */
    private var rewardSubscription: Subscription? = null

    override fun bind(mission: Mission, clickListener: IMissionClickListener, priceMultiplier: Double) {
        super.bind(mission, clickListener, priceMultiplier)
        // Cancel any earlier calculation so its result cannot land on this holder after it is
        // rebound to another mission.
        rewardSubscription?.unsubscribe()
        rewardSubscription = null

        with(itemView) {
            if (mission.status == Mission.STATUS_ON_EXECUTE) {
                rewardSubscription = Single.fromCallable {
                    // Order matters: indices 0 and 1 fill the award format, and 2 and 3 fill the
                    // bonuses format.
                    intArrayOf(
                            mission.getCompletedBlocksReward(priceMultiplier),
                            mission.getReward(priceMultiplier),
                            mission.completedBlocksBonusesReward,
                            mission.bonusesReward
                    )
                }.schedulersIoToMain().subscribe({
                    val reward = context.getString(R.string.mission_award_format, it[0], it[1])
                    val bonusesReward = context.getString(R.string.mission_bonuses_reward_format, it[2], it[3])
                    findViewById<TextView>(R.id.award_text).text = reward
                    findViewById<TextView>(R.id.bonuses_award_text).text = bonusesReward
                })
                { Log.e("MissionDetailsViewHolder", "Mission reward calculation failed", it) }
                findViewById<MissionProgressView>(R.id.vProgress).makeVisible()
                findViewById<MissionProgressView>(R.id.vProgress).setMission(mission)
            } else {
                findViewById<MissionProgressView>(R.id.vProgress).makeGone()
            }
            // Once inflated, a stub leaves the hierarchy, so the safe call covers the null lookup
            // on later binds.
            findViewById<ViewStub>(R.id.stub_detail_info)?.inflate()

            // The top interval is hidden but keeps its space, while the detailed interval below is
            // shown instead.
            findViewById<TextView>(R.id.top_execution_time_interval_text).makeInvisible()
            findViewById<TextView>(R.id.execution_time_interval_text).makeVisible()

            findViewById<TextView>(R.id.execution_time_interval_text).text = mission.getExecutionTimeIntervalString(false, R.color.blue_text_color)
            findViewById<TextView>(R.id.mission_details_text).text = mission.descriptionText
            Linkify.addLinks(findViewById<TextView>(R.id.mission_details_text), Linkify.ALL)
            // The toggle is offered only when the description has non-blank text.
            findViewById<TextView>(R.id.btn_expand_mission_details).makeVisibleOrGone(!mission.descriptionText.isNullOrBlank())
            findViewById<TextView>(R.id.btn_expand_mission_details).setOnClickListener {
                // Visibility is read at click time, so each click flips the current state whatever
                // it started as, and the label follows the new state.
                if (findViewById<TextView>(R.id.mission_details_text).visibility == View.VISIBLE) {
                    findViewById<TextView>(R.id.mission_details_text).visibility = View.GONE
                    findViewById<TextView>(R.id.btn_expand_mission_details).setText(R.string.mission_expand_description)
                } else {
                    findViewById<TextView>(R.id.mission_details_text).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.btn_expand_mission_details).setText(R.string.mission_collapse_description)
                }
            }
        }
    }
}
