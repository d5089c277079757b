package com.soldara.raven.customfield.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRunDefect;

import java.util.Collection;
import java.util.List;

/**
 * Keeps the defects custom field of test executions: the defects of their runs and steps.
 */
@RavenComponent
public interface TestExecDefectsCustomFieldService {

    /**
     * The ids of the defects held in the field of the test execution issue.
     */
    Collection<Long> getDefectIds(Issue issue);

    /** Recalculates the stored defects of the test execution. */
    void resetDefects(Issue issue);

    /**
     * Adds the defects of these test runs to the field of their executions.
     */
    void addDefects(List<TestRunDefect> testRunDefects);

    void removeDefects(List<TestRunDefect> testRunDefects);

    /**
     * Link-based changes to the field, kept apart from the run defect changes above.
     */
    void addDefectLinks(List<IssueLink> defectLinks);

    void removeDefectLinks(List<IssueLink> defectLinks);
}
