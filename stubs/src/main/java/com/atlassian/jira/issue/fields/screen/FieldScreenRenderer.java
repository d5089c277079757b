// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.screen).
package com.atlassian.jira.issue.fields.screen;

import java.util.Collection;

/**
 * A screen being rendered for an issue.
 */
public interface FieldScreenRenderer {

    Collection<FieldScreenRenderLayoutItem> getRequiredFieldScreenRenderItems();
}
