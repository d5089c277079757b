// Stand-in for the Jira host API (com.atlassian.jira.config).
package com.atlassian.jira.config;

import java.util.Locale;
import java.util.Set;

/**
 * Lists the locales installed in the host.
 */
public interface LocaleManager
{
    Set<Locale> getInstalledLocales();
}
