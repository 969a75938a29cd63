/*
 * Declares the wallet screen's view calls and how Moxy keeps each one: data and loading visibility
 * are kept as the latest state and replayed to new views, while the withdraw screen is opened once
 * and not replayed.
 */
package ru.brilalin.audit.presentation.wallet

import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType
import ru.brilalin.audit.models.User
import ru.brilalin.audit.models.Wallet
import ru.brilalin.audit.presentation.mvp.BaseView

interface WalletView : BaseView {
    @StateStrategyType(AddToEndSingleStrategy::class)
    fun showData(wallet: Wallet, user: User)

    @StateStrategyType(AddToEndSingleStrategy::class)
    fun setLoadingVisible(isVisible: Boolean)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showWithdraw()
}
