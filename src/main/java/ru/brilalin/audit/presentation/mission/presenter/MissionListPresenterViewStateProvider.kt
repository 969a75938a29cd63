/*
 * Supplies the view state for MissionListPresenter, returning a new MissionListView$$State on each
 * getViewState call.
 */
package ru.brilalin.audit.presentation.mission.presenter

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState
import ru.brilalin.audit.presentation.mission.view.`MissionListView$$State`

open class `MissionListPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `MissionListView$$State`()
    }

}
