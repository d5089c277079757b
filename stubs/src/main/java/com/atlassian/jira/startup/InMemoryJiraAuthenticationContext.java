// Stand-in for the Jira host: in-memory authentication context.
package com.atlassian.jira.startup;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;

/**
 * Holds the user logged in on the current thread (none until one is set) and gives the texts of the default
 * locale.
 */
public class InMemoryJiraAuthenticationContext implements JiraAuthenticationContext {

    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();
    private final I18nHelper.BeanFactory i18nFactory;

    public InMemoryJiraAuthenticationContext(I18nHelper.BeanFactory i18nFactory) {
        this.i18nFactory = i18nFactory;
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return loggedInUser.get();
    }

    @Override
    public ApplicationUser getUser() {
        return getLoggedInUser();
    }

    @Override
    public boolean isLoggedInUser() {
        return getLoggedInUser() != null;
    }

    @Override
    public void setLoggedInUser(ApplicationUser user) {
        if (user == null) {
            loggedInUser.remove();
        } else {
            loggedInUser.set(user);
        }
    }

    /**
     * Always the JVM default locale in this stub; Jira gives the logged-in user's chosen locale.
     */
    @Override
    public Locale getLocale() {
        return Locale.getDefault();
    }

    @Override
    public I18nHelper getI18nHelper() {
        return i18nFactory.getInstance(getLocale());
    }
}
