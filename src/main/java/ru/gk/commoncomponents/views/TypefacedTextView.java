package ru.gk.commoncomponents.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import ru.brilalin.audit.R;

/**
 * TextView with a font from res/font, given by name: in the layout with the typeface attribute
 * (app:typeface="Roboto-Light") or at run time with setTypeface(String).
 */
public class TypefacedTextView extends AppCompatTextView {

    public TypefacedTextView(Context context) {
        super(context);
    }

    public TypefacedTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TypefacedTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(@Nullable AttributeSet attrs, int defStyleAttr) {
        if (attrs == null) {
            return;
        }
        // The app's R: its styleable holds the attr ids aapt gave this build.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TypefacedTextView, defStyleAttr, 0);
        try {
            String fontName = a.getString(R.styleable.TypefacedTextView_typeface);
            if (fontName != null) {
                setTypeface(fontName);
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * Sets the font by its name, e.g. "Roboto-Medium" for res/font/roboto_medium. An unknown
     * name leaves the current font.
     */
    public void setTypeface(String fontName) {
        Typeface typeface = FontCache.get(getContext(), fontName);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
