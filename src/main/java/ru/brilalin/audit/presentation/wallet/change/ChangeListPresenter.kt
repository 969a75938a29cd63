/*
 * Loads bonus conversion rates once, when the presenter is created, and turns them into two
 * collapsible sections of list items for the view. The NW loading indicator is shown while that
 * request runs. Each item holds a reference to one of the two press handlers, so a tap comes back
 * here and starts a conversion request for the chosen rate's key. When a conversion succeeds the
 * view is told to refresh the user; when it fails the error text is shown and the local loading
 * indicator is hidden. Only the initial load subscription is kept, and onDestroy cancels it.
 */
package ru.brilalin.audit.presentation.wallet.change

import com.arellomobile.mvp.InjectViewState
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.Group
import ru.brilalin.audit.R
import ru.brilalin.audit.components.AuditApplication
import ru.brilalin.audit.datamanager.DataManager
import ru.brilalin.audit.extensions.schedulersIoToMain
import ru.brilalin.audit.models.BonusRates
import ru.brilalin.audit.presentation.mvp.BaseListPresenter
import rx.Subscription

@InjectViewState
class ChangeListPresenter : BaseListPresenter<Group, ChangeListView>() {
    /**
     * Kept so that onDestroy can cancel the rate load if it has not finished yet.
     */
    private var loadSubscription: Subscription? = null

    init {
        // Shown before the request starts and hidden in both the success and error callbacks.
        viewState.setNWLoadingVisible(true)

        // single() makes a source that emits no item, or more than one, end in the error callback
        // below.
        loadSubscription = DataManager.getBonusRates()
            .single()
            .map {
                val bonusExpendableGroup = ExpandableGroup(
                    ChangeGroupItem(
                        AuditApplication.instance.getString(R.string.change_group_bonus)
                    )
                )
                // When ratingRates is null, the bonus section keeps only its header; moneyRates is
                // iterated without a null check.
                if(it.ratingRates != null) {
                    it.ratingRates.forEach { rate ->
                        bonusExpendableGroup.add(
                            ChangeRateItem(rate, this@ChangeListPresenter::onItemToRatingPressed)
                        )
                    }
                }

                val moneyExpandableGroup = ExpandableGroup(
                    ChangeGroupItem(
                        AuditApplication.instance.getString(R.string.change_group_money)
                    )
                )
                it.moneyRates.forEach { rate ->
                    moneyExpandableGroup.add(
                        ChangeMoneyItem(rate, this@ChangeListPresenter::onItemToMoneyPressed)
                    )
                }
                // The money section comes first and the bonus section second, which is the order
                // the view receives them in.
                listOf(moneyExpandableGroup, bonusExpendableGroup)
            }
            .schedulersIoToMain()
            .subscribe(
                {
                    viewState.showData(it)
                    viewState.setNWLoadingVisible(false)
                }, {
                    // Prefers the localized message, then the plain one, so showMessage always
                    // receives a non-null String.
                    viewState.showMessage(it.localizedMessage ?: it.message ?: "")
                    viewState.setNWLoadingVisible(false)
                }
            )
    }

    fun onItemToMoneyPressed(rate: BonusRates.Rate) {
        viewState.setLocalLoadingVisible(true)
        // Only the rate's key is sent. On success the view reloads the user itself and nothing
        // here is updated.
        DataManager.convertBonusesToMoney(rate.key)
            .schedulersIoToMain()
            .subscribe(
                {
                    viewState.refreshUser()
                }, {
                    viewState.showMessage(it.localizedMessage ?: it.message ?: "")
                    viewState.setLocalLoadingVisible(false)
                }
            )
    }

    fun onItemToRatingPressed(rate: BonusRates.Rate) {
        viewState.setLocalLoadingVisible(true)
        DataManager.convertBonusesToRating(rate.key)
            .schedulersIoToMain()
            .subscribe(
                {
                    viewState.refreshUser()
                }, {
                    viewState.showMessage(it.localizedMessage ?: it.message ?: "")
                    viewState.setLocalLoadingVisible(false)
                }
            )
    }

    override fun onDestroy() {
        // Unsubscribed before super.onDestroy, so the load's callbacks stop reaching the view
        // state.
        loadSubscription?.unsubscribe()
        super.onDestroy()
    }
}
