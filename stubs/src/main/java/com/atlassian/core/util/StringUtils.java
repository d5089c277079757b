// Stand-in for the Atlassian core utilities (com.atlassian.core.util).
package com.atlassian.core.util;

import java.util.Arrays;

public final class StringUtils {

    public StringUtils() {
    }

    /** Splits at commas, trimming each part; an empty or null text gives no parts. */
    public static String[] splitCommaSeparatedString(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new String[0];
        }
        return Arrays.stream(text.split(",")).map(String::trim).toArray(String[]::new);
    }
}
