// Stand-in for the Jira host API (com.atlassian.jira.user).
package com.atlassian.jira.user;

import com.atlassian.jira.component.ComponentAccessor;

public final class UserUtils {
    private UserUtils() {
    }

    public static ApplicationUser getUser(String userName) {
        return ComponentAccessor.getComponent(com.atlassian.jira.user.util.UserManager.class).getUserByName(userName);
    }
}
