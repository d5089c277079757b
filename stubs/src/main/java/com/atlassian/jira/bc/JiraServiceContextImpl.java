// Stand-in for the Jira host API (com.atlassian.jira.bc).
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;

public class JiraServiceContextImpl implements JiraServiceContext
{
    private final ApplicationUser user;
    private final ErrorCollection errorCollection;
    private final I18nHelper i18nHelper;

    public JiraServiceContextImpl(ApplicationUser user)
    {
        this(user, new SimpleErrorCollection(), null);
    }

    public JiraServiceContextImpl(ApplicationUser user, ErrorCollection errorCollection)
    {
        this(user, errorCollection, null);
    }

    public JiraServiceContextImpl(ApplicationUser user, ErrorCollection errorCollection, I18nHelper i18nHelper)
    {
        this.user = user;
        this.errorCollection = errorCollection;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public ErrorCollection getErrorCollection()
    {
        return errorCollection;
    }

    @Override
    public ApplicationUser getLoggedInApplicationUser()
    {
        return user;
    }

    @Override
    public I18nHelper getI18nBean()
    {
        // Gives null when no helper was passed in, unlike Jira, which makes one.
        return i18nHelper;
    }
}
