// Stand-in for the Jira host API (com.atlassian.jira.bc.issue.label).
package com.atlassian.jira.bc.issue.label;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

/**
 * Adds labels to issues.
 */
public interface LabelService
{
    AddLabelValidationResult validateAddLabel(ApplicationUser user, Long issueId, String label);

    LabelsResult addLabel(ApplicationUser user, AddLabelValidationResult result, boolean sendNotification);

    class AddLabelValidationResult extends ServiceResultImpl
    {
        private final Long issueId;
        private final String label;

        public AddLabelValidationResult(ErrorCollection errorCollection, Long issueId, String label)
        {
            super(errorCollection);
            this.issueId = issueId;
            this.label = label;
        }

        public Long getIssueId()
        {
            return issueId;
        }

        public String getLabel()
        {
            return label;
        }
    }

    class LabelsResult extends ServiceResultImpl
    {
        public LabelsResult(ErrorCollection errorCollection)
        {
            super(errorCollection);
        }
    }
}
