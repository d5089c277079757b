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
    /**
     * The parameters of the entity's dataset whose names contain the term (ignoring case; a blank term matches
     * all), by rank.
     *
     * @param issue       the issue of the entity
     * @param entityType  a dataset entity type name (TEST, TEST_TP, TEST_RUN, CALLED_STEP); blank for TEST
     * @param subEntityId for a test, its test version id (the default version when null); for the other types
     *                    the id of the test plan link, test run or test call
     * @param searchTerm  part of the parameter names
     */
    List<ParamDefinition> searchParameters(Issue issue, String entityType, Long subEntityId, String searchTerm);

    /**
     * Same as {@link #searchParameters}.
     */
    List<ParamDefinition> findParams(Issue issue, String entityType, Long subEntityId, String searchTerm);
}
