package com.soldara.raven.beans;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;

import java.util.List;
import java.util.Map;

/**
 * Produces a map from field id to the field's REST JSON value for an issue.
 */
@RavenComponent
public interface IssueFieldRepresentationBuilder {

    /**
     * Tries to render the values for the specified fields of the issue,
     * for those fields that cannot be rendered, just skip them.
     *
     * @param issue  the issue to render the fields for
     * @param fields the ids of the fields to render
     * @return a map of the ids of the fields and their values
     */
    public Map<String, Object> buildIssueRepresentation(Issue issue, List<String> fields);

}
