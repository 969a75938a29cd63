/*
 * Sits between VideoPlayerPresenter and its attached views. Each showMessage overload wraps its
 * argument in a command and records it with the command queue. It then forwards the call to every
 * attached view and reports the command as applied. Both commands use OneExecutionStateStrategy,
 * so a message is delivered at most once.
 */
package ru.brilalin.audit.presentation.video

import android.support.annotation.StringRes
import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy

class `VideoPlayerView$$State` : MvpViewState<VideoPlayerView>(), VideoPlayerView {
    override fun showMessage(error: String) {
        val command = ShowMessageCommand(error)

        mViewCommands.beforeApply(command)

        // With no view attached, the method returns before afterApply. The command stays queued
        // and is applied when a view attaches.
        if (mViews == null || mViews.isEmpty()) {
            return
        }

        for (iter in mViews) {
            run {
                iter.showMessage(error)
            }
        }

        mViewCommands.afterApply(command)
    }

    /**
     * This follows the same flow as the String overload, but for a string resource id.
     */
    override fun showMessage(@StringRes i: Int) {
        val command: ShowMessage1Command =
                ShowMessage1Command(`i`)
        mViewCommands.beforeApply(command)

        if (mViews == null || mViews.isEmpty()) {
            return
        }

        val iterator: Iterator<*> = mViews.iterator()

        while (iterator.hasNext()) {
            val view = iterator.next() as VideoPlayerView
            view.showMessage(`i`)
        }

        mViewCommands.afterApply(command)
    }

    /**
     * OneExecutionStateStrategy shows each message once and does not replay it on reattach.
     */
    inner class ShowMessage1Command(@StringRes val errorResId: Int) :
            ViewCommand<VideoPlayerView>("showMessage", OneExecutionStateStrategy::class.java) {

        override fun apply(view: VideoPlayerView) {
            view.showMessage(errorResId)
        }

    }

    /**
     * This holds the text so the queue can apply it later to a view that attaches after the call.
     */
    inner class ShowMessageCommand(val error: String) :
            ViewCommand<VideoPlayerView>("showMessage", OneExecutionStateStrategy::class.java) {

        override fun apply(view: VideoPlayerView) {
            view.showMessage(error)
        }
    }
}
