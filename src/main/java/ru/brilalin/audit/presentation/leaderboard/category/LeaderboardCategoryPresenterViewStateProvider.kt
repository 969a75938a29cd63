/*
 * Gives Moxy the view state for LeaderboardCategoryPresenter, creating a new
 * LeaderboardCategoryView$$State on each call.
 */
package ru.brilalin.audit.presentation.leaderboard.category

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState

class `LeaderboardCategoryPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `LeaderboardCategoryView$$State`()
    }
}
