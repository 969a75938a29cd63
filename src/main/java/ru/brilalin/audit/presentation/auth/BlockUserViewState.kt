/*
 * Sits between BlockUserPresenter and its attached views. Each showMessage call is wrapped in a
 * command and recorded through beforeApply. The command is then run on every attached view and
 * finally handed to afterApply. The queue's strategy decides what a view attached later still
 * receives.
 */
package ru.brilalin.audit.presentation.auth

import android.support.annotation.StringRes
import com.arellomobile.mvp.viewstate.MvpViewState
import com.arellomobile.mvp.viewstate.ViewCommand
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy

class `BlockUserView$$State` : MvpViewState<BlockUserView>(), BlockUserView {

    override fun showMessage(error: String) {

        ShowMessageCommand(error).also { command ->
            mViewCommands.beforeApply(command)
            // With no views attached the method returns before afterApply, so the command stays as
            // beforeApply left it.
            if (mViews.isNullOrEmpty()) return
            for (view in mViews) {
                view.showMessage(error)
            }
            mViewCommands.afterApply(command)
        }
    }

    override fun showMessage(@StringRes errorResId: Int) {

        ShowMessage1Command(errorResId).also { command ->
            mViewCommands.beforeApply(command)
            // Same early return as the string overload: with no views attached, afterApply is
            // skipped.
            if (mViews.isNullOrEmpty()) return
            for (view in mViews) {
                view.showMessage(errorResId)
            }
            mViewCommands.afterApply(command)
        }
    }

    /**
     * Lets the queue replay a string message onto a view through apply, carrying the text it was
     * created with.
     */
    inner class ShowMessageCommand(
        val error: String
    ): ViewCommand<BlockUserView>("showMessage", OneExecutionStateStrategy::class.java) {

        override fun apply(view: BlockUserView) {

            view.showMessage(error)
        }
    }

    /**
     * This is a separate command for the resource-id overload. Both commands use the "showMessage"
     * tag with OneExecutionStateStrategy, so each message is shown once and not replayed.
     */
    inner class ShowMessage1Command(
        @StringRes
        val errorResId: Int
    ): ViewCommand<BlockUserView>("showMessage", OneExecutionStateStrategy::class.java) {

        override fun apply(view: BlockUserView) {

            view.showMessage(errorResId)
        }
    }
}
