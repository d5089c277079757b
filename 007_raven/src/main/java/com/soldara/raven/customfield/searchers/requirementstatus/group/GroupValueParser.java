package com.soldara.raven.customfield.searchers.requirementstatus.group;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Splits a grouped JQL value "group:value" into the group (a version name or a Test Plan key) and
 * the value. The split is at the last ':', so the group may itself contain ':'.
 */
public final class GroupValueParser {

    public static final String SEPARATOR = ":";

    private GroupValueParser() {
    }

    /**
     * Left is the group, right the value. A value without a group gives an empty group; null gives
     * nulls on both sides.
     */
    public static Pair<String, String> parse(String groupValue) {
        if (groupValue == null) {
            return Pair.of(null, null);
        }
        // The split is at the last ':'. For example "1.0:rc:PASS" gives group "1.0:rc" and value
        // "PASS", and "1.0:" gives an empty value.
        final int idx = groupValue.lastIndexOf(SEPARATOR);
        if (idx < 0) {
            return Pair.of("", groupValue);
        }
        return Pair.of(groupValue.substring(0, idx), groupValue.substring(idx + SEPARATOR.length()));
    }
}
