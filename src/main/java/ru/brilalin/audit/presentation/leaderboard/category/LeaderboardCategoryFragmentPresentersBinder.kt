/*
 * Lets Moxy fill the fragment's presenter field. getPresenterFields returns one PresenterField
 * describing it as a local presenter with no tag and type LeaderboardCategoryPresenter. Moxy calls
 * providePresenter to create the instance and bind to assign it to the fragment.
 */
package ru.brilalin.audit.presentation.leaderboard.category

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType

class `LeaderboardCategoryFragment$$PresentersBinder` : PresenterBinder<LeaderboardCategoryFragment>() {
    override fun getPresenterFields(): MutableList<PresenterField<LeaderboardCategoryFragment>> {
        val list = ArrayList<PresenterField<LeaderboardCategoryFragment>>()
        list.add(presenterBinder())
        return list
    }

    inner class presenterBinder : PresenterField<LeaderboardCategoryFragment>(
            "presenter",
            PresenterType.LOCAL,
            null,
            LeaderboardCategoryPresenter::class.java
    ) {
        override fun bind(target: LeaderboardCategoryFragment, presenter: MvpPresenter<*>) {
            target.presenter = presenter as LeaderboardCategoryPresenter
        }

        /**
         * Builds a fresh presenter on each call and ignores the fragment passed in.
         */
        override fun providePresenter(delegateTag: LeaderboardCategoryFragment): MvpPresenter<*> {
            return LeaderboardCategoryPresenter()
        }
    }
}
