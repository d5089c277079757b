// Stand-in for the Jira host API (com.atlassian.jira.imports.project.ao.handler).
package com.atlassian.jira.imports.project.ao.handler;

import com.atlassian.jira.imports.project.core.BackupProject;
import com.atlassian.jira.imports.project.core.ValidationMessage;
import com.atlassian.jira.util.I18nHelper;

/**
 * Checks a backup project before it is imported.
 */
public interface PluggableValidator
{
    ValidationMessage validate(BackupProject backupProject, I18nHelper i18nHelper);
}
