/*
 * Splits an array into consecutive chunks of at most max elements. The last chunk holds any
 * remainder.
 */
package com.soldara.raven.util;

import java.util.Arrays;

public final class ArrayUtils {

    private ArrayUtils() {
        throw new UnsupportedOperationException();
    }

    public static <T> Object[][] splitArray(T[] array, int max) {

        if (array == null) {
            throw new IllegalArgumentException("null array");
        }

        if (max < 1) {
            throw new IllegalArgumentException("max must be bigger than 0");
        }

        // Here the original array is returned inside a new outer array, while larger inputs get
        // copied chunks.
        if (array.length <= max) {
            return new Object[][] {array};
        }

        // With length 7 and max 3: x=2, y=1, z=3, giving ranges [0,3), [3,6) and [6,7).
        int x = array.length / max;
        int y = array.length % max;
        int z = y > 0 ? x + 1 : x;

        Object[][] chunks = new Object[z][];

        for (int i = 0; i < chunks.length; i++) {
            int start = i * max;
            int end = i * max + max;
            // Only the last chunk can overrun, and its size is exactly the remainder y.
            if (end > array.length) {
                end = start + y;
            }
            chunks[i] =  Arrays.copyOfRange(array, start, end);
        }

        return chunks;
    }

}
