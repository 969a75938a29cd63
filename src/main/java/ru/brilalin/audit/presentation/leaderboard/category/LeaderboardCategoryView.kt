/*
 * Contract between LeaderboardCategoryPresenter and LeaderboardCategoryFragment, adding navigation
 * to the list methods of BaseListView.
 */
package ru.brilalin.audit.presentation.leaderboard.category

import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType
import com.xwray.groupie.Group

import ru.brilalin.audit.models.simple.LeaderboardCategory
import ru.brilalin.audit.presentation.mvp.BaseListView

interface LeaderboardCategoryView : BaseListView<Group> {
    /**
     * One-execution, so navigation is not repeated when a view reattaches.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun navigateToLeaderboard(leaderboardCategory: LeaderboardCategory)
}
