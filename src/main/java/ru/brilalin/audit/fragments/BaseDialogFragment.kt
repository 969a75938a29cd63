package ru.brilalin.audit.fragments

import android.content.Context
import android.view.inputmethod.InputMethodManager
import ru.brilalin.audit.datamanager.DataManager

/**
 * Base of the app's dialog fragments: the Moxy delegate of presentation.base.BaseDialogFragment,
 * DataManager at hand and keyboard hiding.
 */
open class BaseDialogFragment : ru.brilalin.audit.presentation.base.BaseDialogFragment() {
    @JvmField
    protected var dataManager = DataManager

    protected fun hideSoftKeyboard() {
        val view = activity?.currentFocus ?: view ?: return
        val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
