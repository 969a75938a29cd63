/*
 * Tells Moxy how to supply VideoPlayerDialogFragment's presenter. getPresenterFields returns one
 * field descriptor, which creates a new VideoPlayerPresenter and assigns it to the fragment's
 * presenter property.
 */
package ru.brilalin.audit.presentation.video

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType
import java.util.ArrayList

class `VideoPlayerDialogFragment$$PresentersBinder` : PresenterBinder<VideoPlayerDialogFragment>() {
    override fun getPresenterFields(): MutableList<PresenterField<VideoPlayerDialogFragment>> {
        val injectors = ArrayList<PresenterField<VideoPlayerDialogFragment>>()
        injectors.add(presenterBinder())
        return injectors
    }

    /**
     * PresenterType.LOCAL with a null tag ties the presenter to this fragment rather than sharing
     * it globally.
     */
    inner class presenterBinder : PresenterField<VideoPlayerDialogFragment>(
            "presenter", PresenterType.LOCAL, null, VideoPlayerPresenter::class.java) {
        override fun providePresenter(delegated: VideoPlayerDialogFragment): MvpPresenter<*> {
            return VideoPlayerPresenter()
        }

        override fun bind(target: VideoPlayerDialogFragment, presenter: MvpPresenter<*>?) {
            // The cast holds because providePresenter only creates VideoPlayerPresenter; any other
            // type would throw here.
            target.presenter = presenter as VideoPlayerPresenter
        }
    }
}
