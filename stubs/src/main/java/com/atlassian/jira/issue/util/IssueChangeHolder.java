// Stand-in for the Jira host API (com.atlassian.jira.issue.util).
package com.atlassian.jira.issue.util;

import com.atlassian.jira.issue.history.ChangeItemBean;
import java.util.List;

/**
 * Collects the change items of one update.
 */
public interface IssueChangeHolder {

    void addChangeItem(ChangeItemBean changeItem);

    List<ChangeItemBean> getChangeItems();
}
