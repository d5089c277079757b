// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.bean;

public class PagerFilter<T> {
    private final int start;
    private final int max;

    public PagerFilter() {
        this(0, 20);
    }

    public PagerFilter(int start, int max) {
        this.start = start;
        this.max = max;
    }

    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter(0, -1);
    }

    public static PagerFilter newPageAlignedFilter(int index, int pageSize) {
        int alignedStart = pageSize > 0 ? (index / pageSize) * pageSize : index;
        return new PagerFilter(alignedStart, pageSize);
    }

    public int getStart() {
        return start;
    }

    public int getMax() {
        return max;
    }
}
