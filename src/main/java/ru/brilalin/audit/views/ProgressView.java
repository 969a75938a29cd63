/*
 * Lays out a progress bar and a text label, keeps the max and progress fields in step with them,
 * and tints the bar. Subclasses change only the inflated layout through getLayoutResId. setMax and
 * setValue both refresh the label and bar and then call updateColor. The colorByProgress flag,
 * read from attributes, decides whether the tint depends on progress.
 */
package ru.brilalin.audit.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import ru.brilalin.audit.R;

/**
 * progress view
 */

public class ProgressView extends LinearLayout {

    @BindView(R.id.pbProgress)
    ProgressBar progressBar;
    @BindView(R.id.tvProgress)
    TextView tvProgress;

    private int max = 100;
    private int progress = 0;

    private boolean colorByProgress;

    public ProgressView(Context context) {
        super(context);
        init(null);
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(@Nullable AttributeSet attrs) {
        // Inflating into this view must come before binding, because ButterKnife looks up the bar
        // and label among the inflated children.
        LayoutInflater.from(getContext()).inflate(getLayoutResId(), this);
        ButterKnife.bind(this);

        final TypedArray progressViewStyle = getContext().obtainStyledAttributes(attrs, R.styleable.ProgressView);
        // Index 0 of the ProgressView styleable is read; with no attributes the flag stays false.
        colorByProgress = progressViewStyle.getBoolean(0, false);
        progressViewStyle.recycle();
    }

    public void setMax(int max) {
        this.max = max;
        progressBar.setMax(max);
        // Re-applying the stored progress rewrites the label with the new max.
        setValue(progress);
        updateColor();
    }

    public void setValue(int progress) {
        this.progress = progress;
        progressBar.setIndeterminate(false);
        tvProgress.setText(getContext().getString(R.string.progress_view_text, progress, max));
        progressBar.setProgress(progress);
        updateColor();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    public void updateColor() {
        int colorId;
        // Blue when colouring is off, or when nothing is done out of a non-zero max; otherwise
        // green when progress equals max and orange when it differs. Example: with the flag on,
        // max 0 and progress 0 give green.
        if (progress == 0 && max != 0 || !colorByProgress) colorId = R.color.blue_text_color;
        else colorId = max == progress ? R.color.green_progressbar_color : R.color.orange_progressbar_color;

        Drawable progressDrawable = progressBar.getProgressDrawable();
        progressDrawable.setColorFilter(getResources().getColor(colorId), PorterDuff.Mode.SRC_ATOP);
    }

    protected int getLayoutResId() {
        return R.layout.view_progress_bar;
    }
}
