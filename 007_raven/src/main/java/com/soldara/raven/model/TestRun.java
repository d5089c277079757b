package com.soldara.raven.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

/**
 * The run of one test inside one test execution, with its result and the memento of the test
 * definition at the time the run was created.
 */
@Preload
public interface TestRun extends Entity {

    /**
     * The test execution issue id, indexed because runs are looked up by their execution.
     */
    @Indexed
    Long getTestExecIssue();
    void setTestExecIssue(Long testExecIssue);

    @Indexed
    Long getTestIssueId();
    void setTestIssueId(Long testIssueId);

    /**
     * Legacy column holding the test issue key; getTestIssueId holds the id.
     */
    String getTestIssue();
    /**
     * Holds a key, not an id. Read getTestIssueId for the id.
     */
    void setTestIssue(String testIssue);

    int getRank();
    void setRank(int rank);

    int getStatus();
    void setStatus(int status);

    String getAssignee();
    void setAssignee(String assignee);

    String getUser();
    void setUser(String user);

    @StringLength(StringLength.UNLIMITED)
    String getComment();
    @StringLength(StringLength.UNLIMITED)
    void setComment(String comment);

    Date getCreatedDate();
    void setCreatedDate(Date createdDate);

    Date getStartDate();
    void setStartDate(Date startDate);

    Date getFinishDate();
    void setFinishDate(Date finishDate);

    /**
     * A run without a memento gets a null from TestRunContext.create and a NONE-typed context from
     * TestRunContext.of.
     */
    TestMemento getTestMemento();
    void setTestMemento(TestMemento testMemento);

    TimeTracking getTimeTracking();
    void setTimeTracking(TimeTracking timeTracking);

    /**
     * A boxed Integer, so it may be null.
     */
    Integer getTestVersionId();
    void setTestVersionId(Integer testVersionId);

    /**
     * "Y" for an archived run, "N" otherwise.
     */
    String getArchived();
    /**
     * A text flag rather than a boolean: compare with "Y", since any other value reads as not
     * archived.
     */
    void setArchived(String archived);
}
