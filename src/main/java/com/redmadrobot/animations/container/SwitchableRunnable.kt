/*
 * Wraps a Runnable that can be switched off: after disable, run does nothing, and a null runnable
 * never runs.
 */
package com.redmadrobot.animations.container

class SwitchableRunnable(private val runnable: Runnable?) : Runnable {
    private var isEnable: Boolean = true

    fun disable() {
        isEnable = false
    }

    override fun run() {
        if (runnable != null && isEnable) {
            runnable.run()
        }
    }
}
