// Stand-in for the Structure for Jira plug-in API (com.almworks.jira.structure).
package com.almworks.jira.structure.api.auth;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

public final class StructureAuth {

    private StructureAuth() {
    }

    /** The user the current Structure operation runs as: the logged-in user. */
    public static ApplicationUser getUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }
}
