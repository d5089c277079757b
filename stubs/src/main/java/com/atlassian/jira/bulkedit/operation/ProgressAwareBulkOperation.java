// Stand-in for the Jira host API (com.atlassian.jira.bulkedit.operation).
package com.atlassian.jira.bulkedit.operation;

import com.atlassian.jira.task.context.Context;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.BulkEditBean;

/**
 * A bulk operation that reports its progress per issue.
 */
public interface ProgressAwareBulkOperation
{
    boolean canPerform(BulkEditBean bulkEditBean, ApplicationUser remoteUser);

    void perform(BulkEditBean bulkEditBean, ApplicationUser remoteUser, Context taskContext) throws BulkOperationException;

    int getNumberOfTasks(BulkEditBean bulkEditBean);

    String getNameKey();

    String getDescriptionKey();

    String getOperationName();

    String getCannotPerformMessageKey();
}
