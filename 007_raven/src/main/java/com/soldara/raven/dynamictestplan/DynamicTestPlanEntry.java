package com.soldara.raven.dynamictestplan;

/**
 * The saved filter of a dynamic test plan and when its tests were last taken from it.
 */
public class DynamicTestPlanEntry {

    private final long testPlanId;
    /**
     * DynamicTestPlanManagerImpl builds entries only for stored rows that have a filter id.
     */
    private final Long filterId;
    private final Long lastModified;

    public DynamicTestPlanEntry(long testPlanId, Long filterId, Long lastModified) {
        this.testPlanId = testPlanId;
        this.filterId = filterId;
        this.lastModified = lastModified;
    }

    public long getTestPlanId() {
        return testPlanId;
    }

    public Long getFilterId() {
        return filterId;
    }

    /** Epoch milliseconds; null when not known. */
    public Long getLastModified() {
        return lastModified;
    }
}
