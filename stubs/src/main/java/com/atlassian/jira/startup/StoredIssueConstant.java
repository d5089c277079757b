// Stand-in for the Jira host: the stored form of an issue constant (type, priority, resolution).
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.util.I18nHelper;

/**
 * An issue constant held in memory: its names are not translated.
 */
abstract class StoredIssueConstant implements IssueConstant {

    private final String id;
    private final String name;
    private final String description;
    private final String iconUrl;
    private final Long sequence;

    StoredIssueConstant(String id, String name, String description, String iconUrl, Long sequence) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.iconUrl = iconUrl;
        this.sequence = sequence;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * The name stays untranslated in this stub, unlike Jira, which gives it in the user's
     * language.
     */
    @Override
    public String getNameTranslation() {
        return name;
    }

    @Override
    public String getNameTranslation(I18nHelper i18n) {
        return name;
    }

    @Override
    public String getCompleteIconUrl() {
        return iconUrl;
    }

    @Override
    public String getDescTranslation() {
        return description;
    }

    @Override
    public Long getSequence() {
        return sequence;
    }
}
