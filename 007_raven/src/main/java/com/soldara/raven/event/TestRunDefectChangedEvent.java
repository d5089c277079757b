/*
 * Names a test execution and a list of defect ids and is marked AsynchronousPreferred. The
 * execution id is a boxed Long stored as given, so null passes through, and the list is not
 * copied.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.event.AbstractEvent;

import java.util.List;

@AsynchronousPreferred
public class TestRunDefectChangedEvent extends AbstractEvent {
    private final Long testExecutionId;
    private final List<Long> defectIds;

    public TestRunDefectChangedEvent(Long testExecutionId, List<Long> defectIds) {
        this.testExecutionId = testExecutionId;
        this.defectIds = defectIds;
    }

    public Long getTestExecutionId() {
        return testExecutionId;
    }

    public List<Long> getDefectIds() {
        return defectIds;
    }
}
