/*
 * Computes a mission's rewards on a background thread using the multiplier given at construction;
 * the class is open so that a subclass can take the resulting array.
 */
package ru.brilalin.audit.fragments.mission

import android.os.AsyncTask
import ru.brilalin.audit.models.mission.Mission

open class UpdateRewardsUIAsyncTask(private var priceMultiplier: Double) : AsyncTask<Mission, Void, IntArray>() {
    override fun doInBackground(vararg missions: Mission): IntArray {
        // Only the first mission is used, so execute needs at least one.
        val mission = missions[0]
        val completedBlocksReward = mission.getCompletedBlocksReward(priceMultiplier)
        val reward = mission.getReward(priceMultiplier)
        val completedBlocksBonusesReward = mission.completedBlocksBonusesReward
        val bonusesReward = mission.bonusesReward

        // Order: completed-block reward, full reward, completed-block bonuses, then all bonuses.
        return intArrayOf(completedBlocksReward, reward, completedBlocksBonusesReward, bonusesReward)
    }
}
