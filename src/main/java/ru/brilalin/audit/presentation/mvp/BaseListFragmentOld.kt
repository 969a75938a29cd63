/*
 * Older variant of the list fragment. It works with a BaseAdapter supplied by createAdapter
 * instead of a Groupie adapter. The layout, the loading-state handling and the EventBus
 * registration while resumed are the same as in BaseListFragment. The difference is that showData
 * hands the list to BaseAdapter.showData, which diffs it against the current rows. Subclasses must
 * implement both createAdapter and onSwipeToRefresh.
 */
package ru.brilalin.audit.presentation.mvp

import android.location.Location
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.redmadrobot.view.loading.LoadingViewGroup

import de.greenrobot.event.EventBus

import ru.brilalin.audit.R
import ru.brilalin.audit.extensions.makeVisibleOrGone
import ru.brilalin.audit.fragments.BaseFragment

@Deprecated("use groupie")
open abstract class BaseListFragmentOld<M> : BaseFragment(), BaseListView<M> {

    /**
     * This stays null until initViews runs, so showData and the location handler skip the adapter
     * before that point.
     */
    var adapter: BaseAdapter<M>? = null

    /**
     * The setter writes straight to the view and throws before onViewCreated. Until it is
     * assigned, the layout decides whether swiping is enabled.
     */
    protected var isSwipeToRefreshEnabled: Boolean = false
        set(value) {
            field = value
            this@BaseListFragmentOld.requireView().findViewById<SwipeRefreshLayout>(R.id.list_swipe_to_refresh).apply {
                isEnabled = value
            }
        }

    /**
     * An empty list switches the container to its stub and any other list to its content. Both
     * cases stop the swipe spinner.
     */
    override fun showData(data: List<M>) {
        if (data.isEmpty())
            requireView().findViewById<LoadingViewGroup>(R.id.list_container_loading).showStub()
        else
            requireView().findViewById<LoadingViewGroup>(R.id.list_container_loading).showContent()

        requireView().findViewById<SwipeRefreshLayout>(R.id.list_swipe_to_refresh).apply {
            this.isRefreshing = false
        }

        // BaseAdapter diffs old against new rows, so unchanged rows are not rebound.
        adapter?.apply { showData(data) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    /**
     * createAdapter is called each time the view is created, so a recreated view gets a fresh
     * adapter that holds no earlier rows.
     */
    protected open fun initViews() {
        adapter = createAdapter()

        requireView().findViewById<RecyclerView>(R.id.list_recycler).apply {
            this.layoutManager = LinearLayoutManager(activity)
            this.adapter = this@BaseListFragmentOld.adapter
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.list_swipe_to_refresh).apply {
            this.setOnRefreshListener {
                onSwipeToRefresh()
            }
            // The colour is skipped when no activity is attached.
            activity?.apply { setColorSchemeColors(ContextCompat.getColor(this, R.color.blue_text_color)) }
        }
    }

    open override fun showMessage(error: String) {
        showInfoMessage(error)
    }

    open override fun showMessage(errorResId: Int) {
        showInfoMessage(errorResId)
    }

    /**
     * Every call stops the swipe spinner, whatever isVisible is.
     */
    open override fun setNWLoadingVisible(isVisible: Boolean) {
        requireView().findViewById<ProgressBar>(R.id.list_progress_small).makeVisibleOrGone(isVisible)
        requireView().findViewById<SwipeRefreshLayout>(R.id.list_swipe_to_refresh).isRefreshing = false
    }

    /**
     * Hiding shows content even when the last showData had shown the empty stub.
     */
    open override fun setLocalLoadingVisible(isVisible: Boolean) {
        if (isVisible)
            requireView().findViewById<LoadingViewGroup>(R.id.list_container_loading).showLoading()
        else
            requireView().findViewById<LoadingViewGroup>(R.id.list_container_loading).showContent()

        requireView().findViewById<SwipeRefreshLayout>(R.id.list_swipe_to_refresh).isRefreshing = false
    }

    /**
     * The check prevents a duplicate registration, which EventBus throws on. Pairing this with
     * onPause limits events to the resumed state.
     */
    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    /**
     * Called from initViews. Subclasses register their row delegates on the returned adapter's
     * delegatesManager.
     */
    abstract fun createAdapter(): BaseAdapter<M>

    abstract fun onSwipeToRefresh()

    /**
     * A Location event redraws all rows and ignores the value. It does nothing until the adapter
     * has been created.
     */
    fun onEventMainThread(location: Location) {
        adapter?.notifyDataSetChanged()
    }
}
