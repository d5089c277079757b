// Stand-in for the Jira host: the project import parser of label fields (the plug-in calls none of its members).
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.customfields.ProjectImportLabelFieldParser;

/**
 * The host's parser of label fields in project imports; the stand-in interface declares no member, as the plug-in
 * only injects it.
 */
public class InMemoryProjectImportLabelFieldParser implements ProjectImportLabelFieldParser {
}
