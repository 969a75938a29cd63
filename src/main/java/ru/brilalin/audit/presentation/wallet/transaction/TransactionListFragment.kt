package ru.brilalin.audit.presentation.wallet.transaction

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View

import com.arellomobile.mvp.presenter.InjectPresenter
import com.xwray.groupie.Group

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

import ru.brilalin.audit.R
import ru.brilalin.audit.models.Transaction
import ru.brilalin.audit.presentation.mvp.BaseListFragment
import ru.brilalin.audit.presentation.wallet.WalletFragment

/**
 * First wallet tab. The transactions come from the enclosing WalletFragment through fillData.
 */
class TransactionListFragment : BaseListFragment<Group>(), TransactionListView {

    @InjectPresenter
    lateinit var presenter: TransactionListPresenter

    private val numberFormat = DecimalFormat("#.##")
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

    /**
     * Rows received while the fragment has no view; they are shown once the view is created.
     */
    private var pendingData: List<Group>? = null

    override fun fragmentTitle() = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pendingData?.let { showData(it) }
        pendingData = null
    }

    override fun onSwipeToRefresh() {
        // The wallet screen shows its own progress while it reloads, so the pull spinner stops at
        // once.
        requireView().findViewById<SwipeRefreshLayout>(R.id.list_swipe_to_refresh).isRefreshing = false
        (parentFragment as? WalletFragment)?.refreshUser()
    }

    fun fillData(transactions: List<Transaction>) {
        val data = transactions.map { TransactionItem(it, numberFormat, dateFormat) }
        if (view != null) {
            showData(data)
        } else {
            pendingData = data
        }
    }
}
