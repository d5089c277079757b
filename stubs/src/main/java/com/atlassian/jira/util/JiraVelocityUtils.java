// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import java.util.HashMap;
import java.util.Map;

public final class JiraVelocityUtils {
    private JiraVelocityUtils() {
    }

    public static Map<String, Object> getDefaultVelocityParams(Map<String, Object> startingParams,
            JiraAuthenticationContext authenticationContext) {
        // Only three entries added; Jira's adds more.
        Map<String, Object> params = new HashMap<>(startingParams);
        params.put("authcontext", authenticationContext);
        params.put("i18n", authenticationContext.getI18nHelper());
        params.put("customFieldManager", ComponentAccessor.getComponent(CustomFieldManager.class));
        return params;
    }
}
