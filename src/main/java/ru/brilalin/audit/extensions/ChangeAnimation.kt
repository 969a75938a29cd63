/*
 * Defines preset fragment transition styles. Each constant's apply sets the enter, exit, pop-enter
 * and pop-exit animations on a transaction and returns that transaction for chaining.
 */
package ru.brilalin.audit.extensions

import android.support.v4.app.FragmentTransaction
import ru.brilalin.audit.R

enum class ChangeAnimation{
    FADE{
        override fun apply(fragmentTransaction: FragmentTransaction):FragmentTransaction{
            return fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
        }
    },
    SLIDE{
        override fun apply(fragmentTransaction: FragmentTransaction): FragmentTransaction{
            // Forward moves enter from the right and exit to the left, and popping the back stack
            // reverses the direction.
            return fragmentTransaction.setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right)
        }
    };

    abstract fun apply(fragmentTransaction: FragmentTransaction):FragmentTransaction
}
