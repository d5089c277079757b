package com.soldara.raven.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * The current user and user lookups through the host.
 */
public final class UserUtil
{
    private UserUtil()
    {
    }

    /**
     * The user of the current request, null when anonymous.
     */
    public static ApplicationUser getLoggedInUser()
    {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    public static Optional<ApplicationUser> getLoggedInUserOpt()
    {
        return Optional.ofNullable(getLoggedInUser());
    }

    public static Optional<ApplicationUser> getUserByKey(String userKey)
    {
        // A blank key gives empty without asking the user manager.
        return StringUtils.isBlank(userKey) ? Optional.empty() : Optional.ofNullable(userManager().getUserByKey(userKey));
    }

    /**
     * Also a user the host no longer knows by that key, as the host represents one.
     */
    public static Optional<ApplicationUser> getUserByKeyEvenWhenUnknown(String userKey)
    {
        // The host may return a placeholder user for a key it no longer knows. This call returns
        // that placeholder instead of empty.
        return StringUtils.isBlank(userKey) ? Optional.empty()
                : Optional.ofNullable(userManager().getUserByKeyEvenWhenUnknown(userKey));
    }

    public static Optional<ApplicationUser> getUserByName(String userName)
    {
        return StringUtils.isBlank(userName) ? Optional.empty() : Optional.ofNullable(userManager().getUserByName(userName));
    }

    /**
     * By user name; empty when no user has it.
     */
    public static Optional<ApplicationUser> getUserByUsernameEvenWhenUnknown(String userName)
    {
        // Looks up only known users; an unknown name gives empty.
        return getUserByName(userName);
    }

    private static UserManager userManager()
    {
        return ComponentAccessor.getUserManager();
    }
}
