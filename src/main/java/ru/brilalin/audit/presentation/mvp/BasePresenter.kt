/*
 * Common presenter base. It adds nothing to Moxy's MvpPresenter.
 */
package ru.brilalin.audit.presentation.mvp

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.MvpView

open class BasePresenter<T : MvpView> : MvpPresenter<T>() {

}
