package com.soldara.raven.repository.testrun;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Runs of several tests to create in one execution, with one assignee (user key, may be null).
 */
public class TestRunBatchCreation {

    private final Long testExecIssueId;
    private final String assignee;
    private final List<TestRunCreationItem> items;

    /**
     * The item list is kept as given, not copied, so later changes to it show up in toCreations.
     */
    public TestRunBatchCreation(Long testExecIssueId, String assignee, List<TestRunCreationItem> items) {
        this.testExecIssueId = testExecIssueId;
        this.assignee = assignee;
        this.items = items;
    }

    public Long getTestExecIssueId() {
        return testExecIssueId;
    }

    public String getAssignee() {
        return assignee;
    }

    public List<TestRunCreationItem> getItems() {
        return items;
    }

    /**
     * One creation per item.
     */
    public List<TestRunCreation> toCreations() {
        // Every creation shares the batch's execution id and assignee. An empty item list gives an
        // empty list.
        return items.stream()
                .map(item -> new TestRunCreation(testExecIssueId, item.getTestIssueId(), item.getTestIssueKey(),
                        item.getTestVersionId(), assignee))
                .collect(Collectors.toList());
    }
}
