/*
 * Supplies the MVP library with the view state for MissionPresenter: each getViewState call
 * returns a new MissionView$$State instance.
 */
package ru.brilalin.audit.presentation.mission.presenter

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState
import ru.brilalin.audit.presentation.mission.view.`MissionView$$State`

class `MissionPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `MissionView$$State`()
    }
}
