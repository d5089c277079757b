// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.screen).
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Makes screen renderers.
 */
public interface FieldScreenRendererFactory {

    FieldScreenRenderer getFieldScreenRenderer(Issue issue, IssueOperation issueOperation);

    FieldScreenRenderer getFieldScreenRenderer(ApplicationUser user, Issue issue, IssueOperation issueOperation,
            boolean onlyShownCustomFields);
}
