package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

/**
 * Implemented by custom field types whose value can be stored directly for an issue, outside of an issue
 * update.
 */
public interface EventAwareUpdater {
    /**
     * Stores the value of the field for the issue; null removes it.
     */
    void updatePersistedValue(CustomField field, Issue issue, Object value);
}
