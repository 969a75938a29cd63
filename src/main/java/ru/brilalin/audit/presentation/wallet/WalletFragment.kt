/*
 * Shows the user's wallet: balance, bonus and rating text, a two-tab pager of transaction and
 * change lists, and a button that starts a withdrawal. The Moxy-injected WalletPresenter drives
 * the screen through setLoadingVisible and showData, and showData also sends the transactions on
 * to the transaction tab. The button goes through presenter.onFabPressed, which calls back into
 * showWithdraw. That method checks the network, then takes the cached user or loads one, and opens
 * WithdrawFragment only when the user's info is filled. Every view lookup goes through
 * requireView, so these callbacks only work while the fragment's view exists.
 */
package ru.brilalin.audit.presentation.wallet

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.arellomobile.mvp.presenter.InjectPresenter

import ru.brilalin.audit.R
import ru.brilalin.audit.components.AuditApplication
import ru.brilalin.audit.extensions.makeVisibleOrGone
import ru.brilalin.audit.fragments.BaseFragment
import ru.brilalin.audit.fragments.transactions.TransactionFilterFragment
import ru.brilalin.audit.fragments.transactions.WithdrawFragment
import ru.brilalin.audit.models.User
import ru.brilalin.audit.models.Wallet
import ru.brilalin.audit.presentation.wallet.change.ChangeListFragment
import ru.brilalin.audit.presentation.wallet.transaction.TransactionListFragment
import ru.brilalin.audit.views.BaseFragmentPagerAdapter
import ru.gk.commoncomponents.helpers.Reachability

class WalletFragment : BaseFragment(), WalletView {

    @InjectPresenter
    lateinit var presenter: WalletPresenter

    /**
     * Built on first access, holding a TransactionListFragment and then a ChangeListFragment. Both
     * the pager and showData use these same two instances for the life of this WalletFragment.
     */
    private val walletFragmentPagerAdapter: BaseFragmentPagerAdapter by lazy {
        val adapter = BaseFragmentPagerAdapter(childFragmentManager)
        adapter.addFragment(TransactionListFragment(), getString(R.string.wallet_tab_1))
        adapter.addFragment(ChangeListFragment(), getString(R.string.wallet_tab_2))

        return@lazy adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the filter action never shows up.
        setHasOptionsMenu(true)
    }

    override fun setLoadingVisible(isVisible: Boolean) {
        // requireView throws IllegalStateException if this is called before onCreateView or after
        // the view is destroyed.
        requireView().findViewById<LinearLayout>(R.id.fragment_wallet_list_container_progress).makeVisibleOrGone(isVisible)
    }

