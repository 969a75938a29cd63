package ru.brilalin.audit.presentation.mvp

import android.support.annotation.StringRes

import com.arellomobile.mvp.MvpView

interface BaseView : MvpView {
    /**
     * Empty defaults let views that show no messages skip overriding; calls are ignored.
     */
    fun showMessage(@StringRes errorResId: Int) {

    }

    fun showMessage(error: String) {

    }
}
