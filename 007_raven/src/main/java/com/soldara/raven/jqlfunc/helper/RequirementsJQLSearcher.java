package com.soldara.raven.jqlfunc.helper;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.query.Query;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenException;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.RequirementStatus;

import java.util.EnumSet;
import java.util.Set;

/**
 * Builds and runs the JQL queries of the requirement JQL functions: the requirements selected by
 * the requirement settings, a project and a saved filter, optionally narrowed to the requirements
 * that have one of the given statuses in a scope.
 */
@RavenComponent
public interface RequirementsJQLSearcher {

    /**
     * The query of the requirements of the project and the saved filter (each optional) that have
     * one of the statuses in the scope named by scopeName: a version name, a Test Plan key, or all
     * test executions when blank, in the given environment.
     *
     * @throws RavenException when no requirement is mapped, the scope does not exist, or no
     *                        requirement has one of the statuses
     */
    Query buildQuery(EnumSet<RequirementStatus> statuses, String scopeName, TestEnvironment environment,
                     Project project, SearchRequest searchRequest) throws RavenException;

    /**
     * The query of the requirements of the project and the saved filter (each optional), whatever
     * their status.
     *
     * @throws RavenException when no requirement is mapped or the requirement JQL does not parse
     */
    Query buildFilterQuery(Project project, SearchRequest searchRequest) throws RavenException;

    /**
     * The requirements that have one of the statuses in the Test Plan with the given key, in the
     * given environment.
     *
     * @throws RavenException when the key names no Test Plan, or as {@link #buildQuery}
     */
    Query createQuery(EnumSet<RequirementStatus> statuses, String testPlanKey, TestEnvironment environment)
            throws RavenException;

    /**
     * The ids of the issues the query finds for the logged-in user.
     */
    Set<Long> searchIds(Query query) throws RavenException;

    /**
     * The number of issues the query finds for the logged-in user.
     */
    long countIssues(Query query) throws RavenException;
}
