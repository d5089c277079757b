// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.renderer).
package com.atlassian.jira.issue.fields.renderer;

/**
 * A field whose value can go through a renderer.
 */
public interface RenderableField {

    String getId();
}
