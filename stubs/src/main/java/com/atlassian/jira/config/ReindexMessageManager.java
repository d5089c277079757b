// Stand-in for the Jira host API (com.atlassian.jira.config).
package com.atlassian.jira.config;

import com.atlassian.jira.user.ApplicationUser;

/**
 * Tells the administrators that a re-index is needed.
 */
public interface ReindexMessageManager
{
    void pushMessage(ApplicationUser user, String i18nTask);
}
