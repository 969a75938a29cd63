/*
 * Stores ValueAnimators per view; clear cancels the animator before removing the entry, and
 * ignores null or unknown keys.
 */
package com.redmadrobot.animations.container

import android.animation.ValueAnimator

class ContainerValueAnimator : ContainerAbstract<ValueAnimator>() {
    override fun clear(key: String?) {
        if (key == null || !containsKey(key))
            return

        val operation = get(key)
        if (operation != null) {
            operation.cancel()
            remove(key)
        }
    }
}
