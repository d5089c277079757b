/*
 * Carries one test run's report values and is bound to XML as a "testruns" root element, with JAXB
 * reading and writing the fields directly rather than through the accessors. Keys, status, people,
 * dates, defect counts and links are plain values filled in through setters after construction.
 * Paging values and custom-field data travel on the same object. compareTo lets a list of these
 * beans be sorted by run ID from highest to lowest. getIterationsProgressCsv turns the per-status
 * counts in iterationsProgress into one line of text for export.
 */
package com.soldara.raven.reports.testruns.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.TestExecStatusBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "testruns")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestRunsReportBean implements Comparable<TestRunsReportBean> {
	/**
	 * Boxed, so it may be null; compareTo unboxes it, and a null ID on either side throws
	 * NullPointerException during sorting.
	 */
	@XmlElement
	private Integer testRunID;

	@XmlElement
	private String testKey;
	@XmlElement
	private String testType;
	@XmlElement
	private String testExecutionKey;
	@XmlElement
	private String testSummary;
	@XmlElement
	private List<String> components;
	@XmlElement
	private String testPriority;
	@XmlElement
	private String testPriorityIconUrl;
	@XmlElement
	private String testEnvironmentJqlModel;
	/**
	 * With FIELD access the XML element name comes from the field name, so this element is written
	 * with the field's spelling.
	 */
	@XmlElement
	private List<String> testEnvironements;
	@XmlElement
	private List<String> testPlanKey;
	@XmlElement
	private String testRunStatus;
	@XmlElement
	private String testRunStatusColor;
	@XmlElement
	private String executedBy;
	@XmlElement
	private String executedByUsername;
	
	
	@XmlElement
	private boolean executedByUserExists;
	@XmlElement
	private List<String> fixVersions;
	@XmlElement
	private String testExecutionRevision;
	@XmlElement
	private String startDate;
	@XmlElement
	private String endDate;
	@XmlElement
	private String elapsedTime;
	@XmlElement 
	private Long openDefects;
	@XmlElement
	private String openDefectsLink;
	@XmlElement
	private Long closedDefects;
	@XmlElement
	private String closedDefectsLinks;

	@XmlElement
	private boolean requiresExperimentalDialog2;

	@XmlElement
	private Integer firstID;
	@XmlElement
	private String assignee;
	/**
	 * Starts at the shared EMPTY instance so getIterationsProgressCsv can run before any setter is
	 * called. Passing null to the setter would make that method throw.
	 */
	@XmlElement
	private ExecStatusBarBean iterationsProgress = ExecStatusBarBean.EMPTY;

	@XmlElement
	private String testVersion;

	@XmlElement
	private boolean isTimeTrackingRunning;

	@XmlElement
	private String timeString;

	private List<TestRunsReportCSVCustomFieldBean> testRunsCustomFieldsCSVBean;

	private FieldValuesBean fieldValuesBean;
	
	/**
	 * These default to 0 and are only stored and returned; nothing in this class checks how they
	 * relate to one another.
	 */
	private int start;
	private int total;
	private int pageSize; 
	/**
	 * The three lists start empty so callers can add to them through the getters. testPlanKey and
	 * testRunsCustomFieldsCSVBean stay null until they are set.
	 */
	public TestRunsReportBean(String testKey, String testExecutionKey) {
		this.testKey = testKey;
		this.testExecutionKey = testExecutionKey;
		
		components = new ArrayList<String>();
		testEnvironements = new ArrayList<String>();
		fixVersions = new ArrayList<String>();
	}
	
	
	public String getTestKey() {
		return testKey;
	}

	public void setTestKey(String testKey) {
		this.testKey = testKey;
	}

	public String getTestExecutionKey() {
		return testExecutionKey;
	}

	public void setTestExecutionKey(String testExecutionKey) {
		this.testExecutionKey = testExecutionKey;
	}

	public String getTestSummary() {
		return testSummary;
	}

	public void setTestSummary(String testSummary) {
		this.testSummary = testSummary;
	}

	public List<String> getComponents() {
		return components;
	}

	public void setComponents(List<String> components) {
		this.components = components;
	}

	public String getTestPriority() {
		return testPriority;
	}

	public void setTestPriority(String testPriority) {
		this.testPriority = testPriority;
	}

	public String getTestEnvironmentJqlModel() {
		return testEnvironmentJqlModel;
	}

	public void setTestEnvironmentJqlModel(String testEnvironmentJqlModel) {
		this.testEnvironmentJqlModel = testEnvironmentJqlModel;
	}

	public List<String> getTestEnvironements() {
		return testEnvironements;
	}

	public void setTestEnvironements(List<String> testEnvironements) {
		this.testEnvironements = testEnvironements;
	}

	public List<String> getTestPlanKey() {
		return testPlanKey;
	}

	public void setTestPlanKey(List<String> testPlanKey) {
		this.testPlanKey = testPlanKey;
	}

	public String getTestRunStatus() {
		return testRunStatus;
	}

	public void setTestRunStatus(String testRunStatus) {
		this.testRunStatus = testRunStatus;
	}

	public String getExecutedBy() {
		return executedBy;
	}

	public void setExecutedBy(String executedBy) {
		this.executedBy = executedBy;
	}

	public String getExecutedByUsername() {
		return executedByUsername;
	}

	public void setExecutedByUsername(String executedByUsername) {
		this.executedByUsername = executedByUsername;
	}
	
	public boolean isExecutedByUserExists() {
		return executedByUserExists;
	}

	public void setExecutedByUserExists(boolean executedByUserExists) {
		this.executedByUserExists = executedByUserExists;
	}

	public List<String> getFixVersions() {
		return fixVersions;
	}

	public void setFixVersions(List<String> fixVersions) {
		this.fixVersions = fixVersions;
	}

	public String getTestExecutionRevision() {
		return testExecutionRevision;
	}

	public void setTestExecutionRevision(String testExecutionRevision) {
		this.testExecutionRevision = testExecutionRevision;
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

	public String getOpenDefectsLink() {
		return openDefectsLink;
	}

	public void setOpenDefectsLink(String openDefectsLink) {
		this.openDefectsLink = openDefectsLink;
	}

	public Long getClosedDefects() {
		return closedDefects;
	}

	public void setClosedDefects(Long closedDefects) {
		this.closedDefects = closedDefects;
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


	/**
	 * Returns the field as it is. No method in this class assigns it, so through this class it
	 * reads false.
	 */
	public boolean isRequiresExperimentalDialog2() {
		return requiresExperimentalDialog2;
	}

	// the value is not stored in the field
	public void setRequiresExperimentalDialog2(boolean value) {
		boolean ignored = value;
	}

	public String getTestType() {
		return testType;
	}

	public void setTestType(String testType) {
		this.testType = testType;
	}

	public String getTestRunStatusColor() {
		return testRunStatusColor;
	}

	public void setTestRunStatusColor(String testRunStatusColor) {
		this.testRunStatusColor = testRunStatusColor;
	}

	public Integer getFirstID() {
		return firstID;
	}

	public void setFirstID(Integer firstID) {
		this.firstID = firstID;
	}

	
	
	public Integer getTestRunID() {
		return testRunID;
	}


	public void setTestRunID(Integer testRunID) {
		this.testRunID = testRunID;
	}


	public String getTestPriorityIconUrl() {
		return testPriorityIconUrl;
	}

	public void setTestPriorityIconUrl(String testPriorityIconUrl) {
		this.testPriorityIconUrl = testPriorityIconUrl;
	}


	/**
	 * Sorts by testRunID in descending order. When this ID is greater the method returns -1, so
	 * this bean comes first. In every other case, equal IDs included, it returns 1. For example,
	 * IDs 7 and 3 return -1 and put 7 ahead, and 3 against 7 returns 1.
	 */
	@Override
	public int compareTo(@NotNull TestRunsReportBean bean) {
		return this.testRunID > bean.testRunID ? -1 : 1; 
	}


	public String getAssignee() {
		return assignee;
	}


	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	
	public List<TestRunsReportCSVCustomFieldBean> getTestRunsCustomFieldsCSVBean() {
		return testRunsCustomFieldsCSVBean;
	}
	

	public void setTestRunsCustomFieldsCSVBean(List<TestRunsReportCSVCustomFieldBean> testRunsCustomFieldsCSVBean) {
		this.testRunsCustomFieldsCSVBean = testRunsCustomFieldsCSVBean;
	}

	
	public FieldValuesBean getFieldValuesBean() {
		return fieldValuesBean;
	}
	

	public void setFieldValuesBean(FieldValuesBean fieldValuesBean) {
		this.fieldValuesBean = fieldValuesBean;
	}

	public ExecStatusBarBean getIterationsProgress() {
		return iterationsProgress;
	}

	public void setIterationsProgress(ExecStatusBarBean iterationsProgress) {
		this.iterationsProgress = iterationsProgress;
	}

	public String getIterationsProgressCsv(String prefix) {
		// Only statuses with a positive count are kept, so both the total and the name list ignore
		// zero or negative counts.
		List<TestExecStatusBean> exportingStatuses = iterationsProgress.getStatuses().stream().filter(s -> s.getStatusCount() > 0).collect(Collectors.toList());
		// Sums the kept counts starting from 0L, so an empty list gives a total of 0 rather than
		// failing.
		Long statusTotal = exportingStatuses.stream().map(s -> s.getStatusCount()).reduce(0l, Long::sum);
		// Each status becomes "name: count", and the entries are joined with "; " in the order the
		// statuses come from the list.
		String statusNames = exportingStatuses.stream().map(s -> s.getName() + ": " + s.getStatusCount()).collect(Collectors.joining("; "));
		return prefix + ": " + statusTotal + "; " + statusNames;
	}


	public String getTestVersion() {
		return testVersion;
	}

	public void setTestVersion(String testVersion) {
		this.testVersion = testVersion;
	}


	/**
	 * The field is named isTimeTrackingRunning, so the XML element carries that name. The bean
	 * accessors isTimeTrackingRunning/setTimeTrackingRunning describe a property named
	 * timeTrackingRunning.
	 */
	public boolean isTimeTrackingRunning() {
		return isTimeTrackingRunning;
	}


	public void setTimeTrackingRunning(boolean isTimeTrackingRunning) {
		this.isTimeTrackingRunning = isTimeTrackingRunning;
	}


	public String getTimeString() {
		return timeString;
	}


	public void setTimeString(String timeString) {
		this.timeString = timeString;
	}
}
