/*
 * Binds a dialog fragment's lifecycle to an MvpDelegate so subclasses can host injected
 * presenters: onCreate, onStart, onDestroyView and onSaveInstanceState forward to the delegate's
 * create, attach, detach and save calls. onDestroy releases presenters only when the fragment
 * really goes away, so they outlive configuration changes.
 */
package ru.brilalin.audit.presentation.base

import android.os.Build
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.View

import com.arellomobile.mvp.MvpDelegate

open class BaseDialogFragment : DialogFragment() {
    /**
     * Null until mvpDelegate is first read; every later lifecycle callback reuses this one
     * delegate.
     */
    private var mMvpDelegate: MvpDelegate<out BaseDialogFragment>? = null

    val mvpDelegate: MvpDelegate<*>
        get() {
            if (mMvpDelegate == null) {
                mMvpDelegate = MvpDelegate(this)
            }
            return mMvpDelegate!!
        }

    /**
     * The support library 28 Fragment has no requireView().
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mvpDelegate.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        mvpDelegate.onAttach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mvpDelegate.onDetach()
    }

    override fun onDestroy() {
        super.onDestroy()

        var removing = false

        // The ancestor walk runs only on API 17 and above; below that, removing stays false and
        // only isRemoving and the activity check decide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            var parent = parentFragment

            // Stops at the first ancestor whose isRemoving is true.
            while (!removing && parent != null) {
                removing = parent.isRemoving
                parent = parent.parentFragment
            }
        }

        // Release the presenters only when this fragment or a parent is removed or its activity is finishing
        if (removing || isRemoving || activity != null && activity!!.isFinishing) {
            mvpDelegate.onDestroy()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mvpDelegate.onSaveInstanceState(outState)
    }
}
