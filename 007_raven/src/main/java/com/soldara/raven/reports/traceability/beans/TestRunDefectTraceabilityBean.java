package com.soldara.raven.reports.traceability.beans;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;
import com.soldara.raven.util.RemoteIssueUtils;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A defect of a test or of a test run in the traceability report: a Jira issue or a remote issue
 */
@XmlRootElement(name = "defect")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestRunDefectTraceabilityBean {

  @XmlElement(name = "id")
  private Long id;

  @XmlElement(name = "key")
  private String key;

  @XmlElement(name = "summary")
  private String summary;

  @XmlElement(name = "status")
  private String status;

  @XmlElement(name = "statusColor")
  private String statusColor;

  @XmlElement(name = "iconUrl")
  private String iconUrl;

  @XmlElement(name = "url")
  private String url;

  @XmlElement(name = "globalId")
  private String globalId;

  /**
   * True by default; only createNotAllowed clears it, so every bean built from an issue or a
   * remote link counts as visible.
   */
  @XmlElement(name = "allowed")
  private boolean allowed = true;

  public TestRunDefectTraceabilityBean() {
  }

  public TestRunDefectTraceabilityBean(Issue issue) {
    this.id = issue.getId();
    this.key = issue.getKey();
    this.summary = issue.getSummary();
    // Without a status, both status and statusColor stay null. A status without a category gives
    // an empty color instead.
    if (issue.getStatus() != null) {
      this.status = issue.getStatus().getName();
      this.statusColor = issue.getStatus().getStatusCategory() != null
          ? issue.getStatus().getStatusCategory().getColorName() : "";
    }
    // With no issue type the icon stays null. Url and globalId stay null for Jira issues, since
    // only remote defects set them.
    this.iconUrl = issue.getIssueType() != null ? issue.getIssueType().getIconUrl() : null;
  }

  /**
   * A defect held in a linked remote system
   */
  public TestRunDefectTraceabilityBean(RemoteIssueLinkBean2 remoteIssue, String appId) {
    this.id = remoteIssue.getId();
    this.key = remoteIssue.getKey();
    this.summary = remoteIssue.getSummary();
    this.status = remoteIssue.getStatus();
    this.statusColor = remoteIssue.getStatusColor();
    this.iconUrl = remoteIssue.getIconUrl();
    this.url = remoteIssue.getUrl();
    // The global id is built from the app id together with the remote id, so it depends on which
    // remote system the defect came from.
    this.globalId = RemoteIssueUtils.getGlobalId(appId, remoteIssue.getId());
  }

  /**
   * Placeholder for a defect the user may not see
   */
  public static TestRunDefectTraceabilityBean createNotAllowed() {
    TestRunDefectTraceabilityBean bean = new TestRunDefectTraceabilityBean();
    bean.allowed = false;
    return bean;
  }

  public Long getId() {
    return id;
  }

  public String getKey() {
    return key;
  }

  public boolean isAllowed() {
    return allowed;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TestRunDefectTraceabilityBean)) {
      return false;
    }
    TestRunDefectTraceabilityBean other = (TestRunDefectTraceabilityBean) o;
    // Equality uses only id, key, globalId and allowed; summary and status do not count. Two
    // placeholders from createNotAllowed have all of these null and allowed false, so they are
    // equal and a set keeps just one. hashCode must use the same fields.
    return allowed == other.allowed && Objects.equals(id, other.id) && Objects.equals(key, other.key)
        && Objects.equals(globalId, other.globalId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, key, globalId, allowed);
  }
}
