/*
 * Rounds doubles to a given number of decimal places under three rounding modes, and computes a
 * whole-number percentage of a total.
 */
package com.soldara.raven.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtil {
    
    private MathUtil() {}

    public static double round(double value, int places) {
        return roundWithMode(value, places, RoundingMode.HALF_UP);
    }

    public static double roundHalfDown(double value, int places) {
        return roundWithMode(value, places, RoundingMode.HALF_DOWN);
    }

    public static double roundDown(double value, int places) {
        return roundWithMode(value, places, RoundingMode.DOWN);
    }

    /**
     * BigDecimal.valueOf uses the double's shortest decimal text, so 2.675 is rounded as exactly
     * 2.675. To 2 places, HALF_UP gives 2.68, HALF_DOWN gives 2.67 and DOWN gives 2.67.
     */
    private static double roundWithMode(double value, int places, RoundingMode mode) {
        if (places < 0) {
            // Negative places are rejected before any rounding takes place.
            throw new IllegalArgumentException();
        }

        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(places, mode);
        return bd.doubleValue();
    }

    /**
     * Gets the percentage of "x" regarding total
     * 
     * @param total
     * @param x
     * @return percentage (0 - 100)
     */
    public static int percentageOfTotal(int total, int x) {
        if (total > 0) {
            // The integer division runs before Math.round, so the fraction is dropped: total 3
            // with x 2 gives 200 / 3 = 66. A total of zero or below returns 0 and avoids dividing
            // by zero.
            return Math.round(x * 100 / total);
        }
        return 0;
    }

}
