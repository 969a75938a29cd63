/*
 * Presenter for the video dialog; it adds nothing to BasePresenter.
 */
package ru.brilalin.audit.presentation.video

import com.arellomobile.mvp.InjectViewState
import ru.brilalin.audit.presentation.mvp.BasePresenter

@InjectViewState
class VideoPlayerPresenter : BasePresenter<VideoPlayerView>()
