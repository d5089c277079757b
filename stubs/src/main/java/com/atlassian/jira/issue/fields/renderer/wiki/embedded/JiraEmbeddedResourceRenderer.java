// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.renderer.wiki.embedded).
package com.atlassian.jira.issue.fields.renderer.wiki.embedded;

/**
 * Renders embedded resources from the host's attachments.
 */
public class JiraEmbeddedResourceRenderer {
}
