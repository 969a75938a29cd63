package com.redmadrobot.animations

import android.animation.Animator

/**
 * Utility class for [Animator.AnimatorListener]
 * Use for override only desired methods
 */
abstract class AnimatorListener : Animator.AnimatorListener {

    /**
     * Empty defaults. onAnimationEnd is left abstract, so every subclass must implement it.
     */
    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
    }
}
