package com.soldara.raven.configuration.activecontextware.config;

/**
 * How a context relates requirements to their sub-requirements.
 */
public final class SubRequirementConfig
{
    private final boolean asIssueSubTasksEnabled;

    private final boolean epicStoryRelation;

    private final LinkSettings linkSettings;

    /**
     * The three relations are independent flags, each read on its own. Nothing here stops
     * sub-tasks and the epic relation from being enabled together.
     */
    public SubRequirementConfig(boolean asIssueSubTasksEnabled, boolean epicStoryRelation, LinkSettings linkSettings)
    {
        this.asIssueSubTasksEnabled = asIssueSubTasksEnabled;
        this.epicStoryRelation = epicStoryRelation;
        this.linkSettings = linkSettings;
    }

    public boolean isAsIssueSubTasksEnabled()
    {
        return asIssueSubTasksEnabled;
    }

    public boolean isEpicStoryRelation()
    {
        return epicStoryRelation;
    }

    public LinkSettings getLinkSettings()
    {
        return linkSettings;
    }
}
