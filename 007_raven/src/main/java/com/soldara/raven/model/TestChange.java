package com.soldara.raven.model;

import com.soldara.raven.model.testversion.TestVersion;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;

/**
 * Ties a change of the issue history of a test to the test version it was made in.
 */
public interface TestChange extends Entity {

    /**
     * Indexed for finding all the changes of one test.
     */
    @Indexed
    Long getIssueId();
    void setIssueId(Long issueId);

    /**
     * The id of the change in the test's issue history.
     */
    Long getChangeId();
    void setChangeId(Long changeId);

    TestVersion getTestVersion();
    void setTestVersion(TestVersion testVersion);
}
