/*
 * Hands the library a new LeaderboardTabsView$$State whenever LeaderboardTabsPresenter needs the
 * proxy for its viewState calls.
 */
package ru.brilalin.audit.presentation.leaderboard.tabs

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState

class `LeaderboardTabsPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `LeaderboardTabsView$$State`()
    }
}
