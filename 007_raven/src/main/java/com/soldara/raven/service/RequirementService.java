package com.soldara.raven.service;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.event.AbstractIssueLinkEvent;
import com.soldara.raven.exception.LinkException;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.service.impl.ReportQuery;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Requirements, their coverage and status.
 */
@RavenComponent
public interface RequirementService {

    /**
     * The date format of JQL date clauses (yyyy-MM-dd).
     */
    DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd");

    boolean isEpicRequirementIssue(Issue issue);

    List<Issue> getParentRequirement(Issue issue);

    List<Version> getRequirementStatusCFVersions(Issue reqIssue);

    /**
     * Overloaded by Issue, issue id and issue key; the Long and String overloads are chosen by the
     * static type of the argument.
     */
    boolean isRequirementIssue(Issue issue);

    /**
     * The ReportQuery overload returns a Stream, which can be consumed only once; the JQL overload
     * returns a List.
     */
    Stream<Long> lazySearchRequirementIssueIds(ReportQuery reportQuery);

    List<Long> lazySearchRequirementIssueIds(String jql);

    boolean isRequirementIssue(Long issueId);

    boolean isRequirementIssue(String issueKey);

    /**
     * Both search overloads declare SearchException and LinkException.
     */
    List<Issue> searchRequirementIssues(ReportQuery query, PagerFilter pageFilter) throws SearchException, LinkException;

    List<Issue> searchRequirementIssues(String jql, PagerFilter pageFilter) throws SearchException, LinkException;

    /**
     * The ForceNoValidation variants declare only SearchException and return the page of issues
     * paired with an Integer.
     */
    Pair<List<Issue>, Integer> searchRequirementResultsForceNoValidation(ReportQuery query, PagerFilter pageFilter) throws SearchException;

    /**
     * This overload takes the user explicitly; the ReportQuery overload does not.
     */
    Pair<List<Issue>, Integer> searchRequirementResultsForceNoValidation(ApplicationUser user, String jql, PagerFilter pageFilter) throws SearchException;

    Pair<List<Issue>, Integer> searchRequirementResults(ReportQuery query, PagerFilter pageFilter) throws SearchException, LinkException;

    String buildRequirementIssuesSearchQuery(ReportQuery query);

    List<Issue> getRequirementTests(Issue requirement);

    List<Issue> getNotArchivedRequirementTests(Issue requirement);

    Stream<Long> getRequirementTestIds(Collection<Long> requirementIds);

    Set<Long> getAllRequirementTestIds(Issue issue);

    Set<Long> getAllRequirementTestIds(Long requirementId);

    List<Issue> getAllRequirementTests(Issue requirement);

    List<Issue> getAllNotArchivedRequirementTests(Issue requirementIssue);

    Set<Long> getAllLevelSubRequirements(Long requirementId);

    Set<Long> getSubRequirementIssueIds(Set<Long> requirementIds);

    List<Issue> getSubRequirementIssues(Issue reqIssue);

    Set<Long> getProjectParentRequirements(String projectKey);

    void removeEntriesFromProjectParentRequirementCache();

    /**
     * The three booleans sit next to each other at the end, so swapped arguments still compile;
     * keep the order when calling.
     */
    String buildRequirementIssuesSearchQuery(Project project, Version version, String name, Resolution resolution, ApplicationUser user, List<ProjectComponent> components, String title, String description, DateTime date, String label, boolean includeAll, boolean includeAttachments, boolean includeSteps);

    List<Issue> getTestParentRequirements(Issue testIssue);

    List<Issue> getTestSetParentRequirements(Issue testSetIssue);

    List<Issue> getTestAncestorRequirements(Issue testIssue);

    List<Long> getTestAncestorRequirementIds(Issue testIssue);

    List<Issue> getTestEpicRequirements(Issue testIssue);

    List<Issue> getAffectedRequirementIssues(Issue testIssue);

    List<Issue> getAffectedRequirementIssuesExcludingTestRunDefects(Issue testIssue, List<TestRunDefect> testRunDefects);

    boolean isRequirementTestLink(AbstractIssueLinkEvent event);

    boolean isRequirementTestLinkOfDeletedIssue(AbstractIssueLinkEvent event);

    boolean isRequirementSubRequirementLink(AbstractIssueLinkEvent event);

    Issue getParentRequirementFromLinkEvent(AbstractIssueLinkEvent event);

    /**
     * The JQL overload needs the user to be passed; the ReportQuery overload does not.
     */
    int countRequirementResults(ReportQuery reportQuery);

    int countRequirementResults(String jql, ApplicationUser applicationUser);

    boolean isEffectivelyASubRequirement(Issue requirement);
}
