/*
 * Inflates view_reverse_progress_bar instead of the default layout; binding, label text and
 * colouring are all inherited unchanged.
 */
package ru.brilalin.audit.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import ru.brilalin.audit.R;

public class ReverseProgressView extends ProgressView {

    public ReverseProgressView(Context context) {
        super(context);
    }

    public ReverseProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResId() {
        // The layout must still contain pbProgress and tvProgress, which the inherited binding
        // requires.
        return R.layout.view_reverse_progress_bar;
    }
}
