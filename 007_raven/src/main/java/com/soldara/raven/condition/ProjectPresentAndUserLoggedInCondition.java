/*
 * Shows its fragment for every caller: shouldDisplay returns true without reading the user or the
 * Jira helper, and the class keeps no state.
 */
package com.soldara.raven.condition;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractJiraCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

public class ProjectPresentAndUserLoggedInCondition extends AbstractJiraCondition
{
   
    public ProjectPresentAndUserLoggedInCondition() {
    }

    @Override
    public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
        return true;
    }

}
