package com.soldara.raven.customfield;

import java.util.Collection;
import java.util.Objects;

/**
 * Checks on the raw values that the host passes to a custom field type.
 */
public final class CustomFieldParamsUtils {

    private CustomFieldParamsUtils() {
    }

    /** True when one of the values, as text, equals the given value. */
    public static boolean containsValue(final Collection<?> values, final String value) {
        // Compares as text, so the Integer 5 matches "5". A null element matches only a null
        // value, and null values give false.
        return values != null && values.stream().anyMatch(v -> Objects.equals(value, v == null ? null : String.valueOf(v)));
    }
}
