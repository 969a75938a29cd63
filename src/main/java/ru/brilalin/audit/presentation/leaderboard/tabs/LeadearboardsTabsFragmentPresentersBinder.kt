/*
 * Tells the MVP library how to fill LeadearboardsTabsFragment.presenter. getPresenterFields
 * returns a single descriptor for the "presenter" field. Its providePresenter creates a new
 * LeaderboardTabsPresenter, and its bind assigns the instance the library hands back.
 */
package ru.brilalin.audit.presentation.leaderboard.tabs

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType

class `LeadearboardsTabsFragment$$PresentersBinder` : PresenterBinder<LeadearboardsTabsFragment>() {

    override fun getPresenterFields(): MutableList<PresenterField<LeadearboardsTabsFragment>> {
        val fields = ArrayList< PresenterField<LeadearboardsTabsFragment> >()
        fields.add( presenterBinder() )
        return fields
    }

    /**
     * LOCAL type with a null tag ties the presenter to this fragment rather than sharing it across
     * views.
     */
    inner class presenterBinder : PresenterField<LeadearboardsTabsFragment> (
            "presenter",
            PresenterType.LOCAL,
            null,
            LeaderboardTabsPresenter::class.java) {

        override fun bind(target: LeadearboardsTabsFragment, presenter: MvpPresenter<*>) {
            // The cast holds because the instance comes from providePresenter below. Any other
            // type would throw ClassCastException.
            target.presenter  = presenter as LeaderboardTabsPresenter
        }

        override fun providePresenter(delegateProvider: LeadearboardsTabsFragment): MvpPresenter<*> {
            return LeaderboardTabsPresenter()
        }
    }
}
