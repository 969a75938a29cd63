/*
 * Loads the wallet and the current user together and pushes both to WalletView. This happens
 * whenever a view attaches, when the transaction filter changes on RxBus, or when refreshUser is
 * called. The filter (statuses and date range) is kept in fields and sent with every fetch. The
 * bus subscription is opened in init and closed in onDestroy.
 */
package ru.brilalin.audit.presentation.wallet

import com.arellomobile.mvp.InjectViewState
import rx.Subscription

import ru.brilalin.audit.datamanager.DataManager
import ru.brilalin.audit.extensions.RxBus
import ru.brilalin.audit.models.Transaction
import ru.brilalin.audit.models.rx.TransactionFilterChanged
import ru.brilalin.audit.presentation.mvp.BasePresenter

@InjectViewState
class WalletPresenter : BasePresenter<WalletView>() {

    var statuses: List<Int> = arrayListOf()
    var startDate: Long? = null
    var endDate: Long? = null

    private var filterSubscription: Subscription? = null

    override fun attachView(view: WalletView?) {
        super.attachView(view)
        fetchData()
    }

    init {
        // A null status list becomes an empty list, and errors from the bus are ignored.
        filterSubscription = RxBus.listen(TransactionFilterChanged::class.java)
                .subscribe(
                        { changed ->
                            statuses = changed.statuses ?: arrayListOf()
                            startDate = changed.startDate
                            endDate = changed.endDate

                            fetchData()
                        },
                        { }
                )
    }

    private fun fetchData(){
        viewState.setLoadingVisible(true)
        // Passes a copy of statuses, so the presenter's own list is never handed to DataManager.
        DataManager.getWallet(statuses.toMutableList(), startDate, endDate)
                .map {
                    // Removes transactions that are both payments and new. A payment with any
                    // other status stays, and so does a new transaction of any other type.
                    it.copy(
                            transactions = it.transactions.filterNot {
                                it.type == Transaction.TYPE_PAYMENT && it.status == Transaction.STATUS_NEW
                            }
                    )
                }
                .zipWith(DataManager.getMyUser(false).toSingle(), { wallet, user -> wallet to user })
                .subscribe(
                        { (wallet, user) ->
                            viewState.setLoadingVisible(false)
                            viewState.showData(wallet, user)
                        },
                        { error ->
                            viewState.setLoadingVisible(false)
                        }
                )
    }

    override fun onDestroy() {
        // Stops listening for filter changes, so no fetch starts after the presenter is destroyed.
        filterSubscription?.unsubscribe()
        super.onDestroy()
    }

    /*VIEW*/

    fun onFabPressed(){
        viewState.showWithdraw()
    }

    fun refreshUser(){
        fetchData()
    }
}
