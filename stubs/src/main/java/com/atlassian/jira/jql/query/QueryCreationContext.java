// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

/**
 * The user a search query is made for.
 */
public interface QueryCreationContext {
    ApplicationUser getApplicationUser();
}
