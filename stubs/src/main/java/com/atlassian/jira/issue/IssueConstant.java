// Stand-in for the Jira host API (com.atlassian.jira.issue).
package com.atlassian.jira.issue;

import com.atlassian.jira.util.I18nHelper;

/**
 * A constant of the host's issue data (type, status, priority, resolution).
 */
public interface IssueConstant {

    String getId();

    String getName();

    String getDescription();

    String getIconUrl();

    String getNameTranslation();

    String getNameTranslation(I18nHelper i18n);

    String getCompleteIconUrl();

    String getDescTranslation();

    Long getSequence();
}
