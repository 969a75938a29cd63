/*
 * Records every call on the leaderboard list view as a command so that Moxy can replay it to views
 * that attach later. Each method builds a command, passes it to mViewCommands.beforeApply,
 * forwards the call to every attached view, and then calls afterApply. Loading flags and data use
 * AddToEndSingleStrategy, so only the latest value of each is kept. Both showMessage overloads use
 * OneExecutionStateStrategy.
 */
package ru.brilalin.audit.presentation.leaderboard.list

import android.support.annotation.StringRes
import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.xwray.groupie.Group

class `LeaderboardListView$$State` : MvpViewState<LeaderboardListView>(), LeaderboardListView {

    override fun setNWLoadingVisible(isVisible: Boolean) {
        val command = SetNWLoadingVisibleCommand(isVisible)

        mViewCommands.beforeApply(command)

        // Returning here skips afterApply, so the command stays queued for the next view that
        // attaches; every method below repeats this early return.
        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (view in mViews) {
            view.setNWLoadingVisible(isVisible)
        }

        // afterApply lets the command's strategy decide whether to keep or drop it now that the
        // attached views have run it.
        mViewCommands.afterApply(command)
    }

    /**
     * The presenter calls this with true before loading and false afterwards, so a reattaching
     * view gets only the final state.
     */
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


    /**
     * A new command with the setNWLoadingVisible tag replaces the stored one, so only the last
     * visibility is restored.
     */
    inner class SetNWLoadingVisibleCommand(val isVisible: Boolean) :
        ViewCommand<LeaderboardListView>("setNWLoadingVisible", AddToEndSingleStrategy::class.java) {

        override fun apply(view: LeaderboardListView) {
            view.setNWLoadingVisible(isVisible)
        }
    }


    inner class SetLocalLoadingVisibleCommand(val isVisible: Boolean) :
        ViewCommand<LeaderboardListView>(
            "setLocalLoadingVisible",
            AddToEndSingleStrategy::class.java
        ) {
        override fun apply(view: LeaderboardListView) {
            view.setLocalLoadingVisible(isVisible)
        }
    }


    /**
     * Only the latest list is kept, so a view that reattaches receives the current list again.
     */
    inner class ShowDataCommand(val data: List<Group>) :
        ViewCommand<LeaderboardListView>("showData", AddToEndSingleStrategy::class.java) {

        override fun apply(view: LeaderboardListView) {
            view.showData(data)
        }
    }

    override fun showMessage(error: String) {
        val command = ShowMessageCommand(error)

        mViewCommands.beforeApply(command)

        // With no view attached, afterApply is skipped, so this one-execution message stays queued
        // until a view attaches and shows it.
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
     * One-execution, so each message is shown once and not replayed to a newly attached view.
     */
    inner class ShowMessageCommand(val error: String) :
        ViewCommand<LeaderboardListView>("showMessage", OneExecutionStateStrategy::class.java) {
        override fun apply(view: LeaderboardListView) {
            view.showMessage(error)
        }
    }

    /**
     * Shares the showMessage tag with the String variant but carries a string resource id instead
     * of text.
     */
    inner class ShowMessage1Command(@StringRes val errorResId: Int) :
        ViewCommand<LeaderboardListView>("showMessage", OneExecutionStateStrategy::class.java) {
        override fun apply(view: LeaderboardListView) {
            view.showMessage(errorResId)
        }
    }
}