    /**
     * Each value is formatted into a string resource. The current balance, bonuses and rating come
     * from User, and the accrued and expected figures come from Wallet.
     */
    override fun showData(wallet: Wallet, user: User) {
        requireView()
                .findViewById<TextView>(R.id.fragment_wallet_list_text_view_current_balance)
                .text = getString(R.string.transactions_current_balance, user.balance)
        requireView()
                .findViewById<TextView>(R.id.fragment_wallet_list_text_view_accrued_balance)
                .text = getString(R.string.transactions_accrued_balance, wallet.accruedBalance)
        requireView()
                .findViewById<TextView>(R.id.fragment_wallet_list_text_view_expected_balance)
                .text = getString(R.string.transactions_expected_balance, wallet.expectedBalance)
        requireView()
                .findViewById<TextView>(R.id.fragment_wallet_list_text_view_current_bonus)
                .text = getString(R.string.transactions_current_bonus, user.bonuses)
        requireView()
                .findViewById<TextView>(R.id.fragment_wallet_list_text_view_accrued_bonus)
                .text = getString(R.string.transactions_accrued_bonus, wallet.accruedBonus)
        requireView()
                .findViewById<TextView>(R.id.fragment_wallet_list_text_view_expected_bonus)
                .text = getString(R.string.transactions_expected_bonus, wallet.expectedBonus)
        requireView()
                .findViewById<TextView>(R.id.fragment_wallet_list_text_view_rating)
                .text = getString(R.string.transactions_rating, user.rating)

        // Walks every page, but only the TransactionListFragment gets data. For example, with
        // count 2, page 0 receives wallet.transactions and page 1, the change list, is skipped.
        for (position: Int in 0 until walletFragmentPagerAdapter.count){
            when(val listFragment = walletFragmentPagerAdapter.getItem(position)){
                is TransactionListFragment -> listFragment.fillData(wallet.transactions)
                is ChangeListFragment -> {}
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_wallet_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews needs requireView, so it can only run here, after the view exists.
        initViews()
    }

    /*Options menu*/

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.fragment_wallet, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId){
            R.id.action_transaction_filters -> {
                val transactionFilterFragment = TransactionFilterFragment()
                // Returns true so the selection counts as handled. Any other item falls through to
                // the superclass.
                transactionFilterFragment.show(fragmentManager, null)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun showWithdraw() {
        // With no network, the user only sees a message.
        if (Reachability.isNetworkingAvailable(activity)) {
            // Uses the cached user when there is one, and otherwise fetches it asynchronously
            // through loadUser.
            dataManager.myUserSynchronous?.let {
                withdrawMoney(it)
            } ?: run {
                loadUser()
            }
        } else {
            showInfoMessage(R.string.error_message_network_unavailable_check_internet_connection)
        }
    }

    private fun loadUser(){
        showProgressBar()
        // The progress bar is hidden in both branches. On success, the flow continues into
        // withdrawMoney just like the cached-user path.
        dataManager.myUser.subscribe(
                { user ->
                    hideProgressBar()
                    withdrawMoney(user)
                },
                { error ->
                    hideProgressBar()
                    showInfoMessage(error.localizedMessage)
                }
        )
    }

    private fun withdrawMoney(user: User) {
        // The withdraw screen opens only when the user's info is filled; otherwise the user is
        // told to complete it.
        if (user.isUserInfoFilled()) {
            activityDelegate.displayContentFragment(WithdrawFragment())
        } else {
            showInfoMessage(R.string.error_message_fill_user_data_to_withdraw_money)
        }
    }

    /*Init*/

    private fun initViews() {
        initViewPager()
        requireView().findViewById<FloatingActionButton>(R.id.fragment_wallet_list_button_fab).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The presenter sends this back to the view as showWithdraw.
                presenter.onFabPressed()
            }
        })
    }

    private fun initViewPager() {
        requireView().findViewById<ViewPager>(R.id.fragment_wallet_list_view_pager).adapter = walletFragmentPagerAdapter
        requireView().findViewById<ViewPager>(R.id.fragment_wallet_list_view_pager)
                .addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                    // The FAB is shown only on the transaction tab. onPageSelected does not fire
                    // for the first page, so the FAB's starting state comes from the layout.
                    override fun onPageSelected(position: Int) {
                        val fab = requireView().findViewById<FloatingActionButton>(R.id.fragment_wallet_list_button_fab)
                        if (walletFragmentPagerAdapter.getItem(position) is TransactionListFragment) {
                            fab.show()
                        } else {
                            fab.hide()
                        }

                        super.onPageSelected(position)
                    }
                })

        // Builds the tabs from the adapter set on the same ViewPager, so this must run after the
        // adapter is assigned.
        requireView().findViewById<TabLayout>(R.id.fragment_wallet_list_tab_layout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.fragment_wallet_list_view_pager))
    }

    override fun fragmentTitle(): String {
        // Reads the title through the application instance, not the fragment, so it does not
        // depend on the fragment being attached.
        return AuditApplication.instance.getString(R.string.screen_title_my_wallet)
    }

    fun refreshUser() {
        // Makes the presenter fetch the wallet and user again and redraw the screen.
        presenter.refreshUser()
    }
}
