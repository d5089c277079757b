/*
 * Orders two issue panels by rank so that the pre-condition panel and the test details panel swap
 * places according to a configuration flag. init must run first: it stores the required 'rank'
 * parameter, which shouldDisplay then weighs against RavenConfiguration.isPreConditionPanelFirst.
 */
package com.soldara.raven.condition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractIssueWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.soldara.raven.configuration.RavenConfiguration;

import java.util.Map;

public class PreConditionPanelWeighCondition extends AbstractIssueWebCondition
{
    public static final String RANK = "rank";
    private final RavenConfiguration config;

    private int rank;
    
    public PreConditionPanelWeighCondition(RavenConfiguration config) {
        this.config = config;
    }

    @Override
    public void init(@SuppressWarnings("rawtypes") Map params) throws PluginParseException
    {
        super.init(params);
        // Spaces around the value are trimmed before parsing; a missing value or a value that is
        // not an int stops plugin parsing with PluginParseException, and a bad number keeps its
        // cause.
        String rankStr = (String) params.get(RANK);
        if (rankStr == null)
        {
            throw new PluginParseException("No 'rank' parameter specified for condition: " + this.getClass().getName());
        }
        else {
            try {
                rank = Integer.parseInt(rankStr.trim());
            }
            catch (Exception e) {
                throw new PluginParseException("Invalid 'rank' parameter specified for condition: " + this.getClass().getName(), e);
            }
        }
    }

    @Override
    public boolean shouldDisplay(ApplicationUser user, Issue issue, JiraHelper helper) {
        if (issue == null) {
            return false;
        }
        // Rank 1 shows when this panel is configured first, and any other rank shows when it is
        // not; for example, flag true shows rank 1 and hides rank 2.
        if(rank == 1){
            return config.isPreConditionPanelFirst();
        }
        else{
            return !config.isPreConditionPanelFirst();
        }
    }

}
