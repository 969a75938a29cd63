/*
 * List screen of Groupie groups nested inside the wallet screen, which passes user refresh and
 * loading visibility up to the enclosing WalletFragment. Swipe-to-refresh does nothing here. When
 * the parent is not a WalletFragment, both forwarded calls are dropped without error.
 */
package ru.brilalin.audit.presentation.wallet.change

import android.support.v4.app.Fragment
import com.arellomobile.mvp.presenter.InjectPresenter
import com.xwray.groupie.Group
import ru.brilalin.audit.presentation.mvp.BaseListFragment
import ru.brilalin.audit.presentation.wallet.WalletFragment

class ChangeListFragment : BaseListFragment<Group>(), ChangeListView {

    override fun fragmentTitle() = ""

    override fun onSwipeToRefresh() {

    }

    override fun refreshUser() {
        (parentFragment as? WalletFragment)?.refreshUser()
    }

    override fun setLocalLoadingVisible(isVisible: Boolean) {

        // The base class is called only to hide its own indicator, so passing true leaves that
        // indicator untouched.
        if (!isVisible) {
            super.setLocalLoadingVisible(isVisible)
        }

        // The loading indicator is shown by the enclosing wallet screen
        (parentFragment as? WalletFragment)?.setLoadingVisible(isVisible)
    }

    /**
     * Assigned by the generated presenter binder, so it must not be read before Moxy has bound the
     * fragment.
     */
    @InjectPresenter
    lateinit var presenter: ChangeListPresenter
}
