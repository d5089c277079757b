// Stand-in for the Jira host API (com.atlassian.jira.imports.project.core).
package com.atlassian.jira.imports.project.core;

/**
 * Collects the counts and errors of a project import.
 */
public interface ProjectImportResults
{
    void addResult(long count, String i18nKey);

    void addError(String error);
}
