package ru.gk.commoncomponents.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Loads the app's font resources (res/font) by the names the layouts and code use and keeps each
 * Typeface once loaded.
 */
final class FontCache {

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    private FontCache() {
    }

    /**
     * The name is turned into a resource name: lowercased, '-' and spaces become '_', and a
     * "fonts/" folder or a .ttf/.otf extension is dropped, so "Roboto-Medium" and
     * "fonts/Roboto-Medium.ttf" both load res/font/roboto_medium. Null when the name is empty or
     * no such font resource exists.
     */
    @Nullable
    static synchronized Typeface get(Context context, @Nullable String fontName) {
        String resourceName = toResourceName(fontName);
        if (resourceName == null) {
            return null;
        }

        Typeface typeface = typefaces.get(resourceName);
        if (typeface != null) {
            return typeface;
        }

        int fontId = context.getResources().getIdentifier(resourceName, "font", context.getPackageName());
        if (fontId == 0) {
            return null;
        }
        try {
            typeface = ResourcesCompat.getFont(context, fontId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            return null;
        }
        if (typeface != null) {
            typefaces.put(resourceName, typeface);
        }
        return typeface;
    }

    @Nullable
    private static String toResourceName(@Nullable String fontName) {
        if (fontName == null) {
            return null;
        }
        String name = fontName.trim();
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        String lowerCased = name.toLowerCase(Locale.US);
        if (lowerCased.endsWith(".ttf") || lowerCased.endsWith(".otf")) {
            lowerCased = lowerCased.substring(0, lowerCased.length() - 4);
        }
        lowerCased = lowerCased.replace('-', '_').replace(' ', '_');
        return lowerCased.isEmpty() ? null : lowerCased;
    }
}
