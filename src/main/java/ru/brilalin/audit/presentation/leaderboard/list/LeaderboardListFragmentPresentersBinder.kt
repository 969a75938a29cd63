/*
 * Wires the fragment's presenter property into the Moxy MVP framework. It reports a single LOCAL
 * presenter field. To create that presenter it calls the fragment's providePresenter, and it then
 * assigns the instance back to the fragment's presenter property.
 */
package ru.brilalin.audit.presentation.leaderboard.list

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType

class `LeaderboardListFragment$$PresentersBinder` : PresenterBinder<LeaderboardListFragment>() {

    override fun getPresenterFields(): List<PresenterField<LeaderboardListFragment>> {
        val presenters = ArrayList<PresenterField<LeaderboardListFragment>>()
        presenters.add(presenterBinder())
        return presenters
    }

    /**
     * Declares the field named "presenter" with a null tag and LeaderboardListPresenter as its
     * presenter class.
     */
    inner class presenterBinder : PresenterField<LeaderboardListFragment>(
            "presenter", PresenterType.LOCAL, null, LeaderboardListPresenter::class.java) {

        override fun bind(target: LeaderboardListFragment, presenter: MvpPresenter<*>) {
            // The cast relies on the framework passing the instance made for this field's declared
            // class.
            target.presenter = presenter as LeaderboardListPresenter
        }

        override fun providePresenter(target: LeaderboardListFragment): MvpPresenter<*> {
            return target.providePresenter()
        }
    }
}
