/*
 * Web condition that shows an item when at least one of the Test Execution revision, start date or
 * end date custom fields exists and is on the edit screen for the issue.
 */
package com.soldara.raven.condition;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractIssueCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.util.CustomFieldUtil;

public class HasTestExecDetailFieldsCondition extends AbstractIssueCondition {
    /**
     *
     * {@inheritDoc}
     */
    @Override
    public boolean shouldDisplay(final com.atlassian.jira.user.ApplicationUser user, final Issue issue, final JiraHelper helper) {
        if(issue == null)
            return false;

        // A null lookup result for any of these fields skips that field instead of failing the
        // whole condition.
        final CustomField testExecStartDate = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_START_DATE);
        final CustomField testExecEndDate = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_END_DATE);
        final CustomField testExecRevision = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION);

        // Checks revision first, then start date, then end date; evaluation stops at the first
        // field found on the screen.
        return (testExecRevision != null && isCustomFieldPresent(testExecRevision, issue)) ||
                (testExecStartDate != null && isCustomFieldPresent(testExecStartDate, issue)) ||
                (testExecEndDate != null && isCustomFieldPresent(testExecEndDate, issue));
    }

    /**
     * Finds the field screen scheme for the issue through the issue type screen scheme manager and
     * takes the screen used for the edit operation. It then asks CustomFieldUtil whether the field
     * is on that screen. The method is protected, so a subclass can change what counts as present.
     */
    protected boolean isCustomFieldPresent(final CustomField field, final Issue issue) {
        return CustomFieldUtil.isCustomFieldOnScreen(issue,
                field,
                ComponentAccessor.getIssueTypeScreenSchemeManager().getFieldScreenScheme(issue).getFieldScreen(IssueOperations.EDIT_ISSUE_OPERATION));
    }
}
