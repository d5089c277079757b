package com.soldara.raven.rest.api.v1.imports.beans;

import com.soldara.raven.model.TestType;
import com.soldara.raven.rest.internal.jira.IssueUpdateBean;

import java.util.ArrayList;
import java.util.List;

/**
 * What an import of execution results is asked to do: the project, the test execution (by key,
 * and the data to create or update it with), the test plans to link, the defaults and kind of new
 * tests, and the result format and action of the import.
 */
public class ImportRequest {

    private String projectKey;
    private String testExecutionKey;
    private IssueUpdateBean testExecutionData;
    /**
     * The plan keys start as an empty list, so a request that never sets them reads as "no plans"
     * rather than null. Setting null here makes the getter return null.
     */
    private List<String> testPlanKeys = new ArrayList<>();
    private IssueUpdateBean testDefaults;
    private TestType testKind;
    private String actionName;
    private String resultFormat;

    public String getProjectKey() {
        return projectKey;
    }

    /**
     * Every setter returns this request, so a request can be built in one chained expression.
     */
    public ImportRequest setProjectKey(String projectKey) {
        this.projectKey = projectKey;
        return this;
    }

    public String getTestExecutionKey() {
        return testExecutionKey;
    }

    public ImportRequest setTestExecutionKey(String testExecutionKey) {
        this.testExecutionKey = testExecutionKey;
        return this;
    }

    public IssueUpdateBean getTestExecutionData() {
        return testExecutionData;
    }

    public ImportRequest setTestExecutionData(IssueUpdateBean testExecutionData) {
        this.testExecutionData = testExecutionData;
        return this;
    }

    /**
     * Returns the list the request holds, not a copy. Adding keys through it changes this request.
     */
    public List<String> getTestPlanKeys() {
        return testPlanKeys;
    }

    public ImportRequest setTestPlanKeys(List<String> testPlanKeys) {
        this.testPlanKeys = testPlanKeys;
        return this;
    }

    public IssueUpdateBean getTestDefaults() {
        return testDefaults;
    }

    public ImportRequest setTestDefaults(IssueUpdateBean testDefaults) {
        this.testDefaults = testDefaults;
        return this;
    }

    public TestType getTestKind() {
        return testKind;
    }

    public ImportRequest setTestKind(TestType testKind) {
        this.testKind = testKind;
        return this;
    }

    public String getActionName() {
        return actionName;
    }

    public ImportRequest setActionName(String actionName) {
        this.actionName = actionName;
        return this;
    }

    public String getResultFormat() {
        return resultFormat;
    }

    public ImportRequest setResultFormat(String resultFormat) {
        this.resultFormat = resultFormat;
        return this;
    }
}
