/*
 * Loads leaderboard categories once, when the presenter is constructed, and wraps each in a
 * LeaderboardCategoryItem whose click calls onItemPressed. Results and errors reach the fragment
 * only through viewState, so they are queued if no view is attached yet. The loading indicator is
 * switched off on both outcomes, and the subscription is cancelled in onDestroy.
 */
package ru.brilalin.audit.presentation.leaderboard.category

import com.arellomobile.mvp.InjectViewState
import com.xwray.groupie.Group
import rx.Subscription

import ru.brilalin.audit.datamanager.DataManager
import ru.brilalin.audit.extensions.schedulersIoToMain
import ru.brilalin.audit.models.simple.LeaderboardCategory
import ru.brilalin.audit.presentation.mvp.BaseListPresenter

@InjectViewState
class LeaderboardCategoryPresenter : BaseListPresenter<Group, LeaderboardCategoryView>() {
    private var loadSubscription: Subscription? = null
    init {
        viewState.setLocalLoadingVisible(true)

        // Kept so onDestroy can cancel the load; otherwise a late result would still be pushed to
        // the view state.
        loadSubscription = DataManager.getLeaderboardCategory()
                .map { leaderboardCategories ->
                    val leaderboardItems = ArrayList<LeaderboardCategoryItem>(leaderboardCategories.size)
                    leaderboardCategories.forEach {
                        leaderboardItems.add(LeaderboardCategoryItem(it, this::onItemPressed))
                    }

                    leaderboardItems
                }
                .schedulersIoToMain()
                .subscribe(
                        { categories ->
                            viewState.setLocalLoadingVisible(false)
                            viewState.showData(categories)
                        },
                        { error ->
                            viewState.setLocalLoadingVisible(false)
                            // Falls back to toString when the error has no localized message.
                            viewState.showMessage(error.localizedMessage ?: error.toString())
                        }
                )

    }

    private fun onItemPressed(leaderboardCategory: LeaderboardCategory) = viewState.navigateToLeaderboard(leaderboardCategory)

    override fun onDestroy() {
        loadSubscription?.unsubscribe()
        super.onDestroy()
    }
}
