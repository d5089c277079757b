// Stand-in for the Jira host API (com.atlassian.jira.issue.action).
package com.atlassian.jira.issue.action;

import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import java.util.Comparator;
import java.util.Date;

/**
 * Orders issue actions by the time they were performed, oldest first.
 */
public class IssueActionComparator implements Comparator<IssueAction> {

    @Override
    public int compare(IssueAction a, IssueAction b) {
        Date first = a.getTimePerformed();
        Date second = b.getTimePerformed();
        if (first == null || second == null) {
            return first == second ? 0 : (first == null ? -1 : 1);
        }
        return first.compareTo(second);
    }
}
