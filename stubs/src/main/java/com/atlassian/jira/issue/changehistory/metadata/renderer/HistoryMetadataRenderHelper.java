// Stand-in for the Jira host API (com.atlassian.jira.issue.changehistory.metadata.renderer).
package com.atlassian.jira.issue.changehistory.metadata.renderer;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.I18nHelper;

/**
 * Helps views show the extra data of change groups.
 */
public class HistoryMetadataRenderHelper {

    private final ApplicationProperties applicationProperties;
    private final I18nHelper i18nHelper;

    public HistoryMetadataRenderHelper(ApplicationProperties applicationProperties, I18nHelper i18nHelper) {
        this.applicationProperties = applicationProperties;
        this.i18nHelper = i18nHelper;
    }
}
