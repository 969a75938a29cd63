/*
 * Adds refreshUser to the shared list view. The presenter calls it after a conversion succeeds,
 * and its strategy delivers it only once.
 */
package ru.brilalin.audit.presentation.wallet.change

import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType
import com.xwray.groupie.Group
import ru.brilalin.audit.presentation.mvp.BaseListView

interface ChangeListView : BaseListView<Group> {
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun refreshUser()
}
