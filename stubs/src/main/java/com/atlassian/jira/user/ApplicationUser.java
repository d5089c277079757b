// Stand-in for the Jira host API (com.atlassian.jira.user).
package com.atlassian.jira.user;

import com.atlassian.jira.entity.WithId;

/**
 * A user of the host.
 */
public interface ApplicationUser extends WithId {
    Long getId();

    String getKey();

    String getName();

    String getUsername();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
