package com.soldara.raven.parameterizedtest.dataset.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.soldara.raven.model.TestPlanTestLink;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetProjectManager;
import com.soldara.raven.service.TestRunManager;

import java.util.Optional;

public class DatasetProjectManagerImpl implements DatasetProjectManager {

    private final IssueManager issueManager;
    private final ActiveObjects activeObjects;
    private final TestRunManager testRunManager;

    public DatasetProjectManagerImpl(IssueManager issueManager, ActiveObjects activeObjects, TestRunManager testRunManager) {
        this.issueManager = issueManager;
        this.activeObjects = activeObjects;
        this.testRunManager = testRunManager;
    }

    @Override
    public Optional<Issue> findIssue(DatasetEntityType entityType, long entityId) {
        // Without a type there is no way to resolve an owner, so the result is empty.
        if (entityType == null) {
            return Optional.empty();
        }
        final Long issueId;
        switch (entityType) {
            case TEST:
                // For a test, the entity id is the issue id itself.
                issueId = entityId;
                break;
            case TEST_TP:
                // ActiveObjects and test run ids are int, so the long entity id is narrowed. A
                // missing row leaves the issue id null.
                issueId = Optional.ofNullable(activeObjects.get(TestPlanTestLink.class, (int) entityId))
                        .map(TestPlanTestLink::getSourceIssue).orElse(null);
                break;
            case TEST_RUN:
                issueId = Optional.ofNullable(testRunManager.getTestRunById((int) entityId))
                        .map(TestRun::getTestExecIssue).orElse(null);
                break;
            case CALLED_STEP:
                issueId = Optional.ofNullable(activeObjects.get(TestCall.class, (int) entityId))
                        .map(TestCall::getParentTestIssueId).orElse(null);
                break;
            default:
                // Any other entity type has no owning issue.
                issueId = null;
        }
        // An unknown issue id yields null from getIssueObject, which Optional.map turns into
        // empty.
        return Optional.ofNullable(issueId).map(issueManager::getIssueObject);
    }

    @Override
    public Optional<Project> findProject(DatasetEntityType entityType, long entityId) {
        return findIssue(entityType, entityId).map(Issue::getProjectObject);
    }
}
