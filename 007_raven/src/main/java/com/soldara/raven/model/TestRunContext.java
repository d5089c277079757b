package com.soldara.raven.model;

import com.atlassian.jira.issue.Issue;

import org.apache.commons.lang3.StringUtils;

/**
 * What a test run shows of its test: the type and definition copied into the run's memento.
 */
public class TestRunContext {

    private final Issue testIssue;
    private final String testTypeName;
    private final TestType testType;
    private final ScenarioType scenarioType;
    private final String cucumberDefinition;
    private final String genericDefinition;

    private TestRunContext(Issue testIssue, TestMemento memento) {
        this.testIssue = testIssue;
        this.testTypeName = memento == null ? null : memento.getType();
        // A null or blank stored name gives NONE, so a context without a memento has type NONE.
        this.testType = TestType.getKindByLegacyName(testTypeName);
        // An empty cucumber type never reaches forName and gives UNKNOWN.
        this.scenarioType = memento == null || StringUtils.isEmpty(memento.getCucumberType())
                ? ScenarioType.UNKNOWN : ScenarioType.forName(memento.getCucumberType());
        this.cucumberDefinition = memento == null ? null : memento.getCucumberSteps();
        this.genericDefinition = memento == null ? null : memento.getGenericPath();
    }

    /**
     * Null when there is no run or the run has no memento.
     */
    public static TestRunContext create(Issue testIssue, TestRun testRun) {
        // Returns null where of would return a NONE-typed context; callers of create must check
        // for null.
        if (testRun == null || testRun.getTestMemento() == null) {
            return null;
        }
        return new TestRunContext(testIssue, testRun.getTestMemento());
    }

    /**
     * A run without a memento gives a context of type NONE with no definition.
     */
    public static TestRunContext of(Issue testIssue, TestRun testRun) {
        return new TestRunContext(testIssue, testRun == null ? null : testRun.getTestMemento());
    }

    public Issue getTestIssue() {
        return testIssue;
    }

    public TestType getTestType() {
        return testType;
    }

    /**
     * The type name as stored in the memento.
     */
    public String getTestTypeName() {
        return testTypeName;
    }

    public String getTypeName() {
        // The stored name as written, so "manual" stays lowercase. A null or empty name falls back
        // to the type's legacy name, for example "None".
        return StringUtils.defaultIfEmpty(testTypeName, testType.getName());
    }

    public ScenarioType getScenarioType() {
        return scenarioType;
    }

    public String getCucumberDefinition() {
        return cucumberDefinition;
    }

    public String getGenericDefinition() {
        return genericDefinition;
    }

    /**
     * The definition of the run's type: the Gherkin steps for Cucumber, the path otherwise.
     */
    public String getDefinitionValue() {
        // Only CUCUMBER reads the steps. MANUAL, GENERIC, OTHER and NONE all return the generic
        // path, which may be null.
        return testType == TestType.CUCUMBER ? cucumberDefinition : genericDefinition;
    }
}
