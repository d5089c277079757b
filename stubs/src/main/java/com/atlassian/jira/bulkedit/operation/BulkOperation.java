// Stand-in for the Jira host API (com.atlassian.jira.bulkedit.operation).
package com.atlassian.jira.bulkedit.operation;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.BulkEditBean;

/**
 * A bulk operation without progress reporting.
 */
public interface BulkOperation
{
    boolean canPerform(BulkEditBean bulkEditBean, ApplicationUser remoteUser);

    void perform(BulkEditBean bulkEditBean, ApplicationUser remoteUser) throws Exception;

    String getNameKey();

    String getDescriptionKey();

    String getOperationName();

    String getCannotPerformMessageKey();
}
