/*
 * Tells Moxy how to create and assign the presenter of MissionListFragment. It declares one LOCAL
 * presenter field named after the fragment's presenter property, with no tag. The instance is
 * built by providePresenter and written back by bind.
 */
package ru.brilalin.audit.presentation.mission.fragment

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType

import ru.brilalin.audit.presentation.mission.presenter.MissionListPresenter

// Moxy finds this binder by its class name
class `MissionListFragment$$PresentersBinder` : PresenterBinder<MissionListFragment>() {
    override fun getPresenterFields(): MutableList<PresenterField<MissionListFragment>> = mutableListOf<PresenterField<MissionListFragment>>().apply {
        add(presenterBinder())
    }

    inner class presenterBinder : PresenterField<MissionListFragment>(
            "presenter",
            PresenterType.LOCAL,
            null,
            MissionListPresenter::class.java
    ) {
        override fun bind(target: MissionListFragment, presenter: MvpPresenter<*>?) {
            // The cast expects the instance built by providePresenter; any other presenter type
            // would throw ClassCastException.
            target.presenter = presenter as MissionListPresenter
        }

        override fun providePresenter(fragment: MissionListFragment): MvpPresenter<*> {
            // Builds a new presenter with its no-argument constructor on each call.
            return MissionListPresenter()
        }
    }
}
