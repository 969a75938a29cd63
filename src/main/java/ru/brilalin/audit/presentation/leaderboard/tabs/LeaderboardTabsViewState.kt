/*
 * Proxy that presenters call instead of real views. Each showMessage overload wraps its argument
 * in its own command and records it in mViewCommands. It then calls the same overload on every
 * attached view. Both commands use OneExecutionStateStrategy, so a delivered message is not shown
 * again on reattach.
 */
package ru.brilalin.audit.presentation.leaderboard.tabs

import android.support.annotation.StringRes

import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy

class `LeaderboardTabsView$$State`
    : MvpViewState<LeaderboardTabsView>(), LeaderboardTabsView {

    override fun showMessage(error: String) {
        this.ShowMessageCommand(error).apply {
            // Records the command first, so a view attached later still receives it once under
            // OneExecutionStateStrategy.
            mViewCommands.beforeApply(this)

            // afterApply runs only when at least one view received the call. With no views, the
            // recorded command waits to be replayed through apply on the next attach.
            if (mViews != null && !mViews.isEmpty()) {
                for (view in mViews) {
                    view!!.showMessage(error)
                }

                mViewCommands.afterApply(this)
            }
        }
    }

    // Same pattern for the string resource overload, which delivers an Int id instead of text.
    override fun showMessage(@StringRes errorResId: Int) {
        this.ShowMessage1Command(errorResId).apply {
            mViewCommands.beforeApply(this)

            if (mViews != null && !mViews.isEmpty()) {
                for (view in mViews) {
                    view!!.showMessage(errorResId)
                }

                mViewCommands.afterApply(this)
            }
        }
    }

    // Keeps the String so that a view attached later receives the exact same message.
    inner class ShowMessageCommand(val error: String)
        : ViewCommand<LeaderboardTabsView>("showMessage", OneExecutionStateStrategy::class.java) {

        override fun apply(view: LeaderboardTabsView) {
            view.showMessage(error)
        }
    }


    // A separate class lets the replayed command call the Int overload rather than the String one.
    inner class ShowMessage1Command(@StringRes val errorResId: Int)
        : ViewCommand<LeaderboardTabsView>("showMessage", OneExecutionStateStrategy::class.java) {

        override fun apply(view: LeaderboardTabsView) {
            view.showMessage(errorResId)
        }
    }
}
