/*
 * Gives Moxy a new WalletView$$State, the view-state object that WalletPresenter's viewState calls
 * go through.
 */
package ru.brilalin.audit.presentation.wallet

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState

class `WalletPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `WalletView$$State`()
    }
}
