/*
 * List screen contract. Moxy strategies decide which calls are replayed when a view re-attaches.
 */
package ru.brilalin.audit.presentation.mvp

import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType

interface BaseListView<in M> : BaseView {
    /**
     * Data is delivered once and not replayed. Each loading flag replays only its latest call.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showData(data: List<M>)

    @StateStrategyType(AddToEndSingleStrategy::class)
    fun setNWLoadingVisible(isVisible: Boolean)

    @StateStrategyType(AddToEndSingleStrategy::class)
    fun setLocalLoadingVisible(isVisible: Boolean)
}
