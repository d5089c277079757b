// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.imports.importer).
package com.atlassian.jira.plugins.importer.imports.importer;

/**
 * The log of an import run, shown to the user.
 */
public interface ImportLogger
{
    void warn(String message, Object... args);

    void warn(Throwable throwable, String message, Object... args);
}
