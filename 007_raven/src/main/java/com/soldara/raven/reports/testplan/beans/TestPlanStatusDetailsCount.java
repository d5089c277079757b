package com.soldara.raven.reports.testplan.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.rest.internal.report.testplan.ProgressByStatusCount;
import com.soldara.raven.rest.internal.report.testplan.TestByTestTypeCount;
import com.soldara.raven.rest.internal.report.testplan.TestPlanDetailsCount;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The counts of a test plan's report row together with the tests counted by status, for all the test
 * executions of the plan and for the executions of each test environment (those without an
 * environment under "-"), from which the success rates are worked out.
 */
@DoNotObfuscate
public class TestPlanStatusDetailsCount extends TestPlanDetailsCount {

    /**
     * Counted over all the plan's executions. An execution with two environments counts under both
     * keys of progressByEnvironment, so the per-environment counts need not add up to this.
     */
    @JsonProperty
    private final ProgressByStatusCount progress;
    @JsonProperty
    private final Map<String, ProgressByStatusCount> progressByEnvironment;

    public TestPlanStatusDetailsCount(long testsCount, long testRunsCount, long testExecCount, Set<String> environmentLabels,
                                      Set<String> openDefectKeys, Set<String> closedDefectKeys,
                                      TestByTestTypeCount testByTestTypeCount, ProgressByStatusCount progress,
                                      Map<String, ProgressByStatusCount> progressByEnvironment) {
        super(testsCount, testRunsCount, testExecCount, environmentLabels, openDefectKeys, closedDefectKeys, testByTestTypeCount);
        this.progress = progress;
        // progressByEnvironment must not be null, since the copy constructor throws on null. The
        // copy keeps the provider's order: the sorted labels, then "-".
        this.progressByEnvironment = new LinkedHashMap<>(progressByEnvironment);
    }

    public ProgressByStatusCount getProgress() {
        return progress;
    }

    public Map<String, ProgressByStatusCount> getProgressByEnvironment() {
        return progressByEnvironment;
    }
}
