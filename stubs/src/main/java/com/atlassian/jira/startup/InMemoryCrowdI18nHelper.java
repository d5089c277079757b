// Stand-in for the Crowd translations of the host: the texts of the logged-in user's language.
package com.atlassian.jira.startup;

import com.atlassian.crowd.util.I18nHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;

/**
 * Translates through the host's translations for the user of the current call.
 */
public class InMemoryCrowdI18nHelper implements I18nHelper {

    private final JiraAuthenticationContext authenticationContext;

    public InMemoryCrowdI18nHelper(JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    @Override
    public String getText(String key) {
        return authenticationContext.getI18nHelper().getText(key);
    }

    @Override
    public String getText(String key, Object... parameters) {
        return authenticationContext.getI18nHelper().getText(key, parameters);
    }
}
