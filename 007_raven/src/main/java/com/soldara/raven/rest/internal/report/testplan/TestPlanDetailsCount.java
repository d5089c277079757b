package com.soldara.raven.rest.internal.report.testplan;

import com.soldara.raven.DoNotObfuscate;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The counts of a test plan's report row: tests, runs, executions, environments, defects and tests
 * by kind of test type.
 */
@DoNotObfuscate
public class TestPlanDetailsCount {

    @JsonProperty
    private final long testsCount;
    @JsonProperty
    private final long testRunsCount;
    @JsonProperty
    private final long testExecCount;
    @JsonProperty
    private final Set<String> environmentLabels;
    /**
     * Keys are held in sets, so a defect key added twice counts once.
     */
    @JsonProperty
    private final Set<String> openDefectKeys;
    @JsonProperty
    private final Set<String> closedDefectKeys;
    @JsonProperty
    private final TestByTestTypeCount testByTestTypeCount;

    /**
     * The sets are stored as given, not copied.
     */
    public TestPlanDetailsCount(long testsCount, long testRunsCount, long testExecCount, Set<String> environmentLabels,
                                Set<String> openDefectKeys, Set<String> closedDefectKeys,
                                TestByTestTypeCount testByTestTypeCount) {
        this.testsCount = testsCount;
        this.testRunsCount = testRunsCount;
        this.testExecCount = testExecCount;
        this.environmentLabels = environmentLabels;
        this.openDefectKeys = openDefectKeys;
        this.closedDefectKeys = closedDefectKeys;
        this.testByTestTypeCount = testByTestTypeCount;
    }

    public long getTestsCount() {
        return testsCount;
    }

    public long getTestRunsCount() {
        return testRunsCount;
    }

    public long getTestExecCount() {
        return testExecCount;
    }

    public Set<String> getEnvironmentLabels() {
        return environmentLabels;
    }

    /**
     * Derived from the key set, so it always agrees with openDefectKeys. A null set throws
     * NullPointerException.
     */
    public long getOpenDefects() {
        return openDefectKeys.size();
    }

    /**
     * Likewise derived from closedDefectKeys.
     */
    public long getClosedDefects() {
        return closedDefectKeys.size();
    }

    public Set<String> getOpenDefectKeys() {
        return openDefectKeys;
    }

    public Set<String> getClosedDefectKeys() {
        return closedDefectKeys;
    }

    public TestByTestTypeCount getTestByTestTypeCount() {
        return testByTestTypeCount;
    }
}
