/*
 * Provides static helpers that fall back to defaults for null or unparsable numbers. It also
 * reduces one map entry, whose value may be a collection, a string array or a plain object, to a
 * single string or null.
 */
package com.soldara.raven.util;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

public final class MiscUtils {
    /**
     * Returns defaultValue for null and for any text Long.parseLong rejects. For example "12"
     * gives 12, while "12.5" or "" gives the default.
     */
    public static long lv(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }

        try {
            return Long.parseLong(value);
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * if value is null returns propVal, else returns toCheck. Aka "null-coalescing"
     */
    public static long nn(@Nullable Long toCheck, long propVal) {
        return toCheck == null ? propVal : toCheck;
    }

    /**
     * Works the same as the Long overload; toCheck is unboxed only when it is non-null.
     */
    public static int nn(@Nullable Integer toCheck, int propVal) {
        return toCheck == null ? propVal : toCheck;
    }

    /**
     * if value is null returns propVal, else returns toCheck. Aka "null-coalescing"
     */
    @NotNull
    public static <T> T nnv(@Nullable T value, @NotNull T propVal) {
        return value == null ? propVal : value;
    }

    public static String nn(String value) {
        // Null becomes the empty string, so callers can use String methods without a null check.
        return value == null ? StringUtils.EMPTY : value;
    }

    public static long nnl(Long value) {
        // Null maps to 0 and any other value is unboxed.
        return value == null ? 0 : value;
    }

    @Nullable
    public static String getSingleParameter(@Nullable Map parameters, @Nullable String key) {
        // A null map or key gives null; otherwise the raw value under key is reduced to one
        // string.
        if (parameters == null || key == null) {
            return null;
        }
        return getSingleString(parameters.get(key));
    }
    
    @Nullable
    private static String getSingleString(Object value) {
        // Only the first element counts: ["a","b"] gives "a", and an empty collection or array
        // gives null. Any other non-null object goes through String.valueOf, so Integer 5 gives
        // "5". For an unordered collection, the first element is whatever its iterator yields
        // first.
        if (value instanceof Collection) {
            Collection c = (Collection) value;
            value = c.isEmpty() ? null : c.iterator().next();
        } else if (value instanceof String[]) {
            String[] s = (String[]) value;
            value = s.length == 0 ? null : s[0];
        }
        return value == null ? null : String.valueOf(value);
    }

}
