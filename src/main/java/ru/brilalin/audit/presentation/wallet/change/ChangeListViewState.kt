/*
 * Implements ChangeListView for the presenter. Each view method wraps its arguments in a command,
 * records it in mViewCommands, forwards the call to every attached view, and then lets the
 * command's strategy finish with it. When no view is attached, the method returns right after
 * recording, so the command waits in the queue until a view attaches. AddToEndSingleStrategy keeps
 * only the newest command of its class for replay. OneExecutionStateStrategy drops a command once
 * it has been applied.
 */
package ru.brilalin.audit.presentation.wallet.change

import android.support.annotation.StringRes
import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.xwray.groupie.Group

class `ChangeListView$$State` : MvpViewState<ChangeListView>(), ChangeListView {
    override fun refreshUser() {
        val command = RefreshUserCommand()
        // beforeApply runs ahead of the attached-view check, so the command is queued even when no
        // view is present.
        mViewCommands.beforeApply(command)

        // With no view attached the method returns without calling afterApply, so this one-shot
        // command stays pending until a view attaches and receives it.
        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            view.refreshUser()
        }

        // afterApply drops the one-shot command once it has been delivered, so a reattaching view
        // does not refresh the user again.
        mViewCommands.afterApply(command)
    }

    override fun setNWLoadingVisible(isVisible: Boolean) {
        val command = SetNWLoadingVisibleCommand(isVisible)
        // Recording this replaces any earlier visibility command of the same class, so a
        // reattached view only gets the latest true or false.
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            view.setNWLoadingVisible(isVisible)
        }

        mViewCommands.afterApply(command)
    }

    override fun setLocalLoadingVisible(isVisible: Boolean) {
        // The local and NW indicators use different command classes, so queuing one does not
        // remove the other.
        val command = SetLocalLoadingVisibleCommand(isVisible)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            view.setLocalLoadingVisible(isVisible)
        }

        mViewCommands.afterApply(command)
    }

    override fun showData(list: List<Group>) {
        val command = ShowDataCommand(list)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            view.showData(list)
        }

        mViewCommands.afterApply(command)
    }

    override fun showMessage(error: String) {
        val command = ShowMessageCommand(error)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            view.showMessage(error)
        }

        mViewCommands.afterApply(command)
    }

    override fun showMessage(@StringRes errorResId: Int) {
        // The Int overload has its own command class, so it and the String overload are queued
        // separately.
        val command = ShowMessage1Command(errorResId)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            view.showMessage(errorResId)
        }

        mViewCommands.afterApply(command)
    }

    /**
     * Applied from the queue when a view attaches after refreshUser was called while no view was
     * present.
     */
    inner class RefreshUserCommand : ViewCommand<ChangeListView>("refreshUser", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChangeListView) {
            view.refreshUser()
        }
    }

    inner class SetNWLoadingVisibleCommand(val isVisible: Boolean) : ViewCommand<ChangeListView>("setNWLoadingVisible", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ChangeListView) {
            view.setNWLoadingVisible(isVisible)
        }
    }

    inner class SetLocalLoadingVisibleCommand(val isVisible: Boolean) : ViewCommand<ChangeListView>("setLocalLoadingVisible", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ChangeListView) {
            view.setLocalLoadingVisible(isVisible)
        }
    }

    /**
     * A newer call replaces the queued one, so the latest list is re-sent on re-attach.
     */
    inner class ShowDataCommand(val data: List<Group>) : ViewCommand<ChangeListView>("showData", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ChangeListView) {
            view.showData(data)
        }
    }

    /**
     * Each message is shown once and not replayed on reattach.
     */
    inner class ShowMessageCommand(val error: String) : ViewCommand<ChangeListView>("showMessage", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChangeListView) {
            view.showMessage(error)
        }
    }

    /**
     * It shares the "showMessage" tag with the String overload, and is shown once as well.
     */
    inner class ShowMessage1Command(@StringRes val errorResId: Int) : ViewCommand<ChangeListView>("showMessage", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChangeListView) {
            view.showMessage(errorResId)
        }
    }
}
