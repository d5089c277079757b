// Stand-in for the Jira host API (com.atlassian.jira.config.properties).
package com.atlassian.jira.config.properties;

import java.util.Locale;

/**
 * Reads the host's application properties.
 */
public interface ApplicationProperties
{
    String getString(String key);

    String getDefaultBackedString(String key);

    String getEncoding();

    Locale getDefaultLocale();
}
