// Stand-in for the Jira host API (com.atlassian.jira.issue.changehistory).
package com.atlassian.jira.issue.changehistory;

import java.sql.Timestamp;
import java.util.Map;

/**
 * One changed field of an issue's history.
 */
public interface ChangeHistoryItem {

    String getField();

    String getUserKey();

    Timestamp getCreated();

    Map<String, String> getFroms();

    Map<String, String> getTos();
}
