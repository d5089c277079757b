package com.soldara.raven.requirement;

import com.soldara.raven.RavenComponent;

import javax.annotation.Nonnull;

@RavenComponent
public interface RequirementJQLFactory {

    /**
     * Create a JQL query to select all requirements, based on the provided base jql, the current requirement defaults and the filter criteria.
     * <p>
     * Requirement defaults include IssueType Mapping, Project Mapping, excluded Workflow Statuses and excluded labels.
     * <p>
     * The provided base jql is enclosed in parenthesis and concatenated with the requirement selection jql via "and".
     *
     * @param baseJql        The base jql to concatenate with the requirement selection jql.
     * @param filterCriteria This includes the issue IDs, the projects, the end date and the scope to filter by.
     * @return A Jql Query to retrieve a list of requirements with the filter constraints applied.
     */
    String buildJql(@Nonnull final String baseJql, @Nonnull final JqlFilterCriteria filterCriteria);

    /**
     * Same as buildJql, except that the mapped project keys are not added as a "project in"
     * clause. An empty mapping still makes the base query empty.
     */
    String buildJqlWithoutProject(@Nonnull final String baseJql, @Nonnull final JqlFilterCriteria filterCriteria);

    /**
     * Common Jql query builder.
     */
    String buildBaseJql(@Nonnull final JqlFilterCriteria filterCriteria, boolean addProjectIntoQuery);
}
