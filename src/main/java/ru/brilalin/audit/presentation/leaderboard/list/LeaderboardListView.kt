/*
 * Declares the leaderboard list view as a base list view of Groupie Group rows.
 */
package ru.brilalin.audit.presentation.leaderboard.list

import com.xwray.groupie.Group
import ru.brilalin.audit.presentation.mvp.BaseListView

interface LeaderboardListView : BaseListView<Group>
