/*
 * Declares what the mission screen can be told to do: show data, navigate, report completion or
 * cancelation, open dialogs and refresh a mission.
 */
package ru.brilalin.audit.presentation.mission.view

import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType
import ru.brilalin.audit.models.mission.Mission
import ru.brilalin.audit.presentation.mvp.BaseListView
import ru.brilalin.audit.presentation.mvp.MissionMapView

@StateStrategyType(OneExecutionStateStrategy::class)
interface MissionView : BaseListView<Any>, MissionMapView {

    fun openUserDataScreen()

    fun navigateToMissionBlock(identifier: String, blockId: String, status: Int)

    fun onMissionCompleted(reportId: String)

    fun onMissionCanceled(reportId: String)

    /**
     * Repeats the interface default explicitly, so the status text is shown once and not replayed
     * to a reattached view.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showMissionSendingStatusText()

    fun showSsPartiallyCompletedConfirmDialog(mission: Mission)

    fun showCancelMissionConfirmationDialog(mission: Mission)

    fun showUserInfoEmptyDialog()

    /**
     * Only the latest updateUI call is kept and replayed, so a recreated screen shows the most
     * recent mission state.
     */
    @StateStrategyType(AddToEndSingleStrategy::class)
    fun updateUI(mission: Mission)

}
