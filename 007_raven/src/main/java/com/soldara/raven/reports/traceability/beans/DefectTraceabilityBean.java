/*
 * Builds one defect row of a traceability report, either from a local Jira issue or from a remote
 * issue link plus the id of its system, and collects the test runs linked to that defect. JAXB
 * writes the fields straight to XML because access is set to FIELD. A third path,
 * createNotAllowed, gives an empty placeholder whose allowed flag is false. The issue and link
 * constructors both copy the id into id and defectIssueId, and every constructor starts an empty
 * ordered set for test runs, which addTestRunBean then fills.
 */
package com.soldara.raven.reports.traceability.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.VersionBean;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;
import com.soldara.raven.util.RemoteIssueUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "defect")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class DefectTraceabilityBean {
  /**
   * The Issue id
   */
  @XmlAttribute
  private Long id;
  /**
   * The Issue key (PROJ-123) or external Defect key
   */
  @XmlElement(name = "key")
  private String key;
  /**
   * Same value as {@link #id}
   */
  @XmlElement(name = "defectIssueId")
  private long defectIssueId;
  @XmlElement(name = "summary")
  private String summary;
  @XmlElement(name = "fixVersions")
  private List<VersionBean> fixVersions;
  @XmlElement(name = "assignee")
  private String assignee;
  /**
   * Only the constructor that takes an issue and a step, or setStep, fills this; other paths leave
   * it null.
   */
  @XmlElement(name = "step")
  private Integer step;
  @XmlElement(name = "status")
  private String status;
  /**
   * The Status color is defined based on the status category
   */
  @XmlElement(name = "statusColor")
  private String statusColor;

  /**
   * Only the remote-link constructor fills this; beans built from a local issue keep it null.
   */
  @XmlElement(name = "url")
  private String url;

  /**
   * Has no setter, so only the remote-link constructor can fill it.
   */
  @XmlElement(name = "globalId")
  private String globalId;

  /**
   * The issue type icon url
   */
  @XmlElement(name = "iconUrl")
  private String iconUrl;

  /**
   * LinkedHashSet keeps test runs in the order they are added and drops an entry that equals one
   * already held.
   */
  @XmlElement(name = "testRuns")
  private Set<TestRunTraceabilityBean> testRunBeans;

  /**
   * Starts true, so every constructor except the createNotAllowed path yields a visible row.
   */
  @XmlElement(name = "allowed")
  private boolean allowed = true;

  /**
   * No-arg constructor, kept for JAXB; every field except the test-run set and the allowed flag
   * stays at its default.
   */
  public DefectTraceabilityBean() {
    testRunBeans = new LinkedHashSet<>();
  }

  /**
   * The placeholder has a null id, so getNullSafeId returns -1 for it, and it has no key or
   * summary.
   */
  public static DefectTraceabilityBean createNotAllowed() {
    DefectTraceabilityBean bean = new DefectTraceabilityBean();
    bean.setAllowed(false);
    return bean;
  }

  public DefectTraceabilityBean(Issue issue) {
    id = issue.getId();
    defectIssueId = issue.getId();
    key = issue.getKey();
    summary = issue.getSummary();
    status = issue.getStatus().getName();
    // An issue status with no category gets an empty color string rather than null.
    statusColor = issue.getStatus().getStatusCategory() != null ? issue.getStatus().getStatusCategory().getColorName() : "";
    iconUrl = issue.getIssueType().getIconUrl();
    // Each fix version becomes a VersionBean made from its id as text, its name and its
    // description, kept in the issue's order.
    fixVersions = issue.getFixVersions().stream().map(version -> new VersionBean(version.getId().toString(), version.getName(), version.getDescription())).collect(Collectors.toList());
    // An unassigned issue gives a null assignee; otherwise the user key is stored, not a display
    // name.
    assignee = Optional.ofNullable(issue.getAssignee()).map(ApplicationUser::getKey).orElse(null);
    testRunBeans = new LinkedHashSet<>();
  }

  /**
   * Fix versions and assignee stay null on this path, since the link carries neither.
   */
  public DefectTraceabilityBean(RemoteIssueLinkBean2 linkBean, String systemId) {
    id = linkBean.getId();
    defectIssueId = linkBean.getId();
    key = linkBean.getKey();
    summary = linkBean.getSummary();
    status = linkBean.getStatus();
    url = linkBean.getUrl();
    statusColor = linkBean.getStatusColor();
    // The global id combines the system id with the link id, so the same link id coming from two
    // systems gives two distinct values.
    globalId = RemoteIssueUtils.getGlobalId(systemId, linkBean.getId());
    iconUrl = linkBean.getIconUrl();
    testRunBeans = new LinkedHashSet<>();
  }

  public DefectTraceabilityBean(Issue issue, Integer step) {
    this(issue);
    this.step = step;
    // Sets status again after this(issue), this time through getStatusObject, so this value
    // replaces the one the delegated constructor wrote.
    status = issue.getStatusObject().getName();
  }

  public Long getId() {
    return id;
  }

  /**
   * @return the id, or -1L if it is null
   */
  public long getNullSafeId(){
    return Optional.ofNullable(id).orElse( -1L);
  }

  public void setId(Long id) {
    this.id = id;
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

  public Integer getStep() {
    return step;
  }

  public void setStep(Integer step) {
    this.step = step;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getStatusColor() {
    return statusColor;
  }

  public void setStatusColor(String statusColor) {
    this.statusColor = statusColor;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  public boolean isAllowed() {
    return allowed;
  }

  public void setAllowed(boolean allowed) {
    this.allowed = allowed;
  }

  public long getDefectIssueId() {
    return defectIssueId;
  }

  public void setDefectIssueId(long defectIssueId) {
    this.defectIssueId = defectIssueId;
  }

  public String getGlobalId() {
    return globalId;
  }

  public Set<TestRunTraceabilityBean> getTestRunBeans() {
    return testRunBeans;
  }

  public void setTestRunBeans(Set<TestRunTraceabilityBean> testRunBeans) {
    this.testRunBeans = testRunBeans;
  }

  /**
   * @param bean Adds the bean to {@link #getTestRunBeans() this.testRunBeans} set
   */
  public void addTestRunBean(TestRunTraceabilityBean bean) {
    // The set can be null after setTestRunBeans(null), so it is recreated here before the add.
    if (testRunBeans == null) {
      testRunBeans = new LinkedHashSet<>();
    }
    testRunBeans.add(bean);
  }

  public String getAssignee() {
    return assignee;
  }
}
