/*
 * Extends a status with an issue count. The count is a primitive, so the boxed Long from
 * getIssuesCount is never null.
 */
package com.soldara.raven.beans;

public class GroupedStatusBean extends StatusBean {

  private long issueCount;

  public GroupedStatusBean(String id, String name, String description, long issuesCount) {
    super(id, name, description);
    this.issueCount = issuesCount;
  }

  public Long getIssuesCount() {
    return issueCount;
  }

  public void setIssuesCount(long issueCount) {
    this.issueCount = issueCount;
  }
}
