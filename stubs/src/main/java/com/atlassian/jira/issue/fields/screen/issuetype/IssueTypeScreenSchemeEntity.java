// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.screen.issuetype).
package com.atlassian.jira.issue.fields.screen.issuetype;

import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;

/**
 * The screen scheme of one issue type (or of all others, for a null type).
 */
public interface IssueTypeScreenSchemeEntity {

    String getIssueTypeId();

    void setIssueTypeId(String issueTypeId);

    FieldScreenScheme getFieldScreenScheme();

    void setFieldScreenScheme(FieldScreenScheme fieldScreenScheme);

    IssueTypeScreenScheme getIssueTypeScreenScheme();

    void setIssueTypeScreenScheme(IssueTypeScreenScheme issueTypeScreenScheme);

    void store();
}
