// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.rest).
package com.atlassian.jira.issue.fields.rest;

import com.atlassian.jira.issue.context.IssueContext;

/**
 * The issue context a field type info is asked for.
 */
public interface FieldTypeInfoContext {

    IssueContext getIssueContext();
}
