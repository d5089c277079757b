// Stand-in for the Jira host: the languages of the launched host.
package com.atlassian.jira.startup;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.Locale;
import java.util.Set;

/**
 * The stand-in host has no language packs: its one installed locale is its default locale.
 */
public class InMemoryLocaleManager implements LocaleManager {

    private final ApplicationProperties applicationProperties;

    public InMemoryLocaleManager(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public Set<Locale> getInstalledLocales() {
        return Set.of(applicationProperties.getDefaultLocale());
    }
}
