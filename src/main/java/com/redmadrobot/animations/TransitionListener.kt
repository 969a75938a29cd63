/*
 * Gives LayoutTransition.TransitionListener empty default callbacks, so a subclass overrides only
 * what it needs, as runAfterAnimateLayoutChangesEnd does with endTransition.
 */
package com.redmadrobot.animations

import android.animation.LayoutTransition
import android.view.View
import android.view.ViewGroup

/**
 * Utility class for [LayoutTransition.TransitionListener]
 * Use for override only desired methods
 */
abstract class TransitionListener : LayoutTransition.TransitionListener {

    override fun startTransition(
        transition: LayoutTransition,
        container: ViewGroup,
        view: View,
        transitionType: Int
    ) {
    }

    /**
     * No-op by default; overriding it is how a caller runs code once a layout change finishes.
     */
    override fun endTransition(
        transition: LayoutTransition,
        container: ViewGroup,
        view: View,
        transitionType: Int
    ) {
    }
}
