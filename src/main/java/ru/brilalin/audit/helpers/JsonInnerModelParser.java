package ru.brilalin.audit.helpers;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import ru.gk.commoncomponents.helpers.StringHelper;

/**
 * Parses a nested model that a model keeps as a raw JSON string.
 */
public class JsonInnerModelParser {

    private static final Gson GSON = new Gson();

    /**
     * Null for a null, blank, "null" or malformed string.
     */
    @Nullable
    public static <T> T parseModel(@Nullable String json, TypeToken<T> typeToken) {
        if (StringHelper.isEmptyOrWhitespaced(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, typeToken.getType());
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
