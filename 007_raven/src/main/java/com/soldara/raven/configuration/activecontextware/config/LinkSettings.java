package com.soldara.raven.configuration.activecontextware.config;

/**
 * The issue link type of a context's sub-requirements, with the descriptions of its two directions.
 */
public final class LinkSettings
{
    private final ConfigStringValue configStringValue;

    private final String outwardDirection;

    private final String inwardDirection;

    /**
     * Nothing is checked here. The link type and either direction may be null when that setting is
     * unset, and callers must allow for it.
     */
    public LinkSettings(ConfigStringValue configStringValue, String outwardDirection, String inwardDirection)
    {
        this.configStringValue = configStringValue;
        this.outwardDirection = outwardDirection;
        this.inwardDirection = inwardDirection;
    }

    public ConfigStringValue getConfigStringValue()
    {
        return configStringValue;
    }

    public String getOutwardDirection()
    {
        return outwardDirection;
    }

    public String getInwardDirection()
    {
        return inwardDirection;
    }
}
