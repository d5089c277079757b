package com.soldara.raven.rest.internal.steplibrary.beans;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * How many issues using some library steps cannot be edited by the user, the JQL of those issues,
 * and how many can.
 */
@DoNotObfuscate
public class IssueCountBean {

    @JsonProperty
    private final long nonEditableIssues;
    /**
     * Selects only the non-editable issues; the editable ones get a count but no query.
     */
    @JsonProperty
    private final String jql;
    /**
     * An int, unlike the long count of non-editable issues.
     */
    @JsonProperty
    private final int editableIssues;

    public IssueCountBean(long nonEditableIssues, String jql, int editableIssues) {
        this.nonEditableIssues = nonEditableIssues;
        this.jql = jql;
        this.editableIssues = editableIssues;
    }

    public long getNonEditableIssues() {
        return nonEditableIssues;
    }

    public String getJql() {
        return jql;
    }

    public int getEditableIssues() {
        return editableIssues;
    }
}
