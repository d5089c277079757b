/*
 * Carries one test execution's report data, which JAXB serializes from its fields as a root
 * element named testexecutions. It holds the key and summary, test environments and their JQL
 * text, dates, total tests, a map of counts per status, counts by status and by test type, elapsed
 * time, open and closed defect counts with link strings, fix versions and time-tracking state.
 * Only the key is needed to construct it; the environment list and status map start empty, and
 * every other field is filled through setters.
 */
package com.soldara.raven.reports.testexecution.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.rest.internal.report.testplan.ProgressByStatusCount;
import com.soldara.raven.rest.internal.report.testplan.TestByTestTypeCount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "testexecutions")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestExecutionReportBean {
    @XmlElement
    private String key;
    @XmlElement
    private String summary;
    /**
     * The element name is this field name, spelling included, so renaming the field changes the
     * serialized output that consumers read.
     */
    @XmlElement
    private String testEvirnomentJqlModel;
    /**
     * Also serialized under its field name as spelled.
     */
    @XmlElement
    private List<String> testEnvironements;
    @XmlElement
    private String startDate;
    @XmlElement
    private String endDate;
    /**
     * A boxed Long, so it stays null until set, and by default JAXB then leaves it out.
     */
    @XmlElement
    private Long totalTests;
    @XmlElement
    private Map<String, Long> statuses;
    @XmlElement
    private ProgressByStatusCount testCountByStatus;
    @XmlElement
    private TestByTestTypeCount testByTestTypeCount;
    @XmlElement
    private String elapsedTime;
    @XmlElement
    private Long openDefects;
    @XmlElement
    private String openDefectsLink;
    @XmlElement
    private Long closedDefects;
    /**
     * The element name follows the field, so it is closedDefectsLinks here but openDefectsLink for
     * open defects.
     */
    @XmlElement
    private String closedDefectsLinks;
    @XmlElement
    private String fixVersions;
    /**
     * The element name keeps the is prefix as isTimeTrackingRunning, while the getter and setter
     * drop it.
     */
    @XmlElement
    private boolean isTimeTrackingRunning;
    @XmlElement
    private String timeString;

    /**
     * These fields have no XmlElement annotation but are still serialized, because field access
     * binds every non-static, non-transient field. They appear as start, total and pageSize.
     */
    private int start;
    private int total;
    private int pageSize;

    /**
     * Summary, dates, counts and links stay null, and the three ints stay 0, until they are set.
     */
    public TestExecutionReportBean(String key) {
        this.key = key;
        this.testEnvironements = new ArrayList<>();
        this.statuses = new HashMap<>();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTestEvirnomentJqlModel() {
        return testEvirnomentJqlModel;
    }

    public void setTestEvirnomentJqlModel(String testEvirnomentJqlModel) {
        this.testEvirnomentJqlModel = testEvirnomentJqlModel;
    }

    /**
     * Stores the given map reference without copying it, replacing the map made by the
     * constructor.
     */
    public void setStatuses(Map<String, Long> statuses) {
        this.statuses = statuses;
    }

    public List<String> getTestEnvironements() {
        return testEnvironements;
    }

    /**
     * Replaces the list reference, so the list created in the constructor is dropped.
     */
    public void setTestEnvironements(List<String> testEnvironements) {
        this.testEnvironements = testEnvironements;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public Long getTotalTests() {
        return totalTests;
    }

    public void setTotalTests(Long totalTests) {
        this.totalTests = totalTests;
    }

    public Map<String, Long> getStatuses() {
        return statuses;
    }

    /**
     * Overloads the Map setter. A HashMap argument resolves here as the more specific type, with
     * the same effect of storing the reference.
     */
    public void setStatuses(HashMap<String, Long> statuses) {
        this.statuses = statuses;
    }

    public String getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(String elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public Long getOpenDefects() {
        return openDefects;
    }

    public void setOpenDefects(Long openDefects) {
        this.openDefects = openDefects;
    }

    public Long getClosedDefects() {
        return closedDefects;
    }

    public void setClosedDefects(Long closedDefects) {
        this.closedDefects = closedDefects;
    }

    public String getOpenDefectsLink() {
        return openDefectsLink;
    }

    public void setOpenDefectsLink(String openDefectsLink) {
        this.openDefectsLink = openDefectsLink;
    }

    public String getClosedDefectsLinks() {
        return closedDefectsLinks;
    }

    public void setClosedDefectsLinks(String closedDefectsLinks) {
        this.closedDefectsLinks = closedDefectsLinks;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getFixVersions() {
        return fixVersions;
    }

    public void setFixVersions(String fixVersions) {
        this.fixVersions = fixVersions;
    }

    public TestByTestTypeCount getTestByTestTypeCount() {
        return testByTestTypeCount;
    }

    public void setTestByTestTypeCount(TestByTestTypeCount testByTestTypeCount) {
        this.testByTestTypeCount = testByTestTypeCount;
    }

    public ProgressByStatusCount getTestCountByStatus() {
        return testCountByStatus;
    }

    public void setTestCountByStatus(ProgressByStatusCount testCountByStatus) {
        this.testCountByStatus = testCountByStatus;
    }

    public boolean isTimeTrackingRunning() {
        return isTimeTrackingRunning;
    }

    /**
     * Assigns the field without this., which works because the parameter name differs from the
     * field name.
     */
    public void setTimeTrackingRunning(boolean timeTrackingRunning) {
        isTimeTrackingRunning = timeTrackingRunning;
    }

    public String getTimeString() {
        return timeString;
    }

    public void setTimeString(String timeString) {
        this.timeString = timeString;
    }
}
