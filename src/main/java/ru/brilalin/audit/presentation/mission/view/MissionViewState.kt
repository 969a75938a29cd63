/*
 * Buffers presenter calls for the mission screen and forwards them to every attached MissionView,
 * so no call is lost while the screen is detached or being recreated. Each override builds an
 * inner command holding its arguments and registers it in the shared mViewCommands queue with
 * beforeApply. It then calls the same method on each view in mViews, and finally calls afterApply.
 * The strategy passed to each command decides its lifetime in the queue. updateUI and the two
 * loading flags keep only their latest value for replay, while navigation, dialogs, messages, data
 * and result callbacks are delivered once.
 */
package ru.brilalin.audit.presentation.mission.view

import android.support.annotation.StringRes
import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import ru.brilalin.audit.models.mission.Mission

/**
 * One instance serves all views attached to a presenter, so the queue it shares through
 * mViewCommands is the single record of what those views still need to receive.
 */
class `MissionView$$State` : MvpViewState<MissionView>(), MissionView {
    override fun showUserInfoEmptyDialog() {
        val command = ShowUserInfoEmptyDialogCommand()
        // Recording before the view check matters: if no view is attached, this queued command is
        // what later reaches the next view that attaches.
        mViewCommands.beforeApply(command)
        mViews?.apply {
            // This return leaves showUserInfoEmptyDialog itself, skipping afterApply, so the
            // command stays queued instead of being released.
            if (isEmpty()) return
            forEach {
                it.showUserInfoEmptyDialog()
            }
            // afterApply runs after every view was called; for one-execution commands it removes
            // the command, so a view attached later does not see the dialog again.
            mViewCommands.afterApply(command)
        }
    }

    override fun showCancelMissionConfirmationDialog(mission: Mission) {
        // Delivered once: the dialog opens on each view attached now, or on the first one attached
        // later, but is not reopened when a screen is recreated after that.
        val command = ShowCancelMissionConfirmationDialogCommand(mission)
        mViewCommands.beforeApply(command)
        mViews?.apply {
            if (isEmpty()) return
            forEach {
                it.showCancelMissionConfirmationDialog(mission)
            }
            mViewCommands.afterApply(command)
        }
    }

    override fun showSsPartiallyCompletedConfirmDialog(mission: Mission) {
        val command = ShowSsPartiallyCompletedConfirmDialogCommand(mission)
        mViewCommands.beforeApply(command)
        mViews?.apply {
            if (isEmpty()) return
            forEach {
                it.showSsPartiallyCompletedConfirmDialog(mission)
            }
            mViewCommands.afterApply(command)
        }
    }

    /**
     * The report id is not inspected here; it is only stored in the command and forwarded.
     */
    override fun onMissionCompleted(reportId: String) {
        val command = OnMissionCompletedCommand(reportId)
        mViewCommands.beforeApply(command)
        mViews?.apply {
            if (isEmpty()) return
            forEach {
                it.onMissionCompleted(reportId)
            }
            mViewCommands.afterApply(command)
        }
    }

    override fun onMissionCanceled(reportId: String) {
        val command = OnMissionCanceledCommand(reportId)
        mViewCommands.beforeApply(command)
        mViews?.apply {
            if (isEmpty()) return
            forEach {
                it.onMissionCanceled(reportId)
            }
            mViewCommands.afterApply(command)
        }
    }

    /**
     * Navigation is one-execution, so reattaching a view after the user data screen was opened
     * does not open it a second time.
     */
    override fun openUserDataScreen() {
        val command = OpenUserDataScreenCommand()
        mViewCommands.beforeApply(command)
        mViews?.apply {
            if (isEmpty()) return
            forEach {
                it.openUserDataScreen()
            }
            mViewCommands.afterApply(command)
        }
    }

    override fun navigateToMissionBlock(identifier: String, blockId: String, status: Int) {
        // All three arguments are captured in the command, so a call made while no view is
        // attached is replayed later with the same identifier, blockId and status.
        val command = NavigateToMissionBlockCommand(identifier, blockId, status)
        mViewCommands.beforeApply(command)
        mViews?.apply {
            if (isEmpty()) return
            forEach {
                it.navigateToMissionBlock(identifier, blockId, status)
            }
            mViewCommands.afterApply(command)
        }
    }

    override fun updateUI(mission: Mission) {
        // Example: updateUI(a) then updateUI(b) with no view attached leaves only the command for
        // b queued, because AddToEndSingleStrategy drops the earlier command tagged updateUI; a
        // view attaching then receives b alone.
        val command = UpdateUICommand(mission)
        mViewCommands.beforeApply(command)
        mViews?.apply {
            if (isEmpty()) return
            forEach {
                it.updateUI(mission)
            }
            mViewCommands.afterApply(command)
        }
    }

