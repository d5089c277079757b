package com.soldara.raven.util;

import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class NumberUtils {
    
    private NumberUtils() {}

    public static boolean isBiggerThanZero(@Nullable Number number) {
        return number != null && number.doubleValue() > 0D;
    }

    /**
     * Bounds the value between two (min and max) values.
     * 
     * @param value the value to be bounded
     * @param min The lower bound of the range
     * @param max the upper bound of the range
     * @return value bound
     */
    public static long boundRangeNumber(final long value, final long min,final long max) {
        // If min is greater than max, the result is always min.
        return Math.max(Math.min(value,  max), min);
    }

    /**
     * Downcasts a 64-bit value to its 32-bit counterpart, clamping it to the integer range.
     * 
     * @param value a 64-bit value.
     * @return downcasted 32-bit version.
     */
    public static int safeDowncastLongToInteger(final long value) {
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        } else {
            return (int) value;
        }
    }

    /**
     * Checks if a String is a Double
     */
    public static boolean isDouble(final String inputStr) {
        // Blank input is rejected first. parseDouble also accepts forms such as "NaN", "Infinity"
        // and "1e3".
        if (StringUtils.isNotBlank(inputStr)) {
            try {
                Double.parseDouble(inputStr);
                return true;
            } catch (final NumberFormatException ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Converts String with a number to Long
     */
    public static Optional<Long> toLong(final String inputStr) {
        // Long.valueOf does not trim, so " 5" gives empty. Values outside the long range also give
        // empty.
        if (StringUtils.isNotBlank(inputStr)) {
            try {
                return Optional.of(Long.valueOf(inputStr));
            } catch (final NumberFormatException ignored) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

}
