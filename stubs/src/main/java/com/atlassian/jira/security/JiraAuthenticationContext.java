// Stand-in for the Jira host API (com.atlassian.jira.security).
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import java.util.Locale;

/**
 * The user of the current thread and their locale.
 */
public interface JiraAuthenticationContext {
    ApplicationUser getLoggedInUser();

    ApplicationUser getUser();

    boolean isLoggedInUser();

    void setLoggedInUser(ApplicationUser user);

    Locale getLocale();

    I18nHelper getI18nHelper();
}
