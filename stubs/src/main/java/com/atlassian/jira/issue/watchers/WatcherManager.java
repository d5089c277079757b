// Stand-in for the Jira host API (com.atlassian.jira.issue.watchers).
package com.atlassian.jira.issue.watchers;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;
import java.util.Locale;

/**
 * Reads the watchers of issues.
 */
public interface WatcherManager {

    List<ApplicationUser> getWatchers(Issue issue, Locale userLocale);
}
