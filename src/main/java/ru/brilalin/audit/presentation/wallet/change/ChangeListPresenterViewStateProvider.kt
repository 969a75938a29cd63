/*
 * Returns a new ChangeListView$$State on each request, giving the presenter a command-queuing view
 * state for ChangeListView.
 */
package ru.brilalin.audit.presentation.wallet.change

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState

class `ChangeListPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ChangeListView$$State`()
}
