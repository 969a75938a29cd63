/*
 * String utilities: blank checks, MD5 hex digests, and plural-form lookup through the
 * PluralResources wrapper around Resources.
 */
package ru.gk.commoncomponents.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.PluralsRes;

import com.seppius.i18n.plurals.PluralResources;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringHelper {

    public static boolean isEmptyOrWhitespaced(String value) {
        // The regex must match the whole string, so "  \t" counts as empty while " a " does not.
        return value == null || value.length() == 0 || value.matches("\\s*");
    }

    public static String md5(String source) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so digests of non-ASCII input depend on
            // it.
            md.update(source.getBytes());
            byte[] bytes = md.digest();
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // OR-ing with 0x100 forces three hex digits and substring(1) drops the leading 1,
                // giving a zero-padded pair. For example, byte 0x0A becomes "10a" and then "0a",
                // so the digest is 32 lowercase hex characters.
                hex.append(Integer.toHexString(0x100 | (0xFF & bytes[i])).substring(1));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable, in which case the result is an empty string.
        return "";
    }

    @Nullable
    public static String getPluralString(@NonNull Context context, @PluralsRes int id, int count,
                                          Object ... formatArguments) {
        return getPluralString(context.getResources(), id, count, formatArguments);
    }

    @Nullable
    public static String getPluralString(@NonNull Resources resources, @PluralsRes int id, int count,
                                          Object ... formatArguments) {
        // If the wrapper cannot be constructed, the method returns null, hence the @Nullable
        // result.
        PluralResources pluralResources = null;
        try {
            pluralResources = new PluralResources(resources);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        if (pluralResources != null) {
            return pluralResources.getQuantityString(id, count, formatArguments);
        }
        return null;
    }
}
