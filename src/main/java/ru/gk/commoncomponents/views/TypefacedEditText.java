/*
 * Font loading for an EditText from the typeface attribute: both inflating constructors hand their
 * attribute set and default style to init, which reads the name, resolves it through FontCache and
 * applies it only when found. The context-only constructor reads no attributes, so it always keeps
 * the theme's font.
 */
package ru.gk.commoncomponents.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import ru.brilalin.audit.R;

/**
 * EditText with a font from res/font named by the typeface attribute of the TypefacedTextView
 * styleable (app:typeface="Roboto-Light"). Without the attribute it keeps the theme's font.
 */
public class TypefacedEditText extends AppCompatEditText {

    public TypefacedEditText(Context context) {
        super(context);
    }

    public TypefacedEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // AppCompat's editTextStyle is the default style, so a theme's edit text style can also
        // supply the typeface.
        init(attrs, android.support.v7.appcompat.R.attr.editTextStyle);
    }

    public TypefacedEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(@Nullable AttributeSet attrs, int defStyleAttr) {
        if (attrs == null) {
            return;
        }
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TypefacedTextView, defStyleAttr, 0);
        try {
            Typeface typeface = FontCache.get(getContext(), a.getString(R.styleable.TypefacedTextView_typeface));
            if (typeface != null) {
                setTypeface(typeface);
            }
        } finally {
            a.recycle();
        }
    }
}
