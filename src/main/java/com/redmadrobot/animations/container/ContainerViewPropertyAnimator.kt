/*
 * Stores each view's ViewPropertyAnimator paired with a caller-given id, so callers can check
 * whether the same operation is already recorded for a view. clear detaches the listener and
 * cancels the animator before removing the entry.
 */
package com.redmadrobot.animations.container

import android.view.View
import android.view.ViewPropertyAnimator

class ContainerViewPropertyAnimator : ContainerAbstract<SmallContainer<ViewPropertyAnimator>>() {
    override fun clear(key: String?) {
        if (key == null || !containsKey(key))
            return

        val container = get(key)
        if (container != null) {
            // The listener is detached first so that cancel does not deliver callbacks to it.
            container.operation.setListener(null)
            container.operation.cancel()
            remove(key)
        }
    }

    /**
     * True only when the view has an entry whose id equals the given one; a null view or a missing
     * entry gives false.
     */
    fun isHaveEqualOperation(view: View?, id: String): Boolean {
        if (view == null)
            return false

        val key = getKey(view)
        if (key == null || !containsKey(key))
            return false

        val container = get(key)
        return container?.id == id
    }

    fun put(view: View?, id: String, any: ViewPropertyAnimator?) {
        put(getKey(view), id, any)
    }

    fun put(key: String?, id: String, any: ViewPropertyAnimator?) {
        if (any == null)
            return

        // A null animator or key leaves any existing entry untouched.
        if (key != null) {
            getMap().put(key, SmallContainer(id, any))
        }
    }
}
