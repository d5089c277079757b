package com.soldara.raven.reports.testplan.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.rest.internal.report.testplan.ProgressByStatusCount;
import com.soldara.raven.rest.internal.report.testplan.TestByTestTypeCount;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One row of the test plan report: the test plan, its counts of tests, runs, executions and defects,
 * its tests by status and by test type, and its progress, execution and success rates (percentages).
 */
@XmlRootElement(name = "testplan")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestPlanBean {

    @XmlElement
    private String issueKey;
    @XmlElement
    private String issueSummary;
    /**
     * The names of the fix versions, joined with ",".
     */
    @XmlElement
    private String version;
    /**
     * The counts arrive as long and are widened to Double in the constructor.
     */
    @XmlElement
    private Double testCount;
    @XmlElement
    private Double testRunCount;
    @XmlElement
    private Double testExecutionCount;
    @XmlElement
    private Set<String> testEnvironments;
    @XmlElement
    private Long closedDefects;
    @XmlElement
    private Long openDefects;
    @XmlElement
    private Double progress;
    @XmlElement
    private Double successRate;
    /**
     * Success rate by environment label; the runs without an environment are under "-".
     */
    @XmlElement
    private Map<String, Double> environmentSuccessRate;
    @XmlElement
    private ProgressByStatusCount testCountByStatus;
    @XmlElement
    private TestByTestTypeCount testCountByTestType;
    @XmlElement
    private String startDate;
    @XmlElement
    private String endDate;
    @XmlElement
    private Double executedProgress;
    /**
     * JQL of the open defects ("issuekey in (...)"), empty when there are none.
     */
    @XmlElement
    private String defectOpenJql;
    /**
     * JQL of the closed defects ("issuekey in (...)"), empty when there are none.
     */
    @XmlElement
    private String defectClosedJql;
    /**
     * JQL of the test executions of the plan, ending with the environment comparison left open
     * for the environment to be appended.
     */
    @XmlElement
    private String testEnvironmentJqlModel;

    private int start;
    private int pageSize;
    private int total;

    /**
     * Null sets, maps and rates become empty or 0 here, so the XML always carries them; the status
     * and test type counts are kept as given and may be null.
     */
    public TestPlanBean(String issueKey, String issueSummary, String version, long testCount, long testRunCount,
                        long testExecutionCount, Set<String> testEnvironments, long closedDefects, long openDefects,
                        Double progress, TestPlanDetailsSummary detailsSummary, ProgressByStatusCount testCountByStatus,
                        TestByTestTypeCount testCountByTestType, String startDate, String endDate, Double executedProgress,
                        Set<String> openDefectKeys, Set<String> closedDefectKeys, String testEnvironmentJqlModel,
                        int start, int pageSize, int total) {
        this.issueKey = issueKey;
        this.issueSummary = issueSummary;
        this.version = version;
        this.testCount = (double) testCount;
        this.testRunCount = (double) testRunCount;
        this.testExecutionCount = (double) testExecutionCount;
        // The copy sorts the labels by name. Later changes to the caller's set do not reach the
        // bean. A null label would throw here.
        this.testEnvironments = testEnvironments != null ? new TreeSet<>(testEnvironments) : new TreeSet<>();
        this.closedDefects = closedDefects;
        this.openDefects = openDefects;
        this.progress = progress != null ? progress : 0D;
        // Without a summary the row shows a 0 rate and no environment rates. The map is copied, so
        // its order is the summary's order.
        this.successRate = detailsSummary != null ? detailsSummary.getSuccessRate() : 0D;
        this.environmentSuccessRate = detailsSummary != null ? new LinkedHashMap<>(detailsSummary.getEnvironmentSuccessRate())
                : new LinkedHashMap<>();
        this.testCountByStatus = testCountByStatus;
        this.testCountByTestType = testCountByTestType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.executedProgress = executedProgress != null ? executedProgress : 0D;
        // The JQL is built once, from the keys passed in; the setters below can replace it
        // afterwards.
        this.defectOpenJql = toKeysJql(openDefectKeys);
        this.defectClosedJql = toKeysJql(closedDefectKeys);
        this.testEnvironmentJqlModel = testEnvironmentJqlModel;
        this.start = start;
        this.pageSize = pageSize;
        this.total = total;
    }

    /**
     * "issuekey in (A-1, A-2)" for the given keys in key order; empty for no keys.
     */
    private static String toKeysJql(Set<String> keys) {
        if (keys == null || keys.isEmpty()) {
            return "";
        }
        // Keys are in String order, not numeric order: {"A-2", "A-10"} gives "issuekey in (A-10,
        // A-2)".
        return "issuekey in (" + new TreeSet<>(keys).stream().collect(Collectors.joining(", ")) + ")";
    }

    public String getIssueKey() {
        return issueKey;
    }

    public String getIssueSummary() {
        return issueSummary;
    }

    public String getVersion() {
        return version;
    }

    public Double getTestCount() {
        return testCount;
    }

    public Double getTestRunCount() {
        return testRunCount;
    }

    public Double getTestExecutionCount() {
        return testExecutionCount;
    }

    public Set<String> getTestEnvironments() {
        // This is a read-only view, so callers cannot change the row's environments through it.
        return Collections.unmodifiableSet(testEnvironments);
    }

    public Double getProgress() {
        return progress;
    }

    public Double getSuccessRate() {
        return successRate;
    }

    public Map<String, Double> getEnvironmentSuccessRate() {
        return environmentSuccessRate;
    }

    public ProgressByStatusCount getTestCountByStatus() {
        return testCountByStatus;
    }

    public TestByTestTypeCount getTestCountByTestType() {
        return testCountByTestType;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getDefectOpenJql() {
        return defectOpenJql;
    }

    public void setDefectOpenJql(String defectOpenJql) {
        this.defectOpenJql = defectOpenJql;
    }

    public String getDefectClosedJql() {
        return defectClosedJql;
    }

    public void setDefectClosedJql(String defectClosedJql) {
        this.defectClosedJql = defectClosedJql;
    }
}
