/*
 * Keeps at most one ToggleChildButton child toggled, and a click on the toggled button clears the
 * selection. On each layout pass the group registers itself as the parent of its button children.
 * Each child toggle then notifies the registered ToggleListeners with the id of the toggled child.
 */
package com.redmadrobot.view.toggle

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class ToggleGroup : LinearLayout, ChildToggleListener {

    var toggleListeners: MutableSet<ToggleListener> = mutableSetOf()

    constructor(context: Context?) : super(context) {}

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {}

    override fun onChildToggled(child: ToggleChildButton) {
        // The child still holds its state from before the click: true means it was already
        // selected, so the click clears every button.
        if (child.toggled) {
            unSelectAllChildren()
        } else {
            unSelectOtherChildren(child)
        }
        for (listener in toggleListeners) {
            // Listeners run after the states change, so the id they receive is the new selection,
            // or -1 when nothing is toggled.
            listener.onToggled(this, getToggledChildId())
        }
    }

    private fun unSelectAllChildren() {
        for (i in 0..childCount) {
            val child = getChildAt(i)
            if (child is ToggleChildButton) {
                child.toggled = false
            }
        }
    }

    private fun unSelectOtherChildren(toggledChild: ToggleChildButton) {
        for(i in 0..childCount) {
            val child = getChildAt(i)
            if (child == toggledChild) {
                toggledChild.toggled = true
            } else if (child is ToggleChildButton) {
                child.toggled = false
            }
        }
    }

    fun getToggledChildId(): Int {
        for(i in 0..childCount) {
            val child = getChildAt(i)
            if (child is ToggleChildButton && child.toggled) {
                return child.id
            }
        }
        return -1
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Runs on every layout pass, and each run replaces every button's click wrapper.
        initChildren()
    }

    private fun initChildren() {
        for (i in 0..childCount) {
            val child = getChildAt(i)
            if (child is ToggleChildButton) {
                child.initToggleChildhood(this)
            }
        }
    }

    fun addToggleListener(toggleListener: ToggleListener): Boolean = toggleListeners.add(toggleListener)

    fun removeToggleListener(toggleListener: ToggleListener): Boolean = toggleListeners.remove(toggleListener)
}
