// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.imports.importer).
package com.atlassian.jira.plugins.importer.imports.importer;

public abstract class AbstractConfigBean
{
}
