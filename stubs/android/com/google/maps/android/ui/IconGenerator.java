// Stand-in for android-maps-utils 0.5 (the served AAR needs the real Maps classes): only the members this app calls.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

/**
 * Draws a background (a white rounded box unless replaced, null for none) with a content view on
 * top into a bitmap. The content is a TextView until setContentView replaces it; makeIcon(text)
 * sets the text when the content is a TextView.
 */
public class IconGenerator {

    private final Context context;
    private View contentView;
    private TextView textView;
    private Drawable background;

    public IconGenerator(Context context) {
        this.context = context;
        float density = context.getResources().getDisplayMetrics().density;
        int padding = Math.round(6 * density);
        textView = new TextView(context);
        textView.setTextColor(Color.BLACK);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        contentView = textView;
        GradientDrawable box = new GradientDrawable();
        box.setColor(Color.WHITE);
        box.setCornerRadius(4 * density);
        box.setStroke(Math.max(1, Math.round(density)), Color.GRAY);
        background = box;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
        this.textView = contentView instanceof TextView ? (TextView) contentView : null;
    }

    public Bitmap makeIcon(CharSequence text) {
        if (textView != null) textView.setText(text);
        return makeIcon();
    }

    public Bitmap makeIcon() {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        contentView.measure(unspecified, unspecified);
        int contentWidth = contentView.getMeasuredWidth();
        int contentHeight = contentView.getMeasuredHeight();
        contentView.layout(0, 0, contentWidth, contentHeight);

        Rect padding = new Rect();
        if (background != null) background.getPadding(padding);
        int width = Math.max(1, contentWidth + padding.left + padding.right);
        int height = Math.max(1, contentHeight + padding.top + padding.bottom);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }
        canvas.translate(padding.left, padding.top);
        contentView.draw(canvas);
        return bitmap;
    }
}
