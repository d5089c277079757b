package com.soldara.raven.util;

import java.util.regex.Pattern;

/**
 * Checks on issue keys.
 */
public final class IssueUtils
{
    /**
     * A letter first, then letters, digits or "_", then a number with no leading zero: "ABC-0" and
     * "ABC-01" fail. Case is ignored.
     */
    private static final Pattern ISSUE_KEY = Pattern.compile("[A-Za-z][A-Za-z0-9_]*-[1-9][0-9]*");

    private IssueUtils()
    {
    }

    /**
     * Whether the text has the form of an issue key, such as "ABC-123".
     */
    public static boolean isValidKey(String text)
    {
        // Trimmed first, so " ABC-1 " passes.
        return text != null && ISSUE_KEY.matcher(text.trim()).matches();
    }
}
