/*
 * Draws one leaderboard row: the avatar, a title whose wording and figure depend on the
 * leaderboard type, the user's rank, and a marker for the current user. The caller supplies the
 * image display options and the decimal format, so they are not built again on each bind.
 */
package ru.brilalin.audit.presentation.leaderboard.list

import android.annotation.SuppressLint
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.seppius.i18n.plurals.PluralResources
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import java.text.DecimalFormat
import kotlinx.android.synthetic.main.list_item_leaderboard.view.*
import ru.brilalin.audit.R
import ru.brilalin.audit.datamanager.DataManager
import ru.brilalin.audit.extensions.makeVisibleOrGone
import ru.brilalin.audit.helpers.URLHelper
import ru.brilalin.audit.models.LeaderboardItem
import ru.brilalin.audit.models.LeaderboardType
import ru.gk.commoncomponents.helpers.StringHelper

class LeaderboardListItem(
        private val type: LeaderboardType,
        private val leaderboard: LeaderboardItem,
        private val displayOptions: DisplayImageOptions,
        private val decimalFormat: DecimalFormat
) : Item<ViewHolder>() {
    override fun getLayout() = R.layout.list_item_leaderboard

    @SuppressLint("SetTextI18n")
    override fun bind(viewHolder: ViewHolder, position: Int) = viewHolder.itemView.run {
        val user = leaderboard.user
        val stats = leaderboard.stats

        ImageLoader.getInstance().displayImage(
                URLHelper.getUserAvatarUrl(user.avatar?.path),
                avatar_image_view,
                displayOptions)

        val plu = PluralResources(context.resources)

        // An empty or whitespace-only username falls back to the agent-name format, which shows
        // agentId instead.
        val userTitle = if (!StringHelper.isEmptyOrWhitespaced(user.username))
            context.getString(R.string.leaderboard_list_item_username_format,
                    user.username)
        else
            context.getString(R.string.leaderboard_list_item_agent_name_format,
                    user.agentId)

        // The when is used as an expression, so every LeaderboardType case must be handled. MAIN
        // yields an empty title.
        title_text.text = when (type) {
            LeaderboardType.MONEY ->
                        context.getString(R.string.leaderboard_list_item_text_format_by_money,
                                userTitle, decimalFormat.format(stats.moneyEarned))

            // Any fraction is dropped before display, so a rating of 12.7 is shown as 12. Bonus
            // points are treated the same way below.
            LeaderboardType.RATING ->
                        context.getString(R.string.leaderboard_list_item_text_format_by_rating,
                                userTitle, stats.ratingEarned.toInt().toString())

            LeaderboardType.BONUS ->
                        context.getString(R.string.leaderboard_list_item_text_format_by_balls,
                                userTitle, stats.bonusEarned.toInt().toString())

            // reportsApproved is passed twice. The first value picks the plural form (for example
            // 1 and 5 can take different forms) and the second fills the number in the text.
            LeaderboardType.REPORTS ->
                        plu.getQuantityString(R.plurals.leaderboard_list_item_text_format_by_mission_count,
                                stats.reportsApproved, userTitle, stats.reportsApproved)

            LeaderboardType.MAIN -> ""
        }

        position_text.text = stats.position.toString()

        // The marker is shown only when the row's user id equals DataManager.userIdentifier. It is
        // set on every bind, so a reused row does not keep an earlier user's state.
        current_user_indicator.makeVisibleOrGone(user.id == DataManager.userIdentifier)
    }
}
