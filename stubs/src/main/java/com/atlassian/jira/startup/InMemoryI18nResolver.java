// Stand-in for the Atlassian SAL: translations for the logged-in user.
package com.atlassian.jira.startup;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;

/**
 * Reads the texts of the plug-in's i18n resources in the locale of the authentication context, as the host's
 * translations do.
 */
public class InMemoryI18nResolver implements I18nResolver {

    private final JiraAuthenticationContext authenticationContext;

    public InMemoryI18nResolver(JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    @Override
    public String getText(String key) {
        return authenticationContext.getI18nHelper().getText(key);
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        return authenticationContext.getI18nHelper().getText(key, (Object[]) arguments);
    }
}
