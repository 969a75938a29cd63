/*
 * Shows a bonus-conversion screen with two tabs, money and rating, each backed by a
 * BonusesConversionListFragment child that is added on first use under its own tag and then
 * switched with show/hide transactions. currentTabTag records the selected tab, is kept in the
 * saved-state bundle, and decides which tab button is disabled. Every onResume starts a rates
 * request through dataManager. Its callback hides the progress bar and then either passes the
 * result to setBonusRates or shows the error text. setBonusRates fills the rating, bonuses and
 * balance texts and pushes money and rating rates to whichever child fragments already exist.
 */
package ru.brilalin.audit.fragments.transactions.conversion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import ru.brilalin.audit.R
import ru.brilalin.audit.components.AuditApplication
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback
import ru.brilalin.audit.fragments.BaseFragment
import ru.brilalin.audit.models.BonusRates
import ru.gk.commoncomponents.views.TypefacedTextView

@Deprecated("Use ChangeListFragment", ReplaceWith("ChangeListFragment"))
class BonusesConversionPagerFragment : BaseFragment() {

    /**
     * Stays null until the first successful load, so a child created earlier gets null rates and
     * only receives real ones later through updateTabs.
     */
    private var bonusRates: BonusRates? = null
    /**
     * Starts on the money tab and is replaced in onCreate when restoring; if the restored value is
     * null, updateTabsUI changes neither button.
     */
    private var currentTabTag: String? = TAG_MONEY_CONVERSION_FRAGMENT

    /**
     * The pressed tab's button is disabled to mark it as selected, which also stops repeat clicks
     * on the tab already shown.
     */
    private val moneyConversionBtnClickListener = View.OnClickListener {
        requireView().findViewById<TypefacedTextView>(R.id.btn_money_conversion).isEnabled = false
        requireView().findViewById<TypefacedTextView>(R.id.btn_rating_conversion).isEnabled = true
        currentTabTag = TAG_MONEY_CONVERSION_FRAGMENT
        showMoneyConversionFragment()
        hideRatingConversionFragment()
    }

