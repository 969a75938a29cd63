package ru.gk.commoncomponents.helpers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;

/**
 * Device identification sent with the auth requests.
 */
public class DeviceInfoHelper {

    /**
     * Settings.Secure.ANDROID_ID, or null when it cannot be read.
     */
    @Nullable
    public static String getUniqueDeviceId(@Nullable Context context) {
        if (context == null) {
            return null;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return StringHelper.isEmptyOrWhitespaced(androidId) ? null : androidId;
    }

    /**
     * Manufacturer and model, for example "Samsung SM-G960F" (from "samsung" and "SM-G960F"); the
     * manufacturer is not repeated when the model already starts with it. Null when neither is
     * known.
     */
    @Nullable
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (StringHelper.isEmptyOrWhitespaced(model)) {
            return StringHelper.isEmptyOrWhitespaced(manufacturer) ? null : capitalize(manufacturer);
        }
        if (StringHelper.isEmptyOrWhitespaced(manufacturer)
                || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String value) {
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }
}
