/*
 * Contract for writing a field's value on an issue, given as an untyped Object.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

public interface WithoutEventsUpdater {
    void updateWithoutEvents(CustomField field, Issue issue, Object value);
}