    private val ratingConversionBtnClickListener = View.OnClickListener {
        requireView().findViewById<TypefacedTextView>(R.id.btn_money_conversion).isEnabled = true
        requireView().findViewById<TypefacedTextView>(R.id.btn_rating_conversion).isEnabled = false
        currentTabTag = TAG_RATING_CONVERSION_FRAGMENT
        showRatingConversionFragment()
        hideMoneyConversionFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(false)

        // Restoring here, before the view exists, lets updateTabsUI in onActivityCreated mark the
        // tab that was selected before recreation.
        if (savedInstanceState != null) {
            currentTabTag = savedInstanceState.getString(KEY_CURRENT_TAB_TAG)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bonuses_conversion_pager, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Only on first creation, because after recreation the fragment manager restores the
        // children itself with their hidden state; the tag lookup also prevents adding a second
        // money child.
        if (savedInstanceState == null) {
            if (childFragmentManager.findFragmentByTag(TAG_MONEY_CONVERSION_FRAGMENT) == null) {
                showMoneyConversionFragment()
            }
        }

        // Listeners are set again each time because onCreateView inflates a new view.
        requireView().findViewById<TypefacedTextView>(R.id.btn_money_conversion).setOnClickListener(moneyConversionBtnClickListener)
        requireView().findViewById<TypefacedTextView>(R.id.btn_rating_conversion).setOnClickListener(ratingConversionBtnClickListener)

        // For example, after restoring the rating tag the money button is enabled and the rating
        // button disabled.
        updateTabsUI()
    }

    override fun onResume() {
        super.onResume()

        // Rates are reloaded each time the screen comes back to the foreground, with the progress
        // bar shown until the callback runs.
        loadBonusRates()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(KEY_CURRENT_TAB_TAG, currentTabTag)

        // Content visibility is saved under its own key, and nothing in this class reads it back.
        val contentFrame = view?.findViewById<LinearLayout>(R.id.content_frame)
        contentFrame?.let { outState.putInt("key_content_visibility", it.visibility) }
    }

    /**
     * INVISIBLE keeps the content frame's layout space while it is hidden during loading.
     */
    override fun showProgressBar() {
        super.showProgressBar()

        requireView().findViewById<LinearLayout>(R.id.content_frame)?.let {
            requireView().findViewById<LinearLayout>(R.id.content_frame).visibility = View.INVISIBLE
        }
    }

    override fun hideProgressBar() {
        super.hideProgressBar()

        requireView().findViewById<LinearLayout>(R.id.content_frame)?.let {
            requireView().findViewById<LinearLayout>(R.id.content_frame).visibility = View.VISIBLE
        }
    }

    override fun fragmentTitle(): String {
        return AuditApplication.instance.resources.getString(R.string.screen_title_bonus_conversion)
    }

    private fun updateTabsUI() {
        // Returns early when the fragment is not attached to an activity.
        if (activity == null) {
            return
        }

        currentTabTag?.let {
            if (it == TAG_MONEY_CONVERSION_FRAGMENT) {
                requireView().findViewById<TypefacedTextView>(R.id.btn_money_conversion).isEnabled = false
                requireView().findViewById<TypefacedTextView>(R.id.btn_rating_conversion).isEnabled = true
            } else if (it == TAG_RATING_CONVERSION_FRAGMENT) {
                requireView().findViewById<TypefacedTextView>(R.id.btn_money_conversion).isEnabled = true
                requireView().findViewById<TypefacedTextView>(R.id.btn_rating_conversion).isEnabled = false
            }
        }
    }

    /**
     * Called from the request callback; the rates are stored even when updateUI returns early, so
     * children created later still receive them.
     */
    fun setBonusRates(bonusRates: BonusRates?) {
        this.bonusRates = bonusRates
        updateUI()
    }

    /**
     * Reuses the child found by tag; otherwise creates one with conversion type 0 and the current
     * money rates, which are null before the first load.
     */
    private fun showMoneyConversionFragment() {
        var fragment = childFragmentManager.findFragmentByTag(TAG_MONEY_CONVERSION_FRAGMENT)
        if (fragment == null) {
            fragment = BonusesConversionListFragment()
            fragment.setRates(bonusRates?.moneyRates)
            fragment.setConversionType(0)
            childFragmentManager.beginTransaction()
                    .add(R.id.content_container, fragment, TAG_MONEY_CONVERSION_FRAGMENT)
                    .commit()
            hideRatingConversionFragment()
        } else {
            childFragmentManager.beginTransaction()
                    .show(fragment)
                    .commit()
            hideRatingConversionFragment()
        }
    }

    private fun hideRatingConversionFragment() {
        val fragment = childFragmentManager.findFragmentByTag(TAG_RATING_CONVERSION_FRAGMENT)
        if (fragment != null) {
            childFragmentManager.beginTransaction()
                    .hide(fragment)
                    .commit()
        }
    }

    /**
     * Mirrors showMoneyConversionFragment, using conversion type 1 and the rating rates.
     */
    private fun showRatingConversionFragment() {
        var fragment = childFragmentManager.findFragmentByTag(TAG_RATING_CONVERSION_FRAGMENT)
        if (fragment == null) {
            fragment = BonusesConversionListFragment()
            fragment.setRates(bonusRates?.ratingRates)
            fragment.setConversionType(1)
            childFragmentManager.beginTransaction()
                    .add(R.id.content_container, fragment, TAG_RATING_CONVERSION_FRAGMENT)
                    .commit()
            hideMoneyConversionFragment()
        } else {
            childFragmentManager.beginTransaction()
                    .show(fragment)
                    .commit()
            hideMoneyConversionFragment()
        }
    }

    private fun hideMoneyConversionFragment() {
        val fragment = childFragmentManager.findFragmentByTag(TAG_MONEY_CONVERSION_FRAGMENT)
        if (fragment != null) {
            childFragmentManager.beginTransaction()
                    .hide(fragment)
                    .commit()
        }
    }

    private fun updateUI() {
        if (activity == null) {
            return
        }

        // Returns early when the fragment is detached, no rates have arrived yet, or the view is
        // gone, because the texts below need all three.
        if (bonusRates == null) {
            return
        }

        if (view == null) {
            return
        }

        requireView().findViewById<TypefacedTextView>(R.id.rating_text).text = bonusRates!!.rating.toString()
        requireView().findViewById<TypefacedTextView>(R.id.bonuses_text).text = bonusRates!!.bonuses.toString()
        // Deposit text is the number followed by the transaction_rub_acronym string, e.g. a
        // deposit of 150 shows "150" directly joined to that string.
        val deposit = bonusRates!!.deposit.toString() + getString(R.string.transaction_rub_acronym)
        requireView().findViewById<TypefacedTextView>(R.id.current_balance_text).text = deposit

        updateTabs()
    }

    /**
     * Only children that have already been added are updated; the cast holds because this class
     * adds only BonusesConversionListFragment under these tags. Null rate lists are skipped, so a
     * list keeps its earlier rates.
     */
    private fun updateTabs() {
        val moneyFragment = childFragmentManager.findFragmentByTag(TAG_MONEY_CONVERSION_FRAGMENT)
        if (moneyFragment != null) {
            if (bonusRates?.moneyRates != null) {
                (moneyFragment as BonusesConversionListFragment).setRates(bonusRates?.moneyRates)
            }
        }

        val ratingFragment = childFragmentManager.findFragmentByTag(TAG_RATING_CONVERSION_FRAGMENT)
        if (ratingFragment != null) {
            if (bonusRates?.ratingRates != null) {
                (ratingFragment as BonusesConversionListFragment).setRates(bonusRates?.ratingRates)
            }
        }
    }

    /**
     * The progress bar shown here is hidden in the callback on both success and failure.
     */
    private fun loadBonusRates() {
        showProgressBar()
        val callback = GetBonusRatesCallback(this)
        dataManager.getBonusRates(callback)
    }

    /**
     * Reaches the fragment through the referent kept by FragmentRequestCallback instead of
     * capturing it directly.
     */
    private class GetBonusRatesCallback(referent: BonusesConversionPagerFragment) : FragmentRequestCallback<BonusRates, BonusesConversionPagerFragment>(referent) {
        override fun done(result: BonusRates?, exception: Exception?) {
            referent.hideProgressBar()

            if (exception == null) {
                referent.setBonusRates(result)
            } else {
                // localizedMessage is used first, with message as the fallback; both can be null.
                referent.showInfoMessage(exception.localizedMessage ?: exception.message)
            }
        }
    }

    companion object {

        /**
         * Bundle key for the selected tab tag.
         */
        private const val KEY_CURRENT_TAB_TAG = "KEY_CURRENT_TAB_TAG"

        /**
         * Tags identify the two children in childFragmentManager and double as the values of
         * currentTabTag.
         */
        private const val TAG_MONEY_CONVERSION_FRAGMENT = "TAG_MONEY_CONVERSION_FRAGMENT"
        private const val TAG_RATING_CONVERSION_FRAGMENT = "TAG_RATING_CONVERSION_FRAGMENT"
    }
}
