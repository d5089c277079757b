package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.DefaultFieldsBean;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestStepResult;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Reads defects of tests, executions and test runs.
 */
@RavenComponent
public interface DefectService {
    Set<Issue> getDefectIssues(Issue issue, Issue executionIssue);

    Set<Issue> getLinkedDefects(Issue testIssue);

    /**
     * A stream can be consumed only once. Use the list overload when the ids are needed again.
     */
    Stream<DefectReference> getDefectRefs(Stream<Long> testRunIds);

    Stream<DefectReference> getDefectRefs(List<Long> testRunIds);

    Collection<Long> getDefectIds(Issue executionIssue);

    /**
     * Counts for one test within one execution and one run; countAllDefects covers the whole
     * execution.
     */
    int countDefects(Issue issue, Issue executionIssue, TestRun testRun);

    int countAllDefects(Issue executionIssue);

    Set<TestRunDefect> getDefectsByRunIssueType(TestRun testRun);

    Set<Issue> getDefectIssuesByIds(List<Long> defectIds);

    DefaultFieldsBean buildDefaultFields(TestRun testRun, TestStepResult testStepResult);

    Set<String> getAppIdsOfDefects(Issue executionIssue, TestRun testRun);

    /**
     * Limited to the defects of the given application within the issue and run.
     */
    Set<String> getDefectIdsForApp(Issue issueObject, TestRun testRun, String appId);
}
