/*
 * Shows the leaderboard list for one period and one leaderboard type, both passed in as string
 * fragment arguments. newInstance writes them into the arguments bundle. When the MVP framework
 * needs the presenter, providePresenter reads them back and builds a LeaderboardListPresenter from
 * them.
 */
package ru.brilalin.audit.presentation.leaderboard.list

import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter
import com.xwray.groupie.Group
import java.util.Locale
import ru.brilalin.audit.extensions.EMPTY
import ru.brilalin.audit.extensions.args
import ru.brilalin.audit.extensions.withArgs
import ru.brilalin.audit.models.LeaderboardType
import ru.brilalin.audit.presentation.mvp.BaseListFragment

class LeaderboardListFragment : BaseListFragment<Group>(), LeaderboardListView {
    override fun fragmentTitle() = String.EMPTY

    @InjectPresenter lateinit var presenter: LeaderboardListPresenter

    private val period: String by args(ARG_PERIOD)
    private val type: String by args(ARG_TYPE)

    /**
     * The type string is upper-cased with Locale.ROOT, so "money" maps to MONEY whatever the
     * device locale is. valueOf throws if no constant matches.
     */
    @ProvidePresenter
    fun providePresenter() = LeaderboardListPresenter(period, LeaderboardType.valueOf(type.toUpperCase(Locale.ROOT)))

    companion object {
        const val ARG_PERIOD = "ARG_PERIOD"
        const val ARG_TYPE = "ARG_TYPE"

        fun newInstance(period: String, type: String) = LeaderboardListFragment().withArgs {
            putString(ARG_PERIOD, period)
            putString(ARG_TYPE, type)
        }
    }
}
