/*
 * Screen listing leaderboard categories, backed by a LeaderboardCategoryPresenter that Moxy
 * injects into presenter. The presenter fills the list through its view state and the inherited
 * list view methods, while this class supplies the title and opens a LeadearboardsTabsFragment for
 * a chosen category.
 */
package ru.brilalin.audit.presentation.leaderboard.category

import com.arellomobile.mvp.presenter.InjectPresenter
import com.xwray.groupie.Group

import ru.brilalin.audit.R
import ru.brilalin.audit.components.AuditApplication
import ru.brilalin.audit.models.simple.LeaderboardCategory
import ru.brilalin.audit.presentation.leaderboard.tabs.LeadearboardsTabsFragment
import ru.brilalin.audit.presentation.mvp.BaseListFragment

class LeaderboardCategoryFragment : BaseListFragment<Group>(), LeaderboardCategoryView {
    @InjectPresenter
    lateinit var presenter: LeaderboardCategoryPresenter

    override fun fragmentTitle(): String {
        return AuditApplication.instance.getString(R.string.side_menu_item_leaderboard)
    }

    override fun navigateToLeaderboard(leaderboardCategory: LeaderboardCategory) {
        activityDelegate.displayContentFragment(LeadearboardsTabsFragment.newInstance(leaderboardCategory))
    }

    /**
     * Base refresh handling runs first, then the presenter is asked to reload.
     */
    override fun onSwipeToRefresh() {
        super.onSwipeToRefresh()
        presenter.onSwipeToRefresh()
    }
}
