/*
 * Holds one row of the requirement coverage table: the test issue's id and key, its per-column
 * field values, its status, whether it has test runs and whether it falls outside coverage. Two
 * factory methods separate covered tests, which carry a computed status, from tests excluded from
 * coverage, which get a fixed N/A status. Field access binding exposes every instance field to the
 * XML mapping, including the unannotated ones under their field names.
 */
package com.soldara.raven.issue.view.requirement;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.StatusBean;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement (name="testCoverageEntry")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestCoverageBean {
    private long issueId;

    @XmlElement(name = "key")
    private String key;

    @XmlElement(name = "userColumns")
    private Map<String, String> userColumns;

    @XmlElement(name = "status")
    private StatusBean statusBean;

    @XmlElement(name = "hasTestRuns")
    private Boolean hasTestRuns;

    private boolean isNotApplicable;

    // Covered rows take the caller's status and test-run flag and are never marked not applicable.
    public static TestCoverageBean createCoveredTestBean(Issue issue, Map<String, String> retrieveFieldValues, StatusBean statusBean, Boolean hasTestRuns) {
        return new TestCoverageBean(issue.getId(), issue.getKey(), retrieveFieldValues, statusBean, hasTestRuns, false);
    }

    // Excluded rows always report no test runs, set the not-applicable flag, and get a fixed N/A
    // status with a constant colour and description text.
    public static TestCoverageBean createUncoveredTestBean(Issue issue, Map<String, String> retrieveFieldValues) {
        final StatusBean statusBean = new StatusBean(
                "N/A",
                "#1f77b4",
                "\"Test is not included in coverage\""
        );
        return new TestCoverageBean(issue.getId(), issue.getKey(), retrieveFieldValues, statusBean, Boolean.FALSE, true);
    }

    public TestCoverageBean(long issueId, String key, Map<String, String> userColumns, StatusBean statusBean, Boolean hasTestRuns, boolean isNotApplicable) {
        this.issueId = issueId;
        this.key = key;
        this.userColumns = userColumns;
        this.statusBean = statusBean;
        this.hasTestRuns = hasTestRuns;
        this.isNotApplicable = isNotApplicable;
    }

    public long getIssueId() {
        return issueId;
    }
    public StatusBean getStatusBean() {
        return statusBean;
    }
    public String getKey() {
        return key;
    }
    public Map<String, String> getUserColumns() {
        return userColumns;
    }
    public Boolean getHasTestRuns() {
        return hasTestRuns;
    }
    public boolean isNotApplicable() {
        return isNotApplicable;
    }
}