    override fun showMissionSendingStatusText() {
        val command = ShowMissionSendingStatusTextCommand()
        mViewCommands.beforeApply(command)
        mViews?.apply {
            if (isEmpty()) return
            forEach {
                it.showMissionSendingStatusText()
            }
            mViewCommands.afterApply(command)
        }
    }

    override fun setNWLoadingVisible(isVisible: Boolean) {
        // The loading flags keep only their latest value: true followed by false leaves just false
        // in the queue, so a recreated screen does not get a stale loading state.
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
        // Local and network loading use different tags, so the latest value of each is kept
        // independently.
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
        // Data is one-execution here, so a view attaching after delivery gets no list from this
        // queue.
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
        // The Int overload maps to ShowMessage1Command because ShowMessageCommand already holds
        // the String form.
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

    override fun showMissionsMap(missions: List<Mission>) {
        val command = ShowMissionsMapCommand(missions)
        mViewCommands.beforeApply(command)
        mViews?.apply {
            if (isEmpty()) return
            forEach {
                it.showMissionsMap(missions)
            }
            mViewCommands.afterApply(command)
        }
    }

    inner class ShowMissionsMapCommand(val missions: List<Mission>) : ViewCommand<MissionView>("showMissionsMap", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MissionView) {
            view.showMissionsMap(missions)
        }
    }

    /**
     * Shares the tag showMessage with ShowMessageCommand; both are one-execution, so the shared
     * tag makes neither replace the other.
     */
    inner class ShowMessage1Command(@StringRes val errorResId: Int) : ViewCommand<MissionView>("showMessage", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MissionView) {
            view.showMessage(errorResId)
        }
    }

    inner class ShowMessageCommand(val error: String) : ViewCommand<MissionView>("showMessage", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MissionView) {
            view.showMessage(error)
        }
    }

    inner class ShowDataCommand(val data: List<Any>) : ViewCommand<MissionView>("showData", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MissionView) {
            view.showData(data)
        }
    }

    /**
     * Queued with AddToEndSingleStrategy under its own tag, so it replaces only an earlier
     * SetLocalLoadingVisibleCommand.
     */
    inner class SetLocalLoadingVisibleCommand(val isVisible: Boolean) : ViewCommand<MissionView>("setLocalLoadingVisible", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MissionView) {
            view.setLocalLoadingVisible(isVisible)
        }
    }

    inner class SetNWLoadingVisibleCommand(val isVisible: Boolean) : ViewCommand<MissionView>("setNWLoadingVisible", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MissionView) {
            view.setNWLoadingVisible(isVisible)
        }
    }

    inner class ShowMissionSendingStatusTextCommand : ViewCommand<MissionView>("showMissionSendingStatusText", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MissionView) {
            view.showMissionSendingStatusText()
        }
    }

    /**
     * The only command in this class that replays a Mission to a reattached view; only the last
     * one given is kept.
     */
    inner class UpdateUICommand(val mission: Mission) : ViewCommand<MissionView>("updateUI", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MissionView) {
            view.updateUI(mission)
        }
    }

    inner class NavigateToMissionBlockCommand(val identifier: String, val blockId: String, val status: Int) : ViewCommand<MissionView>("navigateToMissionBlock", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MissionView) {
            view.navigateToMissionBlock(identifier, blockId, status)
        }
    }

    inner class OpenUserDataScreenCommand : ViewCommand<MissionView>("openUserDataScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MissionView) {
            view.openUserDataScreen()
        }
    }

    inner class OnMissionCanceledCommand(val reportId: String) : ViewCommand<MissionView>("onMissionCanceled", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MissionView) {
            view.onMissionCanceled(reportId)
        }
    }

    /**
     * Result callbacks carry only the report id and are removed after their one delivery.
     */
    inner class OnMissionCompletedCommand(val reportId: String) : ViewCommand<MissionView>("onMissionCompleted", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MissionView) {
            view.onMissionCompleted(reportId)
        }
    }

    inner class ShowSsPartiallyCompletedConfirmDialogCommand(val mission: Mission) : ViewCommand<MissionView>("showSsPartiallyCompletedConfirmDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MissionView) {
            view.showSsPartiallyCompletedConfirmDialog(mission)
        }
    }

    inner class ShowCancelMissionConfirmationDialogCommand(val mission: Mission) : ViewCommand<MissionView>("showCancelMissionConfirmationDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MissionView) {
            view.showCancelMissionConfirmationDialog(mission)
        }
    }

    /**
     * Takes no arguments, yet each call still creates a new command, so two calls made while
     * detached are both delivered to the next view.
     */
    inner class ShowUserInfoEmptyDialogCommand : ViewCommand<MissionView>("showUserInfoEmptyDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MissionView) {
            view.showUserInfoEmptyDialog()
        }
    }

}
