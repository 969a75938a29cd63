/*
 * Implements TransactionListView as a Moxy view state that forwards each call to the attached
 * views and records it as a ViewCommand. Every method follows the same order: build the command,
 * pass it to beforeApply, return if no view is attached, call each view, then pass it to
 * afterApply. Each command's strategy decides what stays in the queue and is replayed when a view
 * attaches later, so the loading flags and the one-off data and messages are treated differently.
 */
package ru.brilalin.audit.presentation.wallet.transaction

import android.support.annotation.StringRes

import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.xwray.groupie.Group

class `TransactionListView$$State` : MvpViewState<TransactionListView>(), TransactionListView {

    /**
     * Network-loading visibility goes through the same record, deliver and afterApply sequence as
     * every other method here.
     */
    override fun setNWLoadingVisible(isVisible: Boolean) {
        val command = SetNWLoadingVisibleCommand(isVisible)
        mViewCommands.beforeApply(command)
        // With no view attached the method returns before afterApply, so the command stays only in
        // the queue and is applied when a view attaches.
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.setNWLoadingVisible(isVisible)
        }
        // afterApply runs only after every attached view has received the call, letting the
        // strategy drop or keep the command.
        mViewCommands.afterApply(command)
    }

    override fun setLocalLoadingVisible(isVisible: Boolean) {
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

    /**
     * The data list is handed to the command and the views as is, so the views and any later
     * replay see the same list object.
     */
    override fun showData(data: List<Group>) {
        val command = ShowDataCommand(data)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.showData(data)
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
     * Uses OneExecutionStateStrategy: each message is shown once and not replayed on reattach. Both
     * overloads share the "showMessage" tag.
     */
    inner class ShowMessage1Command(@StringRes val errorResId: Int) : ViewCommand<TransactionListView>("showMessage", OneExecutionStateStrategy::class.java) {

        override fun apply(view: TransactionListView) {
            view.showMessage(errorResId)
        }

    }

    inner class ShowMessageCommand(val error: String) : ViewCommand<TransactionListView>("showMessage", OneExecutionStateStrategy::class.java) {

        override fun apply(view: TransactionListView) {
            view.showMessage(error)
        }

    }

    /**
     * One-execution strategy: the data is delivered once and is not handed again to a view that
     * attaches after delivery.
     */
    inner class ShowDataCommand(val data: List<Group>) : ViewCommand<TransactionListView>("showData", OneExecutionStateStrategy::class.java) {

        override fun apply(view: TransactionListView) {
            view.showData(data)
        }

    }

    /**
     * Add-to-end-single strategy: a newer command with this tag replaces the older one, so a
     * reattached view receives only the latest local-loading visibility.
     */
    inner class SetLocalLoadingVisibleCommand(val isVisible: Boolean) : ViewCommand<TransactionListView>("setLocalLoadingVisible", AddToEndSingleStrategy::class.java) {

        override fun apply(view: TransactionListView) {
            view.setLocalLoadingVisible(isVisible)
        }

    }

    /**
     * Uses its own tag, separate from local loading, so the network and local loading flags are
     * kept and replayed independently.
     */
    inner class SetNWLoadingVisibleCommand(val isVisible: Boolean) : ViewCommand<TransactionListView>("setNWLoadingVisible", AddToEndSingleStrategy::class.java) {

        override fun apply(view: TransactionListView) {
            view.setNWLoadingVisible(isVisible)
        }

    }
}
