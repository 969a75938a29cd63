/*
 * Declares the mission list screen's contract, combining map and list display; methods without
 * their own annotation default to one-time delivery.
 */
package ru.brilalin.audit.presentation.mission.view

import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType
import ru.brilalin.audit.presentation.mvp.BaseListView
import ru.brilalin.audit.presentation.mvp.MissionMapView

@StateStrategyType(OneExecutionStateStrategy::class)
interface MissionListView : MissionMapView, BaseListView<Any> {

}
