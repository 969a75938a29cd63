/*
 * Builds a spring-like curve that is linear up to input 0.3, then a linear ramp minus a bounce,
 * with the result divided by 0.3.
 */
package com.redmadrobot.animations.interpolator

import android.animation.TimeInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.LinearInterpolator

class SpringTimeInterpolator : TimeInterpolator {
    val linearPart = 0.3f
    val bounceInterpolator = BounceInterpolator()
    val linearInterpolator = LinearInterpolator()

    // m + (1 - m) * x - b(x), where x = (input - m) / (1 - m)
    private fun getScaledInterpolator(input: Float): Float {
        // For example, input 0.15 stays 0.15 here and becomes 0.5 after the division.
        return if (input < linearPart)
            linearInterpolator.getInterpolation(input)
        else {
            // Maps 0.3..1 onto 0..1; input 0.3 gives 0.3, so the final output is 1.
            val x = (input - linearPart) / (1 - linearPart)
            linearPart + (1 - linearPart) * x - bounceInterpolator.getInterpolation(x)
        }
    }

    override fun getInterpolation(input: Float): Float = getScaledInterpolator(input) / linearPart
}
