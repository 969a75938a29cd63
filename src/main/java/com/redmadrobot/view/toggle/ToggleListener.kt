/*
 * Receives the group and the id of its toggled child.
 */
package com.redmadrobot.view.toggle

interface ToggleListener {
    fun onToggled(parent: ToggleGroup, toggledId: Int)
}
