/*
 * ImageView whose measured height is its width multiplied by a stored ratio. The ratio comes from
 * the first attribute of the AspectRatioImageView styleable or from setHeightRatio. When the ratio
 * is zero or negative, onMeasure falls back to normal ImageView measuring.
 */
package ru.brilalin.audit.other;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.brilalin.audit.R;

public class AspectRatioImageView extends ImageView {

  private double mHeightRatio;

  public AspectRatioImageView(Context context) {
    super(context);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    parseAttributes(context, attrs);
  }

  private void parseAttributes(Context context, AttributeSet attrs) {
    // In the layout editor no attributes are read, so the ratio stays 0 and the preview measures
    // like a plain ImageView.
    if (isInEditMode()) {
      return;
    }
    TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView);
    double ratio = values.getFloat(0, 0);
    values.recycle();

    // A missing or zero attribute leaves the ratio at 0, which onMeasure treats as no ratio.
    if (ratio != 0) {
      setHeightRatio(ratio);
    }
  }

  public void setHeightRatio(double ratio) {
    // A layout pass is requested only when the value actually changes.
    if (ratio != mHeightRatio) {
      mHeightRatio = ratio;
      requestLayout();
    }
  }

  public double getHeightRatio() {
    return mHeightRatio;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (mHeightRatio > 0.0) {
      // set the image views size according to the given ratio
      int width = MeasureSpec.getSize(widthMeasureSpec);
      // The height is truncated, so width 300 with ratio 0.75 gives 225, and width 101 with ratio
      // 0.5 gives 50.
      int height = (int) (width * mHeightRatio);
      setMeasuredDimension(width, height);
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
