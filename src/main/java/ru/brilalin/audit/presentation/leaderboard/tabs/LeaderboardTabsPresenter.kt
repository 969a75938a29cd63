/*
 * Adds nothing to BasePresenter. @InjectViewState routes its view calls through
 * LeaderboardTabsView$$State.
 */
package ru.brilalin.audit.presentation.leaderboard.tabs

import com.arellomobile.mvp.InjectViewState

import ru.brilalin.audit.presentation.mvp.BasePresenter

@InjectViewState
class LeaderboardTabsPresenter : BasePresenter<LeaderboardTabsView>()
