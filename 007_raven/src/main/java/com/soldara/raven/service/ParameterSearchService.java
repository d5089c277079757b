package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamDefinition;

import java.util.List;

/**
 * Finds the parameters usable in an entity (test, test plan, execution) whose names match a term.
 */
@RavenComponent
public interface ParameterSearchService {
    List<ParamDefinition> searchParameters(Issue issue, String entityType, Long subEntityId, String searchTerm);

    /**
     * Same as {@link #searchParameters}.
     */
    List<ParamDefinition> findParams(Issue issue, String entityType, Long subEntityId, String searchTerm);
}
