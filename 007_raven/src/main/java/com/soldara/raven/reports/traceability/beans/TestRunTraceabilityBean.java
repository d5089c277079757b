package com.soldara.raven.reports.traceability.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.VersionBean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A test run in the traceability report
 */
@XmlRootElement(name = "testRun")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestRunTraceabilityBean {

  @XmlElement(name = "id")
  private Integer id;

  @XmlElement(name = "status")
  private String status;

  @XmlElement(name = "statusColor")
  private String statusColor;

  @XmlElement(name = "testKey")
  private String testKey;

  @XmlElement(name = "testExecKey")
  private String testExecKey;

  @XmlElement(name = "assignee")
  private String assignee;

  @XmlElement(name = "executedBy")
  private String executedBy;

  /**
   * The XML names differ from the field names: the relative dates go out as startedOn and
   * finishedOn, and the ISO dates as startedOnIso and finishedOnIso.
   */
  @XmlElement(name = "startedOn")
  private String startDateRelative;

  @XmlElement(name = "finishedOn")
  private String finishDateRelative;

  @XmlElement(name = "startedOnIso")
  private String startDate;

  @XmlElement(name = "finishedOnIso")
  private String finishDate;

  @XmlElement(name = "duration")
  private Long duration;

  @XmlElement(name = "defects")
  private List<TestRunDefectTraceabilityBean> defects;

  @XmlElement(name = "evidences")
  private List<AttachmentBean> attachments;

  @XmlElement(name = "comment")
  private String comment;

  @XmlElement(name = "testEnvironments")
  private List<String> testEnvironments;

  @XmlElement(name = "fixVersions")
  private List<VersionBean> fixVersions;

  @XmlElement(name = "revision")
  private String revision;

  @XmlElement(name = "traceabilityData")
  private Object traceabilityData;

  /**
   * True by default. The requirement coverage sets it to whether the status was read from this
   * run.
   */
  @XmlElement(name = "relevant")
  private boolean relevant = true;

  @XmlElement(name = "allowed")
  private boolean allowed = true;

  public TestRunTraceabilityBean() {
  }

  /**
   * statusColor comes after fixVersions, not next to status. Many neighbouring parameters are
   * Strings, so a swapped argument still compiles.
   */
  public TestRunTraceabilityBean(Integer id, String status, String testKey, String testExecKey, String assignee,
                                 String executedBy, String startDateRelative, String finishDateRelative,
                                 String startDate, String finishDate, Long duration,
                                 List<TestRunDefectTraceabilityBean> defects, List<AttachmentBean> attachments,
                                 String comment, List<String> testEnvironments, List<VersionBean> fixVersions,
                                 String statusColor, String revision, Object traceabilityData) {
    this.id = id;
    this.status = status;
    this.testKey = testKey;
    this.testExecKey = testExecKey;
    this.assignee = assignee;
    this.executedBy = executedBy;
    this.startDateRelative = startDateRelative;
    this.finishDateRelative = finishDateRelative;
    this.startDate = startDate;
    this.finishDate = finishDate;
    this.duration = duration;
    this.defects = defects;
    this.attachments = attachments;
    this.comment = comment;
    this.testEnvironments = testEnvironments;
    this.fixVersions = fixVersions;
    this.statusColor = statusColor;
    this.revision = revision;
    this.traceabilityData = traceabilityData;
  }

  /**
   * A copy with its own defect list
   */
  public TestRunTraceabilityBean(TestRunTraceabilityBean source) {
    // Only the defect list is copied, so adding a defect to the copy leaves the source alone. The
    // attachment, environment and fix version lists, and the defect beans themselves, are shared
    // with the source.
    this(source.id, source.status, source.testKey, source.testExecKey, source.assignee, source.executedBy,
        source.startDateRelative, source.finishDateRelative, source.startDate, source.finishDate, source.duration,
        source.defects != null ? new ArrayList<>(source.defects) : null, source.attachments, source.comment,
        source.testEnvironments, source.fixVersions, source.statusColor, source.revision, source.traceabilityData);
    // relevant and allowed are not constructor parameters. Without these two lines a copy of a
    // placeholder would show as allowed and relevant.
    this.relevant = source.relevant;
    this.allowed = source.allowed;
  }

  /**
   * Placeholder for a test run the user may not see
   */
  public static TestRunTraceabilityBean createNotAllowed() {
    // Every other field stays null, the id and the lists included.
    TestRunTraceabilityBean bean = new TestRunTraceabilityBean();
    bean.allowed = false;
    return bean;
  }

  /**
   * The id, or -1 for a placeholder without id
   */
  public int getNullSafeId() {
    // All placeholders have a null id, so they all give -1.
    return id != null ? id : -1;
  }

  public String getExecutedBy() {
    return executedBy;
  }

  public List<TestRunDefectTraceabilityBean> getDefects() {
    return defects;
  }

  public void setDefects(List<TestRunDefectTraceabilityBean> defects) {
    this.defects = defects;
  }

  public boolean isRelevant() {
    return relevant;
  }

  public void setRelevant(boolean relevant) {
    this.relevant = relevant;
  }

  public boolean isAllowed() {
    return allowed;
  }
}
