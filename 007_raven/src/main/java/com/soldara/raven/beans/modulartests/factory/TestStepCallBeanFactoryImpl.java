package com.soldara.raven.beans.modulartests.factory;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.modulartests.TestCallBean;
import com.soldara.raven.model.modulartests.TestCallMemento;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TestStepCallBeanFactoryImpl implements TestStepCallBeanFactory {

    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;

    public TestStepCallBeanFactoryImpl(IssueManager issueManager, RavenIssueTypeService issueTypeService) {
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
    }

    @Override
    public FieldValuesBean createStepCallPresentationBean(int stepId, int rank, Long parentTestId, int testCallId,
                                                          Long childTestId, Integer testVersionId) {
        // A null parent test id is passed on as -1.
        long parentId = parentTestId == null ? -1L : parentTestId;
        return new FieldValuesBean(stepId, rank, parentId, createTestCallBean(testCallId, childTestId), testVersionId);
    }

    @Override
    public FieldValuesBean createStepCallInsertionBean(int stepPosition, Long parentTestId, Long childTestId, int testVersionId) {
        // A step being inserted has no step id or test call id yet, so both are passed as -1.
        return createStepCallPresentationBean(-1, stepPosition, parentTestId, -1, childTestId, testVersionId);
    }

    @Override
    public Map<Long, TestCallBean> createStepCallTestRunPageBeans(List<TestCallMemento> testCallMementos) {
        // LinkedHashMap keeps the beans in the order of the given mementos; a repeated memento id
        // keeps its first position but holds the last bean.
        Map<Long, TestCallBean> beans = new LinkedHashMap<>();
        testCallMementos.forEach(memento -> beans.put(memento.getID(), createTestCallBean(memento.getID(), memento.getCalledIssueId())));
        return beans;
    }

    /**
     * A null id, or an issue the manager does not return, marks the call as deleted with a null
     * key and summary; an existing issue that is not a test is marked as an invalid issue type
     * instead.
     */
    private TestCallBean createTestCallBean(long testCallId, Long calledIssueId) {
        Issue calledIssue = calledIssueId == null ? null : issueManager.getIssueObject(calledIssueId);
        TestCallBean bean = new TestCallBean(testCallId, calledIssueId, calledIssue == null ? null : calledIssue.getKey());
        bean.setIssueSummary(calledIssue == null ? null : calledIssue.getSummary());
        bean.setDeletedIssue(calledIssue == null);
        bean.setInvalidIssueType(calledIssue != null && !issueTypeService.isTest(calledIssue));
        return bean;
    }
}
