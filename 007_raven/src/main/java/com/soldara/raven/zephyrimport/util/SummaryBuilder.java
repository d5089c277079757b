package com.soldara.raven.zephyrimport.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds valid issue summaries from Zephyr names: one line, at most the length Jira accepts.
 */
public final class SummaryBuilder {
    private static final int MAX_SUMMARY_LENGTH = 255;

    private SummaryBuilder() {
    }

    public static String build(String text) {
        // Null becomes empty text, and line breaks and runs of white space become single spaces,
        // so the result is one line.
        String line = StringUtils.normalizeSpace(StringUtils.defaultString(text));
        // Longer text is cut to 252 characters plus "...", which makes 255 in all.
        return StringUtils.abbreviate(line, MAX_SUMMARY_LENGTH);
    }
}
