// Stand-in for the Jira host API (com.atlassian.jira.issue.changehistory).
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import java.sql.Timestamp;
import java.util.List;
import org.ofbiz.core.entity.GenericValue;

/**
 * One change group of an issue's history.
 */
public interface ChangeHistory {

    Long getId();

    ApplicationUser getAuthorObject();

    Timestamp getTimePerformed();

    List<GenericValue> getChangeItems();

    List<ChangeItemBean> getChangeItemBeans();
}
