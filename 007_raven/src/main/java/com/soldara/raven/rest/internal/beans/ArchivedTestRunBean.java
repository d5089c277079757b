/*
 * Builds the bindable view of an archived test run. The two static factories read issue keys and a
 * summary from a TestRunAdapter, copy a TestRunStatus into a new StatusBean, and pass everything
 * to the constructor. JAXB field access binds the private fields directly, so serialization reads
 * the fields rather than the getters and setters.
 */
package com.soldara.raven.rest.internal.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.StatusBean;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.statuses.TestRunStatus;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Models an archived Test Run
 */
@XmlRootElement(name = "archivedTestRuns")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class ArchivedTestRunBean {

	/**
	 * Key meant for display. Which issue it holds depends on the factory that built the bean.
	 */
	@XmlElement(name = "displayKey")
	private String displayKey;

	@XmlElement(name = "testKey")
	private String testKey;

	@XmlElement(name = "testExecKey")
	private String testExecKey;

	@XmlElement(name = "summary")
    private String summary;

	@XmlElement(name = "status")
    private StatusBean status;

	/**
	 * No argument is checked, so null values are stored and serialized as given.
	 */
	public ArchivedTestRunBean(String displayKey, String testKey, String testExecKey, String summary, StatusBean status) {
		this.displayKey = displayKey;
		this.testKey = testKey;
		this.testExecKey = testExecKey;
		this.summary = summary;
		this.status = status;
	}

	/**
	 * Used when runs are listed under a test execution. The display key and summary come from the
	 * test issue, so displayKey equals testKey. Both factories call getKey on getTestIssue and
	 * getTestExecutionIssue, so a null issue on the adapter throws a NullPointerException.
	 */
	public static ArchivedTestRunBean forTestExecutionContext(TestRunAdapter run, TestRunStatus status) {
		return new ArchivedTestRunBean(run.getTestIssue().getKey(), run.getTestIssue().getKey(), run.getTestExecutionIssue().getKey(), run.getTestIssue().getSummary(), new StatusBean(status.getName(), status.getColor(), status.getDescription()));
	}

	/**
	 * The mirror case, used when runs are listed under a test issue. The display key and summary
	 * come from the execution issue, so displayKey equals testExecKey while testKey still names
	 * the test.
	 */
	public static ArchivedTestRunBean forTestIssueContext(TestRunAdapter run, TestRunStatus status) {
		return new ArchivedTestRunBean(run.getTestExecutionIssue().getKey(), run.getTestIssue().getKey(), run.getTestExecutionIssue().getKey(), run.getTestExecutionIssue().getSummary(), new StatusBean(status.getName(), status.getColor(), status.getDescription()));
	}

    public String getDisplayKey() {
		return displayKey;
	}

	public void setDisplayKey(String displayKey) {
		this.displayKey = displayKey;
	}

	public String getTestKey() {
		return testKey;
	}

	public void setTestKey(String testKey) {
		this.testKey = testKey;
	}

	public String getTestExecKey() {
		return testExecKey;
	}

	public void setTestExecKey(String testExecKey) {
		this.testExecKey = testExecKey;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public StatusBean getStatus() {
		return status;
	}

	public void setStatus(StatusBean status) {
		this.status = status;
	}
}
