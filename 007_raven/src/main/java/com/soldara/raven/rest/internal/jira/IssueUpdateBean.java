package com.soldara.raven.rest.internal.jira;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The body of an issue create or update request, as imports build and read it.
 */
public class IssueUpdateBean extends com.atlassian.jira.rest.v2.issue.IssueUpdateBean {

    public IssueUpdateBean() {
        // Starts with an empty, mutable field map, so imports can add fields.
        super(new HashMap<>());
    }

    /**
     * A copy with its own field map, so changing the copy's fields leaves the original alone.
     */
    public IssueUpdateBean(com.atlassian.jira.rest.v2.issue.IssueUpdateBean issueUpdateBean) {
        // A null bean or a null field map gives an empty map. The copy is shallow: nested maps and
        // lists are still shared with the original.
        super(new HashMap<>(Optional.ofNullable(issueUpdateBean)
                .map(com.atlassian.jira.rest.v2.issue.IssueUpdateBean::fields)
                .<Map<String, Object>>map(fields -> fields)
                .orElseGet(HashMap::new)));
    }

    public static IssueUpdateBean createFrom(com.atlassian.jira.rest.v2.issue.IssueUpdateBean issueUpdateBean) {
        return new IssueUpdateBean(issueUpdateBean);
    }
}
