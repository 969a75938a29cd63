/*
 * Buffers calls from a presenter and forwards them to every attached MissionListView, so a screen
 * that attaches later or is recreated still gets what it needs. Each override wraps its arguments
 * in an inner command and registers it in the shared mViewCommands queue with beforeApply. It then
 * calls the same method on each view in mViews, and finally calls afterApply. The strategy on each
 * command sets how long it stays queued: the two loading flags keep their latest value for replay,
 * while the rest are delivered once.
 */
package ru.brilalin.audit.presentation.mission.view

import android.support.annotation.StringRes
import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import ru.brilalin.audit.models.mission.Mission

class `MissionListView$$State`: MvpViewState<MissionListView>(), MissionListView {
    override fun showMissionsMap(missions: List<Mission>) {
        val command = ShowMissionsMapCommand(missions)
        // Recording first means the command is kept even when no view is attached yet.
        mViewCommands.beforeApply(command)
        mViews?.apply {
            // This return exits showMissionsMap, not only the lambda, so afterApply is skipped and
            // the command waits for the next view that attaches.
            if (isEmpty()) return
            forEach {
                it.showMissionsMap(missions)
            }
            // For a one-execution command, afterApply removes it from the queue, so a view
            // attached later does not get the map again.
            mViewCommands.afterApply(command)
        }
    }

    override fun setNWLoadingVisible(isVisible: Boolean) {
        // Example: true then false with no view attached leaves only false queued, since
        // AddToEndSingleStrategy drops the earlier command tagged setNWLoadingVisible.
        val command = SetNWLoadingVisibleCommand(isVisible)
        mViewCommands.beforeApply(command)
        mViews?.apply {
            if (isEmpty()) return
            forEach {
                it.setNWLoadingVisible(isVisible)
            }
            mViewCommands.afterApply(command)
        }
    }

    override fun setLocalLoadingVisible(isVisible: Boolean) {
        val command = SetLocalLoadingVisibleCommand(isVisible)
        mViewCommands.beforeApply(command)
        mViews?.apply {
            if (isEmpty()) return
            forEach {
                it.setLocalLoadingVisible(isVisible)
            }
            mViewCommands.afterApply(command)
        }
    }

    override fun showData(data: List<Any>) {
        val command = ShowDataCommand(data)
        mViewCommands.beforeApply(command)
        mViews?.apply {
            if (isEmpty()) return
            forEach {
                it.showData(data)
            }
            mViewCommands.afterApply(command)
        }
    }

    override fun showMessage(error: String) {
        val command = ShowMessageCommand(error)
        mViewCommands.beforeApply(command)
        mViews?.apply {
            if (isEmpty()) return
            forEach {
                it.showMessage(error)
            }
            mViewCommands.afterApply(command)
        }
    }

    override fun showMessage(@StringRes errorResId: Int) {
        // The Int overload needs its own class, ShowMessage1Command, because ShowMessageCommand
        // already holds the String form.
        val command = ShowMessage1Command(errorResId)
        mViewCommands.beforeApply(command)
        mViews?.apply {
            if (isEmpty()) return
            forEach {
                it.showMessage(errorResId)
            }
            mViewCommands.afterApply(command)
        }
    }

    inner class SetNWLoadingVisibleCommand(val isVisible: Boolean) : ViewCommand<MissionListView>("setNWLoadingVisible", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MissionListView) {
            view.setNWLoadingVisible(isVisible)
        }
    }

    inner class SetLocalLoadingVisibleCommand(val isVisible: Boolean) : ViewCommand<MissionListView>("setLocalLoadingVisible", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MissionListView) {
            view.setLocalLoadingVisible(isVisible)
        }
    }

    inner class ShowMessageCommand(val error: String) : ViewCommand<MissionListView>("showMessage", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MissionListView) {
            view.showMessage(error)
        }
    }

    inner class ShowDataCommand(val data: List<Any>) : ViewCommand<MissionListView>("showData", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MissionListView) {
            view.showData(data)
        }
    }

    inner class ShowMissionsMapCommand(val missions: List<Mission>) : ViewCommand<MissionListView>("showMissionsMap", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MissionListView) {
            view.showMissionsMap(missions)
        }
    }

    /**
     * Shares the tag showMessage with ShowMessageCommand; both are one-execution, so neither
     * replaces the other.
     */
    inner class ShowMessage1Command(@StringRes val errorResId: Int) : ViewCommand<MissionListView>("showMessage", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MissionListView) {
            view.showMessage(errorResId)
        }
    }

}
