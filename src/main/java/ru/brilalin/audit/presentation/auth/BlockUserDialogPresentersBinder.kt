/*
 * Binds the presenter field of BlockUserDialog for the Moxy library. getPresenterFields returns a
 * single descriptor, local with no tag, which creates a new BlockUserPresenter and assigns it to
 * the dialog's presenter property.
 */
package ru.brilalin.audit.presentation.auth

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType

class `BlockUserDialog$$PresentersBinder` : PresenterBinder<BlockUserDialog>() {

    inner class presenterBinder : PresenterField<BlockUserDialog>(
        "presenter",
        PresenterType.LOCAL,
        null,
        BlockUserPresenter::class.java) {

        override fun bind(dialog: BlockUserDialog, presenter: MvpPresenter<*>) {
            // This unchecked cast throws ClassCastException if any presenter type other than
            // BlockUserPresenter is passed.
            dialog.presenter = presenter as BlockUserPresenter
        }

        override fun providePresenter(dialog: BlockUserDialog): MvpPresenter<*> {
            return BlockUserPresenter()
        }
    }

    override fun getPresenterFields(): MutableList<PresenterField<BlockUserDialog>> {

        return ArrayList<PresenterField<BlockUserDialog>>().apply {
            add(presenterBinder())
        }
    }
}
