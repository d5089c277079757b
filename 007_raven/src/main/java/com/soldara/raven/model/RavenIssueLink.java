package com.soldara.raven.model;

import java.util.Date;

import net.java.ao.Entity;

/**
 * Columns shared by the link entities between two issues (test set - test, test plan - test, test
 * execution - test plan, test - pre-condition): the source issue holds the ranked target issues.
 */
public interface RavenIssueLink extends Entity {

    Long getSourceIssue();
    void setSourceIssue(Long sourceIssue);

    Long getTargetIssue();
    void setTargetIssue(Long targetIssue);

    /**
     * Orders the targets of one source; IssueDAOImpl.findTestPlanTestIds sorts test plan tests by
     * it.
     */
    int getRank();
    void setRank(int rank);

    Date getCreatedDate();
    void setCreatedDate(Date createdDate);
}
