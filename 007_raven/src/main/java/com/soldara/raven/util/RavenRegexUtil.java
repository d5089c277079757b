/*
 * String helpers built on regular expressions: turning a trailing underscore-number into a
 * hyphen-number, replacing only the last match in a text, and doubling backslashes.
 */
package com.soldara.raven.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RavenRegexUtil {

    /**
     * Accepts a name that starts with a letter or underscore, followed by letters, digits,
     * underscores, spaces or hyphens.
     */
    private static final Pattern COLUMN_NAME_PATTERN = Pattern.compile("^[\\p{L}_][\\p{L}\\p{N}_ -]*[\\p{L}\\p{N}_-]*$");
    /**
     * The possessive ++ matches the whole trailing whitespace run without backtracking.
     */
    private static final String END_OF_STRING_WHITE_SPACES_PATTERN = "\\s++$";


    private RavenRegexUtil() {
    }

    /**
     * Example: "ABC_123" becomes "ABC-123", and "A_B_1" becomes "A_B-1"; only an underscore right
     * before the final digits changes. Null or blank input is returned as is.
     */
    public static String fixIssueKeyIfRequired(final String str) {
        if (StringUtils.isBlank(str)) {
            return str;
        }
        return RegExUtils.replaceAll(str, "(_)([0-9]+)$", "-$2");
    }

    public static String replaceLast(final String text, final String regex, final String replacement) {
        if (text == null || regex == null || replacement == null) {
            return text;
        }
        // The greedy (?s)(.*) captures everything, newlines included, up to the last occurrence,
        // so replaceFirst rewrites only that last match.
        return RavenRegexUtil.quoteReplacement(text).replaceFirst("(?s)(.*)" + Matcher.quoteReplacement(regex), "$1" + Matcher.quoteReplacement(replacement))
                .replace("\\\\", "\\");
    }

    public static String quoteReplacement(final String s) {
        if (s.indexOf('\\') == -1 && s.indexOf('$') == -1) {
            return s;
        } else {
            final StringBuilder result = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                final char c = s.charAt(i);
                if (c == '\\') {
                    result.append('\\');
                }
                result.append(c);
            }
            return result.toString();
        }
    }

    public static boolean validateDatasetParameterName(final String name) {
        final String str = name.replaceFirst(END_OF_STRING_WHITE_SPACES_PATTERN, "");
        final Matcher matcher = COLUMN_NAME_PATTERN.matcher(str);
        return !matcher.find();
    }
}
