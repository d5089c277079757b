// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.screen).
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.operation.IssueOperation;

/**
 * The screen of one issue operation in a screen scheme.
 */
public interface FieldScreenSchemeItem {

    IssueOperation getIssueOperation();

    void setIssueOperation(IssueOperation issueOperation);

    FieldScreen getFieldScreen();

    void setFieldScreen(FieldScreen fieldScreen);

    FieldScreenScheme getFieldScreenScheme();

    void setFieldScreenScheme(FieldScreenScheme fieldScreenScheme);

    void store();
}
