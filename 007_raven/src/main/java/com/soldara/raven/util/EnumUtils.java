/*
 * Looks up an enum constant by name, ignoring case; no match or a null key gives an empty
 * Optional.
 */
package com.soldara.raven.util;

import java.util.EnumSet;
import java.util.Optional;

public class EnumUtils {

    private EnumUtils() {
        throw new UnsupportedOperationException();
    }

    public static <T extends Enum<T>> Optional<T> safeValueOfIgnoreCase(Class<T> clazz, String key){
        return EnumSet.allOf(clazz).stream().filter(e -> e.name().equalsIgnoreCase(key)).findAny();
    }

}
