package com.soldara.raven.model;

import com.atlassian.jira.issue.Issue;

import org.apache.commons.lang3.StringUtils;

/**
 * The test's type and definition as copied into a test run's memento.
 */
public class TestDetails {

    private final String typeName;
    private final TestType testType;
    private final ScenarioType scenarioType;
    private final String cucumberFeature;
    private final String definition;

    private TestDetails(TestMemento memento) {
        this.testType = TestType.getKindByLegacyName(memento.getType());
        // An empty or null memento type falls back to the name of the resolved test type.
        this.typeName = StringUtils.defaultIfEmpty(memento.getType(), testType.getName());
        // An empty or null Cucumber type gives UNKNOWN without a lookup; any unmatched name also
        // gives UNKNOWN.
        this.scenarioType = StringUtils.isEmpty(memento.getCucumberType())
                ? ScenarioType.UNKNOWN : ScenarioType.forName(memento.getCucumberType());
        this.cucumberFeature = memento.getCucumberSteps();
        this.definition = memento.getGenericPath();
    }

    /**
     * Null when there is no run or the run has no memento.
     */
    public static TestDetails forTest(Issue testIssue, TestRun testRun) {
        // Null on a missing run or memento, so callers must check before use.
        if (testRun == null || testRun.getTestMemento() == null) {
            return null;
        }
        return new TestDetails(testRun.getTestMemento());
    }

    public String getTypeName() {
        return typeName;
    }

    public TestType getTestType() {
        return testType;
    }

    public ScenarioType getScenarioType() {
        return scenarioType;
    }

    public String getCucumberFeature() {
        return cucumberFeature;
    }

    public String getDefinition() {
        return definition;
    }
}
