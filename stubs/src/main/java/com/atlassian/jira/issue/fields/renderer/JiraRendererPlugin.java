// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.renderer).
package com.atlassian.jira.issue.fields.renderer;

import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;

/**
 * A renderer of field text (wiki, plain text).
 */
public interface JiraRendererPlugin {

    String getRendererType();

    String render(String value, IssueRenderContext context);
}
