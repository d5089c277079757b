/*
 * Carries one page of the defect traceability report: the page size, the total count, the defect
 * rows, and a flag saying whether some issues were restricted. It also carries three maps keyed by
 * user key, which the constructor creates empty and callers fill through the getters or replace
 * through the setters. JAXB writes the fields directly under a "data" root element.
 */
package com.soldara.raven.reports.traceability.beans;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.FIELD)
public class DefectTraceabilityReportDataBean {
  private int pageSize;
  private int total;
  /**
   * Maps a user key to whether that user is active; the constructor starts it empty, not null.
   */
  private Map<String, Boolean> isUserActiveMap;
  /**
   * Map that contains the mapping between userKey and usernames
   */
  private Map<String, String> userKeyToUsernameMap;
  /**
   * Maps a user key to a display name, the counterpart of the username map above.
   */
  private Map<String, String> userKeyToUserDisplayNameMap;

  private Collection<DefectTraceabilityBean> defects;

  /**
   * Set by the caller to flag that some issues were restricted from this page.
   */
  private boolean hasRestrictedIssues;

  /**
   * The empty report has total 0 and no restricted issues, and its defects come from
   * Collections.emptySet, which cannot be added to; use setDefects to supply rows later.
   */
  public static DefectTraceabilityReportDataBean createEmptyReport(int pageSize) {
    return new DefectTraceabilityReportDataBean(pageSize, 0, Collections.emptySet(), false);
  }

  /**
   * The defects collection is stored as given, not copied, so the caller's later changes to it
   * show in the report.
   */
  public DefectTraceabilityReportDataBean(int pageSize, int total, Collection<DefectTraceabilityBean> defects, boolean hasRestrictedIssues) {
    this.pageSize = pageSize;
    this.total = total;
    this.defects = defects;
    this.hasRestrictedIssues = hasRestrictedIssues;
    this.isUserActiveMap = new HashMap<>();
    this.userKeyToUsernameMap = new HashMap<>();
    this.userKeyToUserDisplayNameMap = new HashMap<>();
  }

  public int getPageSize() {
    return pageSize;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public Collection<DefectTraceabilityBean> getDefects() {
    return defects;
  }

  public void setDefects(Collection<DefectTraceabilityBean> defects) {
    this.defects = defects;
  }

  /**
   * Named without a get prefix, but field access means JAXB reads the field directly, so the XML
   * is unaffected.
   */
  public boolean hasRestrictedIssues() {
    return this.hasRestrictedIssues;
  }

  public void setHasRestrictedIssues(boolean hasRestrictedIssues) {
    this.hasRestrictedIssues = hasRestrictedIssues;
  }

  public int getTotal() {
    return total;
  }

  public void setTotal(int total) {
    this.total = total;
  }

  public void setIsUserActiveMap(Map<String, Boolean> isUserActiveMap) {
    this.isUserActiveMap = isUserActiveMap;
  }

  public Map<String, Boolean> getIsUserActiveMap() {
    return isUserActiveMap;
  }

  public Map<String, String> getUserKeyToUsernameMap() {
    return userKeyToUsernameMap;
  }

  public void setUserKeyToUsernameMap(Map<String, String> userKeyToUsernameMap) {
    this.userKeyToUsernameMap = userKeyToUsernameMap;
  }

  public Map<String, String> getUserKeyToUserDisplayNameMap() {
    return userKeyToUserDisplayNameMap;
  }

  public void setUserKeyToUserDisplayNameMap(Map<String, String> userKeyToUserDisplayNameMap) {
    this.userKeyToUserDisplayNameMap = userKeyToUserDisplayNameMap;
  }
}
