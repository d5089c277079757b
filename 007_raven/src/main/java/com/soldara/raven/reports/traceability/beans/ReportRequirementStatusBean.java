package com.soldara.raven.reports.traceability.beans;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.DoNotObfuscate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A requirement in the traceability report: its coverage in the scope, tests and sub-requirements
 */
@XmlRootElement(name = "requirement")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class ReportRequirementStatusBean {

  @XmlElement(name = "issueId")
  private Long issueId;

  @XmlElement(name = "issueKey")
  private String issueKey;

  @XmlElement(name = "issueSummary")
  private String issueSummary;

  @XmlElement(name = "scope")
  private String scopeName;

  @XmlElement(name = "statusCount")
  private ReportRequirementStatusCount statusCount;

  @XmlElement(name = "testIssues")
  private List<ReportTestIssueBean> testIssues = new ArrayList<>();

  @XmlElement(name = "subRequirements")
  private List<ReportRequirementStatusBean> subRequirementsStatusBean = new ArrayList<>();

  @XmlElement(name = "ok")
  private int ok;

  @XmlElement(name = "nok")
  private int nok;

  @XmlElement(name = "notRun")
  private int notRun;

  /**
   * Both user maps start empty, so a bean whose maps are never set serializes empty maps, not
   * null.
   */
  @XmlElement(name = "userKeyToUsernameMap")
  private Map<String, String> userKeyToUsernameMap = Collections.emptyMap();

  @XmlElement(name = "isUserActiveMap")
  private Map<String, Boolean> isUserActiveMap = Collections.emptyMap();

  /**
   * False only on the placeholder, which carries no key, summary, counts or tests.
   */
  @XmlElement(name = "allowed")
  private boolean allowed;

  /**
   * Placeholder for a requirement the user may not see
   */
  public ReportRequirementStatusBean() {
    // This constructor doubles as the no-argument constructor JAXB needs to build the bean.
    this.allowed = false;
  }

  public ReportRequirementStatusBean(ReportRequirementStatusCount statusCount, String scopeName,
                                     List<ReportTestIssueBean> testIssues, int ok, int nok, int notRun,
                                     Issue requirement) {
    this.statusCount = statusCount;
    this.scopeName = scopeName;
    // The list is copied, so later changes to the caller's list don't show here. setTestIssues, by
    // contrast, keeps the list it is given.
    this.testIssues = new ArrayList<>(testIssues);
    this.ok = ok;
    this.nok = nok;
    this.notRun = notRun;
    // The requirement must not be null.
    this.issueId = requirement.getId();
    this.issueKey = requirement.getKey();
    this.issueSummary = requirement.getSummary();
    this.allowed = true;
  }

  public static ReportRequirementStatusBean createNotAllowed() {
    return new ReportRequirementStatusBean();
  }

  public String getIssueKey() {
    return issueKey;
  }

  public String getIssueSummary() {
    return issueSummary;
  }

  public ReportRequirementStatusCount getStatusCount() {
    return statusCount;
  }

  public void setStatusCount(ReportRequirementStatusCount statusCount) {
    this.statusCount = statusCount;
  }

  public List<ReportTestIssueBean> getTestIssues() {
    return testIssues;
  }

  public void setTestIssues(List<ReportTestIssueBean> testIssues) {
    this.testIssues = testIssues;
  }

  public List<ReportRequirementStatusBean> getSubRequirementsStatusBean() {
    return subRequirementsStatusBean;
  }

  public void setSubRequirementsStatusBean(List<ReportRequirementStatusBean> subRequirementsStatusBean) {
    this.subRequirementsStatusBean = subRequirementsStatusBean;
  }

  public void setUserKeyToUsernameMap(Map<String, String> userKeyToUsernameMap) {
    this.userKeyToUsernameMap = userKeyToUsernameMap;
  }

  public void setIsUserActiveMap(Map<String, Boolean> isUserActiveMap) {
    this.isUserActiveMap = isUserActiveMap;
  }

  public boolean isAllowed() {
    return allowed;
  }
}
