package com.redmadrobot.view.toggle

/**Интерфейс для родительской группы, на который повесят
 * колбэк событий для дочерней кнопки. Например, ToggleGroup
 **/
interface ChildToggleListener {
    /**
     * Called by a child button after it is clicked, or when it restores a toggled state.
     */
    fun onChildToggled(child: ToggleChildButton)
}
