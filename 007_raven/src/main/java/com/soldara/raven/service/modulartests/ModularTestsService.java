package com.soldara.raven.service.modulartests;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.rest.internal.ravencustomfield.beans.CallingTestIssuesInfo;

/**
 * Modular tests: tests called from the steps of other tests.
 */
@RavenComponent
public interface ModularTestsService {
    ServiceResultBean<CallingTestIssuesInfo> getCallingTestIssues(long testId);

    ServiceResultBean<CallingTestIssuesInfo> getCalledTestIssues(long testId);

    int countTestCalls(long testId);

    ServiceResultBean<Integer> validateCallChain(long sourceTestId, long targetTestId);

    ServiceResultBean<Integer> validateCall(long sourceTestId, long targetTestId, boolean checkStepLimit);

    ServiceResultBean<Integer> createTestCall(Issue fromTestIssue, Issue toTestIssue, int stepPosition, int testVersionId);
}
