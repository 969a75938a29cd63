package com.redmadrobot.animations

import android.view.View

/**
 * Utility class for crossFade effect
 *
 * Use [invalidate] to set alpha in views
 *
 * @param first view on opposite side
 * @param second view opposite side
 */
@Suppress("MemberVisibilityCanBePrivate")
class AlphaSwitcher(private val first: View, private val second: View) {

    /**
     * Default initialization method
     */
    init {
        // Starts in the same state as invalidate(0f): first fully opaque, second hidden.
        first.alpha = 1f
        second.alpha = 0f
    }

    /**
     * Implementation of crossFade effect.
     *
     * 0f...0.5f - First view alpha == (1 - value)² and Second view alpha == 0
     * 0.5f...1f - Second view alpha == value² and First view alpha == 0
     */
    fun invalidate(value: Float) {
        val alpha = trim(value)
        // Squaring eases the fade. For example, 0.25 gives first 0.5625 and 0.75 gives second
        // 0.5625. Near 0.5 both views are at about 0.25 or below.
        if (value <= 0.5) {
            first.alpha = ((1 - alpha) * (1 - alpha))
            second.alpha = 0f
        } else {
            first.alpha = 0f
            second.alpha = (alpha * alpha)
        }
    }

    /**
     * Limit minimum and maximum of values
     *
     * @param value any value
     * @return value between 0 and 1
     */
    private fun trim(value: Float): Float {
        var newValue = value
        // Clamping keeps overshooting progress inside 0..1 so alpha never goes out of range.
        if (newValue < 0) newValue = 0f
        if (newValue > 1) newValue = 1f
        return newValue
    }
}
