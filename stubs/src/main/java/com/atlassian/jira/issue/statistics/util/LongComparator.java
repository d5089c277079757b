// Stand-in for the Jira host API (com.atlassian.jira.issue.statistics.util).
package com.atlassian.jira.issue.statistics.util;

import java.util.Comparator;

/**
 * Orders longs, nulls last.
 */
public final class LongComparator implements Comparator<Long> {

    public static final Comparator<Long> COMPARATOR = new LongComparator();

    private LongComparator() {
    }

    @Override
    public int compare(Long a, Long b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? 1 : -1);
        }
        return a.compareTo(b);
    }
}
