// Stand-in for the Jira host API (com.atlassian.jira.config).
package com.atlassian.jira.config;

public class FeatureDisabledEvent
{
    private final String feature;

    public FeatureDisabledEvent(String feature)
    {
        this.feature = feature;
    }

    public String feature()
    {
        return feature;
    }
}
