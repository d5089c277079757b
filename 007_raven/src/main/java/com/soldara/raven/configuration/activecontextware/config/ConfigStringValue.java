package com.soldara.raven.configuration.activecontextware.config;

import org.apache.commons.lang3.StringUtils;

/**
 * A text setting of a context; none when it holds no text.
 */
public final class ConfigStringValue
{
    private final String value;

    public ConfigStringValue(String value)
    {
        this.value = value;
    }

    public static ConfigStringValue empty()
    {
        return new ConfigStringValue(null);
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Null, empty and whitespace-only texts are all none. getValue still returns the text as
     * given, untrimmed.
     */
    public boolean isNone()
    {
        return StringUtils.isBlank(value);
    }
}
