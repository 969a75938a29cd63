/*
 * Records every WalletView call as a command in the Moxy view state and forwards it to all
 * attached views, so views attached later can be brought up to date. Each override follows the
 * same order: build the command, hand it to mViewCommands.beforeApply, return early if no view is
 * attached, call the same method on each view, then call afterApply. Loading visibility and wallet
 * data use AddToEndSingleStrategy, so only the latest of each is kept for replay. The withdraw
 * screen and messages use OneExecutionStateStrategy, so each is delivered once.
 */
package ru.brilalin.audit.presentation.wallet

import android.support.annotation.StringRes
import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import ru.brilalin.audit.models.User
import ru.brilalin.audit.models.Wallet

class `WalletView$$State` : MvpViewState<WalletView>(), WalletView {

    /**
     * AddToEndSingleStrategy keeps only the newest command of this kind, so after calls with true
     * and then false, a newly attached view receives only false.
     */
    inner class SetLoadingVisibleCommand(
            val isVisible: Boolean
    )
        : ViewCommand<WalletView>("setLoadingVisible", AddToEndSingleStrategy::class.java) {
        override fun apply(view: WalletView) {
            view.setLoadingVisible(isVisible)
        }
    }

    override fun setLoadingVisible(isVisible: Boolean) {
        val command = SetLoadingVisibleCommand(isVisible)
        // beforeApply runs before any view is touched, so the command is stored by its strategy
        // even when nothing is attached yet.
        mViewCommands.beforeApply(command)

        // Returning here skips afterApply, so the stored command stays queued and is applied to
        // the next view that attaches.
        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            view.setLoadingVisible(isVisible)
        }

        // afterApply lets the strategy finish with a delivered command; for the one-execution
        // commands below, this is where they leave the queue.
        mViewCommands.afterApply(command)
    }

    inner class ShowDataCommand(
            val wallet: Wallet,
            val user: User
    )
        : ViewCommand<WalletView>("showData", AddToEndSingleStrategy::class.java) {
        override fun apply(view: WalletView) {
            view.showData(wallet, user)
        }
    }

    /**
     * The Wallet and User pair is stored together in one command, so a replay always shows a
     * matching pair rather than mixing values from separate calls.
     */
    override fun showData(wallet: Wallet, user: User) {
        val command = ShowDataCommand(wallet, user)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            view.showData(wallet, user)
        }

        mViewCommands.afterApply(command)
    }

    /**
     * Carries no arguments, so any two withdraw commands are identical; a call made while no view
     * is attached is still delivered once on attach.
     */
    inner class ShowWithdrawCommand
        : ViewCommand<WalletView>("showWithdraw", OneExecutionStateStrategy::class.java) {
        override fun apply(view: WalletView) {
            view.showWithdraw()
        }
    }

    override fun showWithdraw() {
        val command = ShowWithdrawCommand()
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            view.showWithdraw()
        }

        mViewCommands.afterApply(command)
    }

    /**
     * OneExecutionStateStrategy shows each message once and does not replay it. Both showMessage
     * overloads share the "showMessage" tag.
     */
    inner class ShowMessageCommand(
            val error: String
    )
        : ViewCommand<WalletView>("showMessage", OneExecutionStateStrategy::class.java) {
        override fun apply(view: WalletView) {
            view.showMessage(error)
        }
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

    /**
     * Wraps the resource-id overload; it reuses the "showMessage" tag, so both overloads are
     * recorded under one name.
     */
    inner class ShowMessage1Command(
            @StringRes val errorResId: Int
    )
        : ViewCommand<WalletView>("showMessage", OneExecutionStateStrategy::class.java) {
        override fun apply(view: WalletView) {
            view.showMessage(errorResId)
        }
    }

    override fun showMessage(@StringRes messageResId: Int) {
        val command = ShowMessage1Command(messageResId)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            view.showMessage(messageResId)
        }

        mViewCommands.afterApply(command)
    }
}
