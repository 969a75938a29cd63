// Stand-in for EasyPrefs 1.8+ (only 1.7 is served, without the ordered sets): the members this app
// calls, over one SharedPreferences file.
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Prefs {
    private static SharedPreferences preferences;

    private static SharedPreferences get() {
        if (preferences == null) {
            throw new IllegalStateException("Prefs.Builder().build() was not called");
        }
        return preferences;
    }

    public static int getInt(String key, int defValue) {
        return get().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        get().edit().putInt(key, value).apply();
    }

    public static double getDouble(String key, double defValue) {
        return Double.longBitsToDouble(get().getLong(key, Double.doubleToRawLongBits(defValue)));
    }

    public static void putDouble(String key, double value) {
        get().edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public static Set<String> getOrderedStringSet(String key, Set<String> defValue) {
        SharedPreferences prefs = get();
        if (!prefs.contains(key + "#LENGTH")) {
            return defValue;
        }
        Set<String> set = new LinkedHashSet<>();
        int length = prefs.getInt(key + "#LENGTH", 0);
        for (int i = 0; i < length; i++) {
            set.add(prefs.getString(key + "[" + i + "]", null));
        }
        return set;
    }

    public static void putOrderedStringSet(String key, Set<String> value) {
        SharedPreferences prefs = get();
        SharedPreferences.Editor editor = prefs.edit();
        int old = prefs.getInt(key + "#LENGTH", 0);
        for (int i = 0; i < old; i++) {
            editor.remove(key + "[" + i + "]");
        }
        int i = 0;
        for (String s : value) {
            editor.putString(key + "[" + i++ + "]", s);
        }
        editor.putInt(key + "#LENGTH", i).apply();
    }

    public static class Builder {
        private Context context;
        private String name;
        private int mode = Context.MODE_PRIVATE;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setPrefsName(String name) {
            this.name = name;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setUseDefaultSharedPreference(boolean useDefault) {
            if (useDefault) {
                name = null;
            }
            return this;
        }

        /**
         * With no name set, this stub opens "<package>_preferences", and
         * setUseDefaultSharedPreference(true) clears any name; EasyPrefs opens a file named after
         * the package, and setUseDefaultSharedPreference(true) adds "_preferences" to the chosen
         * name.
         */
        public void build() {
            preferences = context.getSharedPreferences(
                    name != null ? name : context.getPackageName() + "_preferences", mode);
        }
    }
}
