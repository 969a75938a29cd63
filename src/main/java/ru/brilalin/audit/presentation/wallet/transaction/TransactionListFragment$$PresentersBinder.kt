/*
 * Binds a TransactionListPresenter to the presenter field of TransactionListFragment for the MVP
 * library. getPresenterFields hands the library a single field descriptor, declared as LOCAL with
 * a null tag. That descriptor creates the presenter in providePresenter, and bind then assigns it
 * to the fragment.
 */
package ru.brilalin.audit.presentation.wallet.transaction

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType

import java.util.ArrayList

class `TransactionListFragment$$PresentersBinder` : PresenterBinder<TransactionListFragment>() {

    inner class presenterBinder : PresenterField<TransactionListFragment>(
        "presenter",
        PresenterType.LOCAL,
        null,
        TransactionListPresenter::class.java
    ) {

        override fun bind(target: TransactionListFragment, presenter: MvpPresenter<*>?) {
            // The cast holds because providePresenter only creates TransactionListPresenter.
            target.presenter = presenter as TransactionListPresenter
        }

        override fun providePresenter(fragment: TransactionListFragment): MvpPresenter<*> {
            // Each call builds a new presenter, and the fragment argument goes unused.
            return TransactionListPresenter()
        }
    }

    override fun getPresenterFields(): MutableList<PresenterField<TransactionListFragment>> {
        val presenters = ArrayList<PresenterField<TransactionListFragment>>()
        // The fragment has only one presenter field, so the list always holds exactly one
        // descriptor.
        presenters.add(presenterBinder())
        return presenters
    }
}
