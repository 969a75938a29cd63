/*
 * Presenter base for list screens, with a no-op refresh hook.
 */
package ru.brilalin.audit.presentation.mvp

open class BaseListPresenter<M, V : BaseListView<M>> : BasePresenter<V>() {
    open fun onSwipeToRefresh() {

    }
}
