/*
 * Contract for turning Jira users into UserJsonBean objects, one at a time or as a collection. The
 * implementation's own base URLs, email formatter and time zone manager are used unless the caller
 * supplies others. userHelper is passed through to the email setter of each bean.
 */
package com.soldara.raven.beans.user;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.EmailFormatter;
import com.soldara.raven.RavenComponent;

import java.util.Collection;

@RavenComponent
public interface UserBeanFactory
{
    UserJsonBean createBean(ApplicationUser user, ApplicationUser userHelper);

    /**
     * The only variant here that can mark the bean as belonging to the current user.
     */
    UserJsonBean createBean(ApplicationUser user, ApplicationUser userHelper, boolean isCurrentUser);
    
    UserJsonBean createBean(ApplicationUser user, ApplicationUser userHelper, JiraBaseUrls jiraBaseUrls, EmailFormatter emailFormatter, TimeZoneManager timeZoneManager);

    Collection<UserJsonBean> createBeanCollection(Collection<ApplicationUser> users, ApplicationUser userHelper);

    Collection<UserJsonBean> createBeanCollection(Collection<ApplicationUser> users, ApplicationUser userHelper, JiraBaseUrls jiraBaseUrls, EmailFormatter emailFormatter, TimeZoneManager timeZoneManager);
}
