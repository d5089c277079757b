package com.soldara.raven.reports.traceability.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.TestRunStatusBean;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A test of a requirement in the traceability report, with its status and defects
 */
@XmlRootElement(name = "testIssue")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class ReportTestIssueBean {

  @XmlElement(name = "id")
  private Long id;

  @XmlElement(name = "key")
  private String key;

  @XmlElement(name = "summary")
  private String summary;

  @XmlElement(name = "description")
  private String description;

  @XmlElement(name = "environment")
  private String environment;

  @XmlElement(name = "testRunStatus")
  private TestRunStatusBean testRunStatus;

  @XmlElement(name = "issueStatus")
  private String issueStatus;

  @XmlElement(name = "issueStatusColor")
  private String issueStatusColor;

  /**
   * A set: defects that are equal by TestRunDefectTraceabilityBean's equals and hashCode appear
   * only once.
   */
  @XmlElement(name = "defects")
  private Set<TestRunDefectTraceabilityBean> defectsFromTest = new HashSet<>();

  /**
   * False only on the placeholder, which has no id, key, status or defects.
   */
  @XmlElement(name = "allowed")
  private boolean allowed;

  /**
   * Placeholder for a test the user may not see
   */
  public ReportTestIssueBean() {
    // This constructor doubles as the no-argument constructor JAXB needs to build the bean.
    this.allowed = false;
  }

  public ReportTestIssueBean(Long id, String key, String summary, String description, String environment,
                             TestRunStatusBean testRunStatus, String issueStatus, String issueStatusColor,
                             Set<TestRunDefectTraceabilityBean> defectsFromTest) {
    this.id = id;
    this.key = key;
    this.summary = summary;
    this.description = description;
    this.environment = environment;
    this.testRunStatus = testRunStatus;
    this.issueStatus = issueStatus;
    this.issueStatusColor = issueStatusColor;
    // The set is copied, so the caller's set stays independent. setDefectsFromTest, by contrast,
    // keeps the set it is given.
    this.defectsFromTest = new HashSet<>(defectsFromTest);
    this.allowed = true;
  }

  public Set<TestRunDefectTraceabilityBean> getDefectsFromTest() {
    return defectsFromTest;
  }

  public void setDefectsFromTest(Set<TestRunDefectTraceabilityBean> defectsFromTest) {
    this.defectsFromTest = defectsFromTest;
  }

  public boolean isAllowed() {
    return allowed;
  }
}
