/*
 * Lets Moxy create and inject MissionFragment's presenter. getPresenterFields reports a single
 * LOCAL field named "presenter" with a null tag. Moxy calls providePresenter on it to obtain the
 * instance from MissionFragment.providePresenter, and then calls bind to assign that instance to
 * the fragment's lateinit field.
 */
package ru.brilalin.audit.presentation.mission.fragment

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType

import java.util.ArrayList

import ru.brilalin.audit.presentation.mission.presenter.MissionPresenter

class `MissionFragment$$PresentersBinder`: PresenterBinder<MissionFragment>() {
    override fun getPresenterFields(): MutableList<PresenterField<MissionFragment>> {
        val presenters = ArrayList<PresenterField<MissionFragment>>()
        presenters.add(presenterBinder())

        return presenters
    }

    inner class presenterBinder: PresenterField<MissionFragment>("presenter", PresenterType.LOCAL, null, MissionPresenter::class.java) {
        override fun bind(fragment: MissionFragment, presenter: MvpPresenter<*>?) {
            // The cast fails if Moxy passes a presenter of another class or null.
            fragment.presenter = presenter as MissionPresenter
        }

        override fun providePresenter(fragment: MissionFragment): MvpPresenter<*> {
            return fragment.providePresenter()
        }
    }
}
