/*
 * Returns a new BlockUserView$$State on each call, so BlockUserPresenter relays view commands
 * through that state class.
 */
package ru.brilalin.audit.presentation.auth

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState

class `BlockUserPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `BlockUserView$$State`()
    }
}
