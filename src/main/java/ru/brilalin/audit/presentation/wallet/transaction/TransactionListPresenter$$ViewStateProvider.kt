/*
 * Supplies the transaction list presenter's view state: each getViewState call creates a new
 * TransactionListView$$State.
 */
package ru.brilalin.audit.presentation.wallet.transaction

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState

class `TransactionListPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> = `TransactionListView$$State`()


}
