/*
 * Extends the compat spinner so that, while a click is being performed, it reports position 0 as
 * the selection, and records whether the user has touched it. The touch listener set up by every
 * constructor raises a flag that isTouched reports. performClick lowers mToggleFlag around the
 * base click, so getSelectedItemPosition answers 0 only during that call.
 */
package ru.brilalin.audit.views;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Spinner with hint
 */

public class HintedSpinner extends AppCompatSpinner {

    private boolean mToggleFlag = true;
    private boolean isTouched = false;

    public HintedSpinner(Context context) {
        super(context);
        setupView();
    }

    public HintedSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView();
    }

    public HintedSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView();
    }

    private void setupView() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isTouched = true;
                // Returning false leaves the event unconsumed, so the spinner's normal touch
                // handling still runs after the flag is set.
                return false;
            }
        });
    }

    @Override
    public int getSelectedItemPosition() {
        if (!mToggleFlag)
            return 0;
        else
            return super.getSelectedItemPosition();
    }

    @Override
    public boolean performClick() {
        mToggleFlag = false;
        boolean result = super.performClick();
        mToggleFlag = true;
        return result;
    }

    public boolean isTouched() {
        return isTouched;
    }
}
