// Stand-in for the Jira host API (com.atlassian.jira.bc).
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

/**
 * The user and the error collection of a service call.
 */
public interface JiraServiceContext
{
    ErrorCollection getErrorCollection();

    ApplicationUser getLoggedInApplicationUser();

    I18nHelper getI18nBean();
}
