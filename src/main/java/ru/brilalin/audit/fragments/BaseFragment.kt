/*
 * Base fragment that handles three things: Rx subscriptions across the lifecycle, an optional
 * progress bar, and calls to the host activity. The subscriptions field is refreshed through
 * RxUtils in onViewCreated and onResume and passed to RxUtils for unsubscription in onPause. So
 * work added to it between a resume and a pause does not outlive that pause. The progress bar is a
 * LinearLayout with id progress_bar that a subclass layout may or may not include. Every helper
 * that touches it does nothing when it is missing or the view is null.
 */
package ru.brilalin.audit.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBar
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

import com.arellomobile.mvp.MvpAppCompatFragment

import ru.brilalin.audit.R
import ru.brilalin.audit.datamanager.DataManager
import ru.brilalin.audit.extensions.makeGone
import ru.brilalin.audit.extensions.makeVisible
import ru.brilalin.audit.fragments.mission.TaskDescriptionDialogFragment
import ru.brilalin.audit.helpers.RxUtils
import ru.brilalin.audit.other.InfoMessageManager
import ru.gk.commoncomponents.helpers.StringHelper

import rx.subscriptions.CompositeSubscription

abstract class BaseFragment : MvpAppCompatFragment() {
    protected var dataManager = DataManager
    /**
     * can be used for subscription management
     */
    protected var subscriptions = CompositeSubscription()
    /**
     * Set in onAttach to an ActivityDelegateWrapper, never to the activity itself. onDetach
     * depends on that for its cast.
     */
    protected lateinit var activityDelegate: ActivityCallbacksDelegate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        subscriptions = RxUtils.getNewCompositeSubIfUnsubscribed(subscriptions)
        // On restore, the saved visibility is applied again. GONE is used if the key is absent,
        // for example when the state was saved while the view had no progress bar.
        if (savedInstanceState != null && view!!.findViewById<LinearLayout>(R.id.progress_bar) != null) {
            val progressBarVisibility = savedInstanceState.getInt(KEY_PROGRESS_BAR_VISIBILITY, View.GONE)
            view!!.findViewById<LinearLayout>(R.id.progress_bar).visibility = progressBarVisibility
        }
    }

    abstract fun fragmentTitle(): String

    /**
     * The support library 28 Fragment has no requireView().
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")

    override fun onPause() {
        super.onPause()
        // This runs on every pause. The composite is renewed in onResume and onViewCreated.
        RxUtils.unsubscribeIfNotNull(subscriptions)
    }

    override fun onResume() {
        super.onResume()
        subscriptions = RxUtils.getNewCompositeSubIfUnsubscribed(subscriptions)
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // A host activity that does not implement ActivityCallbacksDelegate gets a wrapper around
        // null. Calls through activityDelegate then do nothing instead of throwing.
        activityDelegate = try {
            ActivityDelegateWrapper(activity as ActivityCallbacksDelegate)
        } catch (e: ClassCastException) {
            ActivityDelegateWrapper(null)
        }

    }

    override fun onDetach() {
        super.onDetach()
        (activityDelegate as ActivityDelegateWrapper).delegate = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written under the same condition that onViewCreated checks before reading it back.
        if (view != null && view!!.findViewById<LinearLayout>(R.id.progress_bar) != null) {
            val progressBarVisibility = view!!.findViewById<LinearLayout>(R.id.progress_bar).visibility
            outState.putInt(KEY_PROGRESS_BAR_VISIBILITY, progressBarVisibility)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val fragmentManager = childFragmentManager
        // Passes each result on to the child fragments. A null list ends the method early, and
        // null entries are skipped.
        val fragments = fragmentManager.fragments ?: return
        for (f in fragments) {
            f?.onActivityResult(requestCode, resultCode, data)
        }
    }

    open fun showProgressBar() {
        // Needs the fragment to be attached, because getString reads from its resources.
        showProgressBar(getString(R.string.info_message_loading_in_progress))
    }

    open fun showProgressBar(text: String) {
        if (view != null && view!!.findViewById<LinearLayout>(R.id.progress_bar) != null) {
            // The label is optional: if the progress bar has no progress_bar_text child, only the
            // visibility changes.
            view!!.findViewById<LinearLayout>(R.id.progress_bar).findViewById<TextView>(R.id.progress_bar_text)?.text = text
            view!!.findViewById<LinearLayout>(R.id.progress_bar).makeVisible()
        }
    }

    open fun hideProgressBar() {
        if (view != null && view!!.findViewById<LinearLayout>(R.id.progress_bar) != null) {
            view!!.findViewById<LinearLayout>(R.id.progress_bar).makeGone()
        }
    }

    fun showInfoMessage(message: String?) {
        // Null, empty or whitespace-only messages are dropped, and so are calls made while
        // detached.
        if (message != null && activity != null && !StringHelper.isEmptyOrWhitespaced(message)) {
            InfoMessageManager.showInfoMessage(message)
        }
    }

    fun showInfoMessage(@StringRes resourceId: Int) {
        if (activity != null) {
            InfoMessageManager.showInfoMessage(resourceId)
        }
    }

    protected fun hideSoftKeyboard() {
        if (activity != null) {
            // With a focused view, the keyboard is hidden using that view's window token.
            // Otherwise, the window's soft input mode is set to always hidden.
            if (activity!!.currentFocus != null) {
                val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(activity!!.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            } else {
                activity!!.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            }
        }
    }

    protected fun showSoftKeyboard(view: View) {
        if (activity != null) {
            val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    open fun showInfoPopupDialog(text: String) {
        showInfoPopupDialog(text, null)
    }

    fun showInfoPopupDialog(text: String, photos: java.util.ArrayList<String>?) {
        // Shows nothing when there is no fragment manager, for example before attach or after
        // detach.
        if (fragmentManager == null) return
        TaskDescriptionDialogFragment.showTaskDescriptionDialog(fragmentManager!!, text, photos)
    }

    open fun handleBackButtonPress(): Boolean {
        return false
    }

    interface ActivityCallbacksDelegate {
        val activityActionBar: ActionBar?
        val drawerLayout: DrawerLayout?

        fun displayContentFragment(fragment: Fragment)

        fun displayContentFragment(fragment: Fragment, name: String?)
    }

    /**
     * Each method forwards to delegate only while it is non-null. The two properties are read
     * once, when the wrapper is built, so they keep those values after onDetach clears delegate.
     */
    class ActivityDelegateWrapper(var delegate: ActivityCallbacksDelegate?) : ActivityCallbacksDelegate {

        override val activityActionBar = delegate?.activityActionBar
        override val drawerLayout = delegate?.drawerLayout

        override fun displayContentFragment(fragment: Fragment) {
            delegate?.displayContentFragment(fragment)
        }

        override fun displayContentFragment(fragment: Fragment, name: String?) {
            delegate?.displayContentFragment(fragment, name)
        }
    }

    companion object {
        const val KEY_PROGRESS_BAR_VISIBILITY = "key_progress_bar_visibility"
        const val KEY_CONTENT_VISIBILITY = "key_content_visibility"
    }
}
