// Stand-in for the Jira host API (com.atlassian.jira.issue.label).
package com.atlassian.jira.issue.label;

import com.atlassian.jira.issue.Issue;

/**
 * A label on an issue or a labels field.
 */
public final class Label {

    private final Long id;
    private final Issue issue;
    private final Long customFieldId;
    private final String label;

    public Label(Long id, Issue issue, String label) {
        this(id, issue, null, label);
    }

    public Label(Long id, Issue issue, Long customFieldId, String label) {
        this.id = id;
        this.issue = issue;
        this.customFieldId = customFieldId;
        this.label = label;
    }

    public Long getId() {
        return id;
    }

    public Issue getIssue() {
        return issue;
    }

    public Long getCustomFieldId() {
        return customFieldId;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Label && java.util.Objects.equals(label, ((Label) o).label);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(label);
    }

    @Override
    public String toString() {
        return label;
    }
}
