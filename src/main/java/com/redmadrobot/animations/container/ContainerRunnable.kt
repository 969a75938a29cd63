/*
 * Stores SwitchableRunnables per view; clear disables the runnable before dropping it, so a later
 * run call does nothing.
 */
package com.redmadrobot.animations.container

class ContainerRunnable : ContainerAbstract<SwitchableRunnable>() {
    override fun clear(key: String?) {
        if (key == null || !containsKey(key))
            return

        val runnable = get(key)
        if (runnable != null) {
            runnable.disable()
            remove(key)
        }
    }
}
