// Stand-in for the Jira host API (com.atlassian.jira.issue.index.indexers.impl).
package com.atlassian.jira.issue.index.indexers.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.web.FieldVisibilityManager;
import org.apache.lucene.document.Document;

/**
 * Base of custom field indexers: the document field is the custom field id, and values are
 * searchable only where the field is visible.
 */
public abstract class AbstractCustomFieldIndexer implements FieldIndexer {

    private final FieldVisibilityManager fieldVisibilityManager;
    private final CustomField customField;

    protected AbstractCustomFieldIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField) {
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.customField = customField;
    }

    public String getId() {
        return customField.getId();
    }

    public String getDocumentFieldId() {
        return customField.getId();
    }

    public void addIndex(Document doc, Issue issue) {
        if (isFieldVisibleAndInScope(issue)) {
            addDocumentFieldsSearchable(doc, issue);
        } else {
            addDocumentFieldsNotSearchable(doc, issue);
        }
    }

    public boolean isFieldVisibleAndInScope(Issue issue) {
        // Only visibility is checked here; Jira also requires the field's context to cover the
        // issue.
        return !fieldVisibilityManager.isFieldHidden(issue.getProjectId(), customField.getId(), issue.getIssueTypeId());
    }

    public abstract void addDocumentFieldsSearchable(Document doc, Issue issue);

    public abstract void addDocumentFieldsNotSearchable(Document doc, Issue issue);
}
