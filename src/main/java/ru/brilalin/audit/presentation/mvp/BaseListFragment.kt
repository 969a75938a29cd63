/*
 * Hosts a list of Groupie groups in R.layout.list, which holds a RecyclerView, a swipe-to-refresh
 * wrapper, a loading container and a small progress bar. The presenter drives it through
 * BaseListView: showData fills the adapter, and the two loading methods switch the indicators. A
 * pull fires the onSwipeToRefresh hook. The fragment is registered on the default EventBus only
 * while resumed. Every method looks views up through requireView, so each one throws if it is
 * called before onCreateView or after the view is destroyed.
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
import com.xwray.groupie.Group
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

import de.greenrobot.event.EventBus

import ru.brilalin.audit.R
import ru.brilalin.audit.extensions.makeVisibleOrGone
import ru.brilalin.audit.fragments.BaseFragment

open abstract class BaseListFragment<M : Group> : BaseFragment(), BaseListView<M> {

    protected var adapter: GroupAdapter<ViewHolder> = GroupAdapter()

    /**
     * A property initializer does not run the setter, so the SwipeRefreshLayout keeps its
     * layout-defined enabled state until this is first assigned. Assigning before the view exists
     * throws.
     */
    protected var isSwipeToRefreshEnabled: Boolean = false
        set(value) {
            field = value
            this@BaseListFragment.requireView().findViewById<SwipeRefreshLayout>(R.id.list_swipe_to_refresh).apply {
                isEnabled = value
            }
        }

    override fun showData(data: List<M>) {
        // An empty list shows the container's stub and any other list shows its content. Either
        // way the swipe spinner is stopped.
        if (data.isEmpty())
            requireView().findViewById<LoadingViewGroup>(R.id.list_container_loading).showStub()
        else
            requireView().findViewById<LoadingViewGroup>(R.id.list_container_loading).showContent()

        requireView().findViewById<SwipeRefreshLayout>(R.id.list_swipe_to_refresh).apply {
            this.isRefreshing = false
        }

        // The adapter is fully replaced with no diffing, so every row is rebound on each call.
        adapter.clear()
        adapter.addAll(data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    /**
     * Runs from onViewCreated, so the view exists. An override that skips super leaves the
     * recycler without a layout manager or adapter, and it also leaves the refresh listener unset.
     */
    protected open fun initViews() {
        requireView().findViewById<RecyclerView>(R.id.list_recycler).apply {
            this.layoutManager = LinearLayoutManager(activity)
            this.adapter = this@BaseListFragment.adapter
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.list_swipe_to_refresh).apply {
            this.setOnRefreshListener {
                onSwipeToRefresh()
            }
            // The spinner colour is set only while the fragment is attached to an activity.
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
     * Any call stops the swipe spinner, even when isVisible is true, so the small bar is the only
     * network indicator.
     */
    open override fun setNWLoadingVisible(isVisible: Boolean) {
        requireView().findViewById<ProgressBar>(R.id.list_progress_small).makeVisibleOrGone(isVisible)
        requireView().findViewById<SwipeRefreshLayout>(R.id.list_swipe_to_refresh).isRefreshing = false
    }

    /**
     * Hiding calls showContent, so a stub shown by an earlier empty showData is replaced by the
     * content view.
     */
    open override fun setLocalLoadingVisible(isVisible: Boolean) {
        if (isVisible)
            requireView().findViewById<LoadingViewGroup>(R.id.list_container_loading).showLoading()
        else
            requireView().findViewById<LoadingViewGroup>(R.id.list_container_loading).showContent()

        requireView().findViewById<SwipeRefreshLayout>(R.id.list_swipe_to_refresh).isRefreshing = false
    }

    /**
     * The isRegistered check avoids registering twice, which EventBus rejects. Because the
     * fragment is removed in onPause, it gets events only while resumed.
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
     * Does nothing by default. It is called on each pull whenever swipe-to-refresh is enabled.
     */
    open fun onSwipeToRefresh() {

    }

    /**
     * This follows EventBus's main-thread handler naming. Any posted Location rebinds every row,
     * and the Location value itself is not read.
     */
    fun onEventMainThread(location: Location) {
        adapter.notifyDataSetChanged()
    }
}
