/*
 * Gives Moxy the view state for VideoPlayerPresenter; each call returns a new
 * VideoPlayerView$$State.
 */
package ru.brilalin.audit.presentation.video

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState

class `VideoPlayerPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `VideoPlayerView$$State`()
    }
}
