package ru.brilalin.audit.presentation.mvp

import android.support.annotation.StringRes

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType

interface BaseView : MvpView {
    /**
     * Empty defaults let views that show no messages skip overriding; calls are ignored. A message
     * is shown once and not replayed to a view that attaches again.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showMessage(@StringRes errorResId: Int) {

    }

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showMessage(error: String) {

    }
}
