/*
 * A Button with an extra toggled drawable state, which it adds in onCreateDrawableState and keeps
 * across saved state. The listener given to setOnClickListener runs only after initToggleChildhood
 * installs a wrapper that calls it and then the parent's onChildToggled. On restore, a saved
 * toggled state is routed through a ChildToggleListener parent, when there is one, so the parent
 * can untoggle the other buttons.
 */
package com.redmadrobot.view.toggle

import android.content.Context
import android.content.res.TypedArray
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.Button

import com.redmadrobot.view.R

import kotlin.jvm.JvmField

/**Сама кнопка. Отличается от обычной кнопки тем, что у нее
 * появляется дополнительный drawable state -- Является ли кнопка
 * нажатоей. Ведет себя стандартно, но если на нее повесить обычный
 * onClickListener, то он работать не будет. Если дополнительно
 * назначить кнопке родителя (ChildToggleListener) через вызов
 * initToggleChildhood(parent: ChildToggleListener), то будет работать
 * и он и колбэк родителя
 *
 * Связана с ToggleGroup -- обработчиком событий.
 *
 * Сохраняет свое состояние.
 **/

class ToggleChildButton : Button {
    /**
     * Holds the listener from setOnClickListener; it runs only inside the wrapper installed by
     * initToggleChildhood.
     */
    var clickListener: View.OnClickListener? = null

    var toggled: Boolean = false
        set(value) {
            // Returning early on an unchanged value skips a needless drawable state refresh.
            if (field == value)
                return

            field = value
            refreshDrawableState()
        }

    companion object {
        private val STATE_TOGGLED = intArrayOf( R.attr.tcb_toggled )
    }

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        // With no attributes, as with the one-argument constructor, toggled stays false.
        if (isInEditMode || attrs == null)
            return

        var ta: TypedArray? = null
        try {
            ta = context.obtainStyledAttributes(attrs,
                    R.styleable.ToggleChildButton)

            toggled = ta.getBoolean(R.styleable.ToggleChildButton_tcb_toggled, false)

        } finally {
            if (ta != null)
                ta.recycle()
        }
    }

    fun initToggleChildhood(parent: ChildToggleListener) {
        // Calls super directly because the overridden setOnClickListener only stores the listener;
        // calling this again replaces the earlier wrapper.
        super.setOnClickListener {
            clickListener?.onClick(it)
            parent.onChildToggled(this)
        }
    }

    override fun setOnClickListener(l: View.OnClickListener?) {
        clickListener = l
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray? {
        if (toggled) {
            // Asks for one extra slot so that mergeDrawableStates has room for the toggled state.
            val drawableState = super.onCreateDrawableState(extraSpace + 1)
            mergeDrawableStates(drawableState, STATE_TOGGLED)
            return drawableState
        } else {
            return super.onCreateDrawableState(extraSpace)
        }
    }


    override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()
        val state = SavedState(superState)
        state.toggled = toggled

        return state
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        if (state !is SavedState)  {
            super.onRestoreInstanceState(state)
            return
        }

        super.onRestoreInstanceState(state.superState);
        val parent = parent
        if (state.toggled && parent is ChildToggleListener) {
            // Clearing the flag first makes a ToggleGroup parent take its unSelectOtherChildren
            // branch, which sets this button back to true, untoggles the others and notifies the
            // listeners.
            toggled = false
            (parent as ChildToggleListener).onChildToggled(this)
        } else {
            toggled = state.toggled
        }
    }

    class SavedState : View.BaseSavedState {
        var toggled: Boolean = false

        constructor(superState: Parcelable) : super(superState)

        private constructor(inState: Parcel) : super(inState) {
            // The flag is stored as an int, 1 for true and 0 for false, to match writeToParcel.
            toggled = inState.readInt() == 1
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(if (toggled) 1 else 0)
        }

        companion object {
            @JvmField val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(input: Parcel): SavedState {
                    return SavedState(input)
                }

                override fun newArray(size: Int): Array<SavedState?>
                {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
