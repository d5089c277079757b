/*
 * Contract for writing a field's stored value for an issue, typed by the value.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

public interface PersistedValueUpdater<T> {
    void updatePersistedValue(CustomField field, Issue issue, T value);
}
