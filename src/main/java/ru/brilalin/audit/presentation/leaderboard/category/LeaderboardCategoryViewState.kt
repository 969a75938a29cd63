/*
 * Stands between LeaderboardCategoryPresenter and its views: each view method wraps its arguments
 * in a command, records it in mViewCommands and forwards the call to every attached view. The
 * command's strategy decides what stays queued for views that attach later, with loading flags and
 * data keeping only the latest call per method, and messages and navigation running once. Both
 * showMessage overloads share the tag showMessage.
 */
package ru.brilalin.audit.presentation.leaderboard.category

import android.support.annotation.StringRes

import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.xwray.groupie.Group

import ru.brilalin.audit.models.simple.LeaderboardCategory

class `LeaderboardCategoryView$$State` : MvpViewState<LeaderboardCategoryView>(), LeaderboardCategoryView {
    override fun setNWLoadingVisible(isVisible: Boolean) {
        val command = SetNWLoadingVisibleCommand(isVisible)
        // beforeApply runs before the empty check, so a call made with no view attached is still
        // recorded and replayed later.
        mViewCommands.beforeApply(command)
        // With no views the method returns before afterApply, so the strategy never treats the
        // command as delivered; a one-execution command therefore stays queued until a view
        // attaches.
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.setNWLoadingVisible(isVisible)
        }
        // afterApply lets the strategy drop commands that must not be replayed, such as
        // one-execution ones.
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

    override fun showMessage(message: String) {
        val command = ShowMessageCommand(message)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.showMessage(message)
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

    override fun navigateToLeaderboard(leaderboardCategory: LeaderboardCategory) {
        // If no view is attached, the navigation stays queued and runs once the fragment attaches,
        // instead of being lost.
        val command = NavigateToLeaderboardCommand(leaderboardCategory)
        mViewCommands.beforeApply(command)
        if (mViews == null || mViews.isEmpty()) {
            return
        }
        for (view in mViews) {
            view.navigateToLeaderboard(leaderboardCategory)
        }
        mViewCommands.afterApply(command)
    }

    /**
     * One-execution, so a message is shown once and does not replay on reattach.
     */
    inner class ShowMessage1Command(@field:StringRes
                                    val errorResId: Int) : ViewCommand<LeaderboardCategoryView>("showMessage", OneExecutionStateStrategy::class.java) {
        override fun apply(view: LeaderboardCategoryView) {
            view.showMessage(errorResId)
        }
    }

    /**
     * Carries text already resolved by the presenter, such as an error's localized message.
     */
    inner class ShowMessageCommand(val error: String) : ViewCommand<LeaderboardCategoryView>("showMessage", OneExecutionStateStrategy::class.java) {
        override fun apply(view: LeaderboardCategoryView) {
            view.showMessage(error)
        }
    }

    /**
     * Data is add-to-end-single, so a recreated view receives the latest list again from this queue.
     */
    inner class ShowDataCommand(val data: List<Group>) : ViewCommand<LeaderboardCategoryView>("showData", AddToEndSingleStrategy::class.java) {
        override fun apply(view: LeaderboardCategoryView) {
            view.showData(data)
        }
    }

    /**
     * Add-to-end-single, so only the latest visibility is replayed: true then false leaves just
     * the false command queued.
     */
    inner class SetLocalLoadingVisibleCommand(val isVisible: Boolean) : ViewCommand<LeaderboardCategoryView>("setLocalLoadingVisible", AddToEndSingleStrategy::class.java) {
        override fun apply(view: LeaderboardCategoryView) {
            view.setLocalLoadingVisible(isVisible)
        }
    }

    /**
     * Same replay rule as local loading, applied to the network indicator.
     */
    inner class SetNWLoadingVisibleCommand(val isVisible: Boolean) : ViewCommand<LeaderboardCategoryView>("setNWLoadingVisible", AddToEndSingleStrategy::class.java) {
        override fun apply(view: LeaderboardCategoryView) {
            view.setNWLoadingVisible(isVisible)
        }
    }

    /**
     * Holds the category so a navigation queued while no view was attached still knows its target.
     */
    inner class NavigateToLeaderboardCommand(val leaderboardCategory: LeaderboardCategory) : ViewCommand<LeaderboardCategoryView>("navigateToLeaderboard", OneExecutionStateStrategy::class.java) {
        override fun apply(view: LeaderboardCategoryView) {
            view.navigateToLeaderboard(leaderboardCategory)
        }
    }
}
