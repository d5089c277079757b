// Stand-in for the Jira host API (com.atlassian.jira.issue.util).
package com.atlassian.jira.issue.util;

import com.atlassian.jira.issue.history.ChangeItemBean;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the change items of one update.
 */
public class DefaultIssueChangeHolder implements IssueChangeHolder {

    private final List<ChangeItemBean> changeItems = new ArrayList<>();

    public void addChangeItem(ChangeItemBean changeItem) {
        changeItems.add(changeItem);
    }

    public List<ChangeItemBean> getChangeItems() {
        return changeItems;
    }
}
