/*
 * Builds the REST user representation (UserJsonBean) from Jira users, one at a time or as a
 * collection. Every createBean and createBeanCollection overload ends in the six-argument
 * createBean. The shorter overloads supply the injected base URLs, email formatter and time zone
 * manager, and a false current-user flag. That method uses the user's own time zone when the user
 * manager knows the user and the default zone otherwise, then fills in the self link, identity
 * fields, email, active flag and avatar links. The collection form maps each user through the same
 * method and returns a read-only list.
 */
package com.soldara.raven.beans.user;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.EmailFormatter;
import com.atlassian.jira.util.JiraUrlCodec;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nullable;

public class DefaultUserBeanFactory implements UserBeanFactory
{
    /**
     * Defaults for the overloads that take no explicit base URLs, email formatter or time zone
     * manager.
     */
    private final JiraBaseUrls jiraBaseUrls;
    private final EmailFormatter emailFormatter;
    private final TimeZoneManager timeZoneManager;
    /**
     * Used only to check whether a user exists, which decides between the user's own time zone and
     * the default one.
     */
    private final UserManager userManager;

    public DefaultUserBeanFactory(JiraBaseUrls jiraBaseUrls,
                                  EmailFormatter emailFormatter,
                                  TimeZoneManager timeZoneManager, 
                                  UserManager userManager)
    {
        this.jiraBaseUrls = jiraBaseUrls;
        this.emailFormatter = emailFormatter;
        this.timeZoneManager = timeZoneManager;
        this.userManager = userManager;
    }

    /**
     * Returns one absolute avatar URL for each size of at most 48 pixels, keyed as width x height;
     * a 48-pixel size gives the key "48x48". The user is passed as both the viewer and the avatar
     * owner.
     */
    private static Map<String, String> getAvatarURLs(ApplicationUser user)
    {
        AvatarService avatarService = ComponentAccessor.getAvatarService();
        Map<String, String> map = new HashMap<String, String>();
        for (Avatar.Size size : Avatar.Size.values())
        {
            int pixels = size.getPixels();
            // only avatar sizes up to 48px are exposed
            if (pixels <= 48)
                map.put(String.format("%dx%d", (Object) pixels, (Object) pixels), avatarService.getAvatarAbsoluteURL(user, user, size).toString());
        }
        return map;
    }

    public UserJsonBean createBean(ApplicationUser user, ApplicationUser userHelper)
    {
        return this.createBean(user, userHelper, this.jiraBaseUrls, this.emailFormatter, this.timeZoneManager, false);
    }

    /**
     * This is the only short overload that can mark the bean as the current user's; the others
     * pass false.
     */
    public UserJsonBean createBean(ApplicationUser user, ApplicationUser userHelper, boolean isCurrentUser)
    {
        return this.createBean(user, userHelper, this.jiraBaseUrls, this.emailFormatter, this.timeZoneManager, isCurrentUser);
    }

    public UserJsonBean createBean(ApplicationUser user, ApplicationUser userHelper, JiraBaseUrls jiraBaseUrls, EmailFormatter emailFormatter, TimeZoneManager timeZoneManager)
    {
        return this.createBean(user, userHelper, jiraBaseUrls, emailFormatter, timeZoneManager, false);
    }
    
    /**
     * Returns null for a null user, which is how null entries in createBeanCollection become null
     * beans. The base URLs, formatter and time zone manager passed here replace the injected ones,
     * but the existence check still goes through the injected user manager.
     */
    public UserJsonBean createBean(ApplicationUser user, ApplicationUser userHelper, JiraBaseUrls jiraBaseUrls, EmailFormatter emailFormatter, TimeZoneManager timeZoneManager, boolean isCurrentUser)
    {
        if (user == null)
            return null;
        TimeZone timeZone = null;
        if (this.userManager.isUserExisting(user)) {
        	timeZone = timeZoneManager.getTimeZoneforUser(user);
        } else {
        	timeZone = timeZoneManager.getDefaultTimezone();
        }
        UserJsonBean bean = new UserJsonBean();
        // The self link is the REST API base URL, then user?username=, then the URL-encoded
        // username, so names with spaces or reserved characters still form a valid query.
        bean.setSelf(jiraBaseUrls.restApi2BaseUrl() + "user?username=" + JiraUrlCodec.encode(user.getUsername()));
        bean.setName(user.getUsername());
        bean.setDisplayName(user.getDisplayName());
        // The address is not set directly: it is passed along with userHelper and the formatter,
        // and UserJsonBean decides how they combine.
        bean.setEmailAddress(user.getEmailAddress(), userHelper, emailFormatter);
        bean.setActive(user.isActive());
        bean.setAvatarUrls(getAvatarURLs(user));
        // A null zone leaves the bean's time zone null instead of failing on getID.
        bean.setTimeZone(timeZone != null ? timeZone.getID() : null);
        bean.setKey(user.getKey());
        bean.setIsCurrentUser(isCurrentUser);
        return bean;
    }

    public Collection<UserJsonBean> createBeanCollection(Collection<ApplicationUser> users, final ApplicationUser userHelper)
    {
        return createBeanCollection(users, userHelper, this.jiraBaseUrls, this.emailFormatter, this.timeZoneManager);
    }

    public Collection<UserJsonBean> createBeanCollection(Collection<ApplicationUser> users, final ApplicationUser userHelper, final JiraBaseUrls jiraBaseUrls, final EmailFormatter emailFormatter, final TimeZoneManager timeZoneManager)
    {
        // A null collection yields null rather than an empty list. Otherwise the lazy transform is
        // copied at once into a new list, so every bean is built during this call and later
        // changes to users do not affect the result. That list is then wrapped read-only.
        if (users == null)
            return null;
        // A null user in the input yields a null bean in the result.
        return Collections.unmodifiableList(Lists.newArrayList((Iterable<? extends UserJsonBean>) Iterables.transform(users, new Function<ApplicationUser, UserJsonBean>()
        {
            // Calls the five-argument createBean, so every bean in the collection has its
            // current-user flag set to false.
            public UserJsonBean toBean(@Nullable ApplicationUser input)
            {
                return DefaultUserBeanFactory.this.createBean(input, userHelper, jiraBaseUrls, emailFormatter, timeZoneManager);
            }

            @Override
            public UserJsonBean apply(@Nullable ApplicationUser input)
            {
                return toBean(input);
            }
        })));
    }
}
