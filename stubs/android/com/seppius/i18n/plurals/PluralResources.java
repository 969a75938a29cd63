// Stand-in for the seppius PluralResources helper (never published): hands on to Android's plurals.
package com.seppius.i18n.plurals;

import android.content.res.Resources;

public class PluralResources {
    private final Resources resources;

    public PluralResources(Resources resources) throws NoSuchMethodException {
        this.resources = resources;
    }

    public String getQuantityString(int id, int quantity, Object... formatArgs) {
        return resources.getQuantityString(id, quantity, formatArgs);
    }
}
