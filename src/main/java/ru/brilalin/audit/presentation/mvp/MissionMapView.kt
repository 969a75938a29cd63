/*
 * Map screen contract. Its single call is run once and is not replayed to a view that attaches
 * again.
 */
package ru.brilalin.audit.presentation.mvp

import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType

import ru.brilalin.audit.models.mission.Mission

interface MissionMapView {
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showMissionsMap(missions: List<Mission>)
}
