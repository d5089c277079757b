// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.rest).
package com.atlassian.jira.issue.fields.rest;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

/**
 * A system field that can be read through REST.
 */
public interface RestAwareField {

    FieldJsonRepresentation getJsonFromIssue(Issue issue, boolean renderedVersionRequested, FieldLayoutItem fieldLayoutItem);
}
