package com.soldara.raven.model;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;

/**
 * The saved filter whose tests a dynamic test plan takes.
 */
public interface TestPlanFilter extends Entity {

    /**
     * An indexed column. A boxed Long, so a row may carry no issue id.
     */
    @Indexed
    Long getIssueId();
    void setIssueId(Long issueId);

    Long getFilterId();
    void setFilterId(Long filterId);

    /**
     * Time of the last change in epoch milliseconds.
     */
    Long getLastModified();
    /**
     * A boxed Long, so it may be null when the time was never set.
     */
    void setLastModified(Long lastModified);
}
