package ru.brilalin.audit.presentation.leaderboard.list

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState

// Moxy looks this class up by the presenter's name with the "$$ViewStateProvider" suffix
class `LeaderboardListPresenter$$ViewStateProvider` : ViewStateProvider() {
    /**
     * Each call returns a new command buffer for one presenter.
     */
    override fun getViewState(): MvpViewState<out MvpView> = `LeaderboardListView$$State`()
}
