/*
 * Blends two interpolators by averaging their outputs for the same input; for example, outputs 0.5
 * and 0.9 give 0.7.
 */
package com.redmadrobot.animations.interpolator

import android.animation.TimeInterpolator

class AverageTimeInterpolator(
    val firstInterpolator: TimeInterpolator,
    val secondInterpolator: TimeInterpolator
) : TimeInterpolator {
    override fun getInterpolation(input: Float): Float {
        val firstPart = firstInterpolator.getInterpolation(input)
        val secondPart = secondInterpolator.getInterpolation(input)
        return (firstPart + secondPart) / 2
    }
}
