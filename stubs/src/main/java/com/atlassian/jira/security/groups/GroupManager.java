// Stand-in for the Jira host API (com.atlassian.jira.security).
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

/**
 * Group membership of users.
 */
public interface GroupManager {
    Collection<String> getGroupNamesForUser(ApplicationUser user);

    Group getGroup(String groupName);
}
