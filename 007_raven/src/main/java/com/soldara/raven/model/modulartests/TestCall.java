/*
 * Active Objects entity recording that a parent test issue calls a child test issue, as a pair of
 * indexed issue ids; @Preload loads both columns with each fetched row.
 */
package com.soldara.raven.model.modulartests;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;

/** Represents call relationships between tests  */
@Preload
public interface TestCall extends Entity {

    String COLUMN_ID = "ID";
    String COLUMN_PARENT_TEST_ISSUE_ID = "PARENT_TEST_ISSUE_ID";
    String COLUMN_CHILD_TEST_ISSUE_ID = "CHILD_TEST_ISSUE_ID";

    @Indexed
    long getParentTestIssueId();

    void setParentTestIssueId(long parentId);

    @Indexed
    long getChildTestIssueId();

    void setChildTestIssueId(long childId);
}
