package ru.brilalin.audit.helpers;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

public class DrawableHelper {

    /**
     * Функция наложения цвета на иконку для программной окраски картинок
     *
     * @param drawable иконка
     * @param color    цвет, который нужно наложить
     * @return окрашенная иконка
     */
    public static Drawable getTintedDrawable(Drawable drawable, int color) {
        // The tint goes on the wrapped drawable, so callers must use the returned object.
        Drawable wrapDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapDrawable, color);
        // SRC_ATOP paints the color only over the icon's opaque pixels, so its shape and
        // transparency stay.
        DrawableCompat.setTintMode(wrapDrawable, PorterDuff.Mode.SRC_ATOP);

        return wrapDrawable;
    }

    /**
     * То же самое, что и getTintedDrawable, только вместо цвета передается ColorStateList
     *
     * @param drawable    иконка
     * @param colorStates список цветов по состояниям
     * @return окрашенная иконка
     */
    public static Drawable getTintedDrawable(Drawable drawable, ColorStateList colorStates) {
        Drawable wrapDrawable = DrawableCompat.wrap(drawable);
        // The color is picked from the list by the drawable's current state.
        DrawableCompat.setTintList(wrapDrawable, colorStates);
        DrawableCompat.setTintMode(wrapDrawable, PorterDuff.Mode.SRC_ATOP);

        return wrapDrawable;
    }
}
