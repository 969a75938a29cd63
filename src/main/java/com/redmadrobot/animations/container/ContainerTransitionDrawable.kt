/*
 * Stores TransitionDrawables per view; clear calls resetTransition on the drawable before removing
 * the entry, and ignores null or unknown keys.
 */
package com.redmadrobot.animations.container

import android.graphics.drawable.TransitionDrawable

class ContainerTransitionDrawable : ContainerAbstract<TransitionDrawable>() {
    override fun clear(key: String?) {
        if (key == null || !containsKey(key))
            return

        val drawable = get(key)
        if (drawable != null) {
            drawable.resetTransition()
            remove(key)
        }
    }
}
