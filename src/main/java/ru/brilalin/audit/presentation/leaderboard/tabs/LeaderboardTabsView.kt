/*
 * Leaderboard tabs view contract, declaring nothing beyond BaseView.
 */
package ru.brilalin.audit.presentation.leaderboard.tabs

import ru.brilalin.audit.presentation.mvp.BaseView

interface LeaderboardTabsView : BaseView
