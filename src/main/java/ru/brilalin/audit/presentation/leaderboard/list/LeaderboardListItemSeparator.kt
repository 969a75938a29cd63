/*
 * A row that only inflates the separator layout; bind sets nothing, so every separator looks the
 * same.
 */
package ru.brilalin.audit.presentation.leaderboard.list

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import ru.brilalin.audit.R

class LeaderboardListItemSeparator : Item<ViewHolder>() {
    override fun getLayout() = R.layout.list_item_leaderboard_separator

    override fun bind(viewHolder: ViewHolder, position: Int) {
    }
}
