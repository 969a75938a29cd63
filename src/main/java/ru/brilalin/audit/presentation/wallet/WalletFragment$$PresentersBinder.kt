/*
 * Tells the Moxy MVP library how to give WalletFragment its presenter: there is one LOCAL field
 * named "presenter", filled with a new WalletPresenter that is cast and assigned to the fragment.
 */
package ru.brilalin.audit.presentation.wallet

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType

import java.util.ArrayList

class `WalletFragment$$PresentersBinder` : PresenterBinder<WalletFragment>() {

    inner class presenterBinder : PresenterField<WalletFragment>(
        "presenter",
        PresenterType.LOCAL,
        null,
        WalletPresenter::class.java
    ) {

        override fun bind(target: WalletFragment, presenter: MvpPresenter<*>?) {
            // The cast throws if the presenter passed in is null or is not a WalletPresenter.
            target.presenter = presenter as WalletPresenter
        }

        override fun providePresenter(fragment: WalletFragment): MvpPresenter<*> {
            // The fragment argument is not used, and each call builds a new presenter with no
            // arguments.
            return WalletPresenter()
        }
    }

    override fun getPresenterFields(): MutableList<PresenterField<WalletFragment>> {
        val presenters = ArrayList<PresenterField<WalletFragment>>()
        // The list holds only this single binder.
        presenters.add(presenterBinder())
        return presenters
    }
}
