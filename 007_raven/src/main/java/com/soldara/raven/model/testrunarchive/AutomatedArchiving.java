package com.soldara.raven.model.testrunarchive;

import java.util.Date;

import net.java.ao.Entity;

/**
 * Progress of the automatic archiving of one project: the last test execution issue reached.
 */
public interface AutomatedArchiving extends Entity {

    Long getProjectId();
    void setProjectId(Long projectId);

    /**
     * A Long wrapper, so a row can hold null here as well as an issue id.
     */
    Long getLastIssueId();
    void setLastIssueId(Long lastIssueId);

    Date getUpdatedTime();
    void setUpdatedTime(Date updatedTime);
}
