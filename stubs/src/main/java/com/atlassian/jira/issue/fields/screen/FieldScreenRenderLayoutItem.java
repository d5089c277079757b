// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.screen).
package com.atlassian.jira.issue.fields.screen;

/**
 * A field of a screen being rendered for an issue.
 */
public interface FieldScreenRenderLayoutItem {

    FieldScreenLayoutItem getFieldScreenLayoutItem();
}
