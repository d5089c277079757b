package com.soldara.raven.model;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;

/**
 * The stored value of the Test Run Status field of one test: its status bundles (as JSON) and the time they
 * were calculated at. A value can always be calculated again, so it is kept as a cache.
 */
public interface TestRunStatusValue extends Entity {

    /**
     * Required and indexed, because a cached value is always fetched by the test's issue id.
     */
    @NotNull
    @Indexed
    Long getIssueId();
    void setIssueId(Long issueId);

    @StringLength(StringLength.UNLIMITED)
    String getStatuses();
    @StringLength(StringLength.UNLIMITED)
    void setStatuses(String statuses);

    /**
     * When the statuses were calculated. A boxed Long, so it may be null.
     */
    Long getTimestamp();
    void setTimestamp(Long timestamp);
}
