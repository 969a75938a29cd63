/*
 * Tells Moxy how to fill ChangeListFragment's presenter field. getPresenterFields returns a list
 * with a single field binder. That binder names the field "presenter", gives it LOCAL scope with a
 * null tag, and declares ChangeListPresenter as its type. Moxy calls providePresenter to create an
 * instance when none is stored for the fragment, then calls bind to assign it into the fragment.
 */
package ru.brilalin.audit.presentation.wallet.change

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType
import java.util.ArrayList

class `ChangeListFragment$$PresentersBinder` : PresenterBinder<ru.brilalin.audit.presentation.wallet.change.ChangeListFragment>() {
    override fun getPresenterFields(): MutableList<PresenterField<ru.brilalin.audit.presentation.wallet.change.ChangeListFragment>> {
        val binders = ArrayList<PresenterField<ru.brilalin.audit.presentation.wallet.change.ChangeListFragment>>()
        binders.add(presenterBinder())
        return binders
    }

    /**
     * LOCAL scope ties the presenter to this fragment's own delegate instead of sharing it across
     * screens.
     */
    inner class presenterBinder : PresenterField<ru.brilalin.audit.presentation.wallet.change.ChangeListFragment>("presenter", PresenterType.LOCAL, null, ChangeListPresenter::class.java) {

        override fun bind(fragment: ru.brilalin.audit.presentation.wallet.change.ChangeListFragment, presenter: MvpPresenter<*>) {
            // The cast holds for presenters made by providePresenter, which only creates
            // ChangeListPresenter.
            fragment.presenter = presenter as ChangeListPresenter
        }

        override fun providePresenter(fragment: ru.brilalin.audit.presentation.wallet.change.ChangeListFragment): MvpPresenter<*> {
            // Reads nothing from the fragment; each call creates a fresh presenter with no
            // arguments.
            return ChangeListPresenter()
        }
    }
}
