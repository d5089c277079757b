package com.soldara.raven.jqlfunc.helper;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.RequirementStatus;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Reads the arguments of JQL functions: projects, versions, issues, saved filters, requirement
 * statuses, environments, flags and dates. A value that cannot be resolved gives an empty result.
 */
@RavenComponent
public interface ArgumentHelper {

    /**
     * Project by key, id or name.
     */
    Optional<Project> findProject(String projectKeyOrIdOrName);

    /**
     * Version of the project by id or name.
     */
    Optional<Version> findVersion(String versionIdOrName, Project project);

    /**
     * Versions of any project with the given id or name.
     */
    Collection<Version> findVersions(String versionIdOrName);

    /**
     * Issue by id or key, when it is of the given Xray type.
     */
    Optional<Issue> findIssue(String issueIdOrKey, RavenIssueType issueType);

    /**
     * Same lookup as findIssue.
     */
    Optional<Issue> findIssueOfType(String issueIdOrKey, RavenIssueType issueType);

    /**
     * Same lookup as findIssue.
     */
    Optional<Issue> findIssueByType(String issueIdOrKey, RavenIssueType issueType);

    /**
     * Saved filter by id, or by name when exactly one filter has that name.
     */
    Optional<SearchRequest> findSavedFilter(String filterIdOrName);

    /**
     * Saved filters with the given name, ignoring case.
     */
    List<SearchRequest> findSavedFilters(String filterName);

    /**
     * Saved filter with the given id, or else the saved filters with the given name.
     */
    List<SearchRequest> findFilters(String filterIdOrName);

    /**
     * Requirement statuses of a "|"-separated list of names or labels; empty when one is unknown.
     */
    Optional<EnumSet<RequirementStatus>> parseStatuses(String statuses);

    /**
     * Present when the list names at least one requirement status and all of them are known.
     */
    Optional<EnumSet<RequirementStatus>> findStatus(String statuses);

    /**
     * Blank gives no environment, anything else the environment of that name.
     */
    TestEnvironment getEnvironment(String environment);

    /**
     * Blank gives the empty environment, anything else the environment of that name.
     */
    TestEnvironment parseEnvironment(String environment);

    /**
     * "true" or "false", in any case.
     */
    Optional<Boolean> parseBoolean(String value);

    /**
     * A date as yyyy-MM-dd or yyyy/MM/dd, optionally followed by the time as HH:mm.
     */
    Optional<DateTime> parseDate(String value);
}
