// Stand-in for the Jira host API (com.atlassian.jira.user).
package com.atlassian.jira.user;

import java.util.List;

/**
 * What a user has viewed lately.
 */
public interface UserHistoryManager {
    List<UserHistoryItem> getHistory(UserHistoryItem.Type type, ApplicationUser user);
}
