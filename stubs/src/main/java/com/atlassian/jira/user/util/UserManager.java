// Stand-in for the Jira host API (com.atlassian.jira.user).
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Optional;

/**
 * Finds users by key or name.
 */
public interface UserManager {
    ApplicationUser getUser(String userName);

    ApplicationUser getUserByKey(String userKey);

    ApplicationUser getUserByKeyEvenWhenUnknown(String userKey);

    ApplicationUser getUserByName(String userName);

    Optional<UserIdentity> getUserIdentityByUsername(String userName);

    boolean isUserExisting(ApplicationUser user);
}
