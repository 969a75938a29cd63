/*
 * Shows a PIN as a row of dot placeholders in a TextView, while the typed characters live in an
 * EditText from the inflated layout. Each text change in the EditText runs processInput, which
 * rebuilds the colored output, and then passes the callback on to the watchers added through
 * addTextChangeListener. Touching the output focuses the EditText and asks for the keyboard, so
 * the TextView serves as the visible face of the field. The attributes read in init set the colors
 * and the digit count, and a length filter holds the input to that count.
 */
package com.redmadrobot.view.pin

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.redmadrobot.view.R
import com.redmadrobot.view.utils.TextWatcherAdapter

class PinView(context: Context, attrs: AttributeSet?, defStyle: Int)
    : FrameLayout(context, attrs, defStyle) {

    private val DEFAULT_PASSIVE_COLOR: Int = Color.GRAY
    private val DEFAULT_ACTIVE_COLOR : Int = Color.BLACK
    private val DEFAULT_LENGTH       : Int = 4

    private var passiveColor : Int    = DEFAULT_PASSIVE_COLOR
    private var activeColor  : Int    = DEFAULT_ACTIVE_COLOR
    /**
     * The placeholder character: processInput strips it from incoming text, and getPoints repeats
     * it for padding.
     */
    private val point        : String = "•"

    private var currentInputString  : String  = ""

    /**
     * First built from the default length in the primary init block, then rebuilt once the length
     * attribute is read and again on every processInput call.
     */
    private var currentOutputString : String
    private var length              : Int = DEFAULT_LENGTH

    /**
     * Being a set, it registers a watcher only once even if it is added twice, and the add and
     * remove results report whether the set changed.
     */
    private var textWatchers: MutableSet<TextWatcher> = mutableSetOf()

    private lateinit var output: TextView
    private lateinit var input: EditText

    init {
        currentOutputString = getPoints(length)
        LayoutInflater.from(context).inflate(R.layout.pin_view_include, this, true)
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?)
            : this(context, attrs, 0)

    private fun init(context: Context, attrs: AttributeSet?) {
        // In the layout editor preview the method stops here, so no attributes or listeners are
        // applied and the lateinit views stay unassigned.
        if (isInEditMode)
            return

        output = findViewById<TextView>(R.id.pins_view_include_text_output)
        input = findViewById<EditText>(R.id.pins_view_include_edit_text_input)

        var ta: TypedArray? = null
        try {
            ta = context.obtainStyledAttributes(attrs, R.styleable.PinView)

            // Color.WHITE (-1) marks an attribute that was not set
            activeColor = ta?.getColor(R.styleable.PinView_pv_active_color, Color.WHITE) ?: DEFAULT_ACTIVE_COLOR
            passiveColor = ta?.getColor(R.styleable.PinView_pv_passive_color, Color.WHITE) ?: DEFAULT_PASSIVE_COLOR
            activeColor = if (activeColor != Color.WHITE) activeColor else DEFAULT_ACTIVE_COLOR
            passiveColor = if (passiveColor != Color.WHITE) passiveColor else DEFAULT_PASSIVE_COLOR
            // The field's current value, DEFAULT_LENGTH, is passed as the fallback, so a missing
            // attribute keeps the default.
            length = ta?.getInt(R.styleable.PinView_pv_length, length) ?: DEFAULT_LENGTH

            currentOutputString = getPoints(length)
            input.filters = arrayOf(InputFilter.LengthFilter(length))
        } finally {
            ta?.recycle()
        }

        input.addTextChangedListener(object: TextWatcherAdapter() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // processInput runs before the external watchers are called, so getText already
                // returns the new value inside their onTextChanged.
                processInput(s.toString())
                super.onTextChanged(s, start, before, count)
                for (textWatcher in textWatchers) {
                    textWatcher.onTextChanged(s, start, before, count)
                }
            }
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                for (textWatcher in textWatchers) {
                    textWatcher.afterTextChanged(s)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                super.beforeTextChanged(s, start, count, after)
                for (textWatcher in textWatchers) {
                    textWatcher.beforeTextChanged(s, start, count, after)
                }
            }
        })
        // Setting the current text again fires onTextChanged once, so processInput paints the
        // first placeholder row before any typing.
        input.setText(input.text)

        output.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Consumes every touch on the output and returns true, so the TextView itself
                // handles nothing else.
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                input.requestFocus()
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
                return true
            }
        })
        output.typeface = Typeface.MONOSPACE
    }

    /**
     * For a zero or negative count the range 1..count is empty, and the result is the empty
     * string.
     */
    private fun getPoints(count: Int) : String {
        var result = ""
        for (i in 1..count) {
            result += point
        }
        return result
    }

    fun processInput(input: String) {
        // With length 4, input "12" becomes the output "12••", colored active over 0..2 and
        // passive over 2..4.
        currentInputString = input.replace(point, "")
        val length = currentInputString.length

        currentOutputString = currentInputString + getPoints(this.length - length)
        val spannableString = SpannableString(currentOutputString)

        // Skipped when every slot is filled; the active span below is likewise skipped for empty
        // input, so no zero-width span is ever set.
        if (length != this.length) {
            spannableString.setSpan(
                    ForegroundColorSpan(passiveColor),
                    length,
                    this.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        if (length != 0) {
            spannableString.setSpan(
                    ForegroundColorSpan(activeColor),
                    0,
                    length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        output.text = spannableString
    }

    fun setText(value: String) {
        output.text = value
    }
    fun getText(): String = currentInputString
    fun addTextChangeListener(textWatcher: TextWatcher): Boolean = textWatchers.add(textWatcher)
    fun removeTextChangeListener(textWatcher: TextWatcher): Boolean = textWatchers.remove(textWatcher)
    fun setTypeface(typeface: Typeface) {output.typeface = typeface}
    fun setTextSize(textSize: Float) {output.textSize = textSize}

}
