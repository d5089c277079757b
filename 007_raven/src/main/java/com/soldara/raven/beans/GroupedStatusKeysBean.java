/*
 * Extends a status with an issue count and a list of keys. The two are stored separately, and
 * nothing keeps the count equal to the list size. The no-arg constructor leaves the count at 0 and
 * keys null.
 */
package com.soldara.raven.beans;

import java.util.List;

public class GroupedStatusKeysBean extends StatusBean {

  private long issueCount;
  private List<String> keys;

  public GroupedStatusKeysBean(String id, String name, String description, long issuesCount,
      List<String> keys) {
    super(id, name, description);
    this.issueCount = issuesCount;
    this.keys = keys;
  }

  public GroupedStatusKeysBean() {

  }

  public Long getIssuesCount() {
    return issueCount;
  }

  public void setIssuesCount(long issueCount) {
    this.issueCount = issueCount;
  }

  public List<String> getKeys() {
    return keys;
  }

  public void setKeys(List<String> keys) {
    this.keys = keys;
  }
}
