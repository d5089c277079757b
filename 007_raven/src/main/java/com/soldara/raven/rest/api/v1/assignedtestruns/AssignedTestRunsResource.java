/*
 * Serves the list of test runs assigned to the logged-in user as JSON. The endpoint checks the
 * license and the caller, validates paging, and loads that user's runs. It then resolves each
 * run's test execution issue once into a map keyed by run ID. Every later step reads that map: the
 * browse-permission, project, fix-version and environment filters, and the TestRunComparator used
 * for sorting. Because of this, a run whose execution issue cannot be loaded is dropped by the
 * first filter. After sorting, the page window is cut from the filtered list and each run becomes
 * a v1 bean.
 */
package com.soldara.raven.rest.api.v1.assignedtestruns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.base.Joiner;
import com.sun.jersey.spi.container.ResourceFilters;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.rest.api.beans.testrun.TestRunBeanFactory;
import com.soldara.raven.rest.api.v1.assignedtestruns.sort.TestRunComparator;
import com.soldara.raven.rest.filter.ProjectRequestFilter;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.impl.PaginationHelper;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.UserUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * REST resource to fetch test runs assigned to the current logged user.
 */
@Path("/assignedtestruns")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@ResourceFilters({ProjectRequestFilter.class})
public class AssignedTestRunsResource extends LicenseCheckedResource {

    private final I18nHelper i18nHelper;
    private final TestRunManager testRunManager;
    private final IssueManager issueManager;
    private final LabelManager labelManager;
    private final PaginationHelper paginationHelper;
    private final TestRunBeanFactory testRunBeanFactory;
    private final PermissionService permissionService;


    public AssignedTestRunsResource(LicenseService licenseService, I18nHelper i18nHelper,
                                    TestRunManager testRunManager,
                                    IssueManager issueManager, LabelManager labelManager,
                                    PaginationHelper paginationHelper, TestRunBeanFactory testRunBeanFactory,
                                    PermissionService permissionService) {
        super(licenseService);
        this.i18nHelper = i18nHelper;
        this.testRunManager = testRunManager;
        this.issueManager = issueManager;
        this.labelManager = labelManager;
        this.paginationHelper = paginationHelper;
        this.testRunBeanFactory = testRunBeanFactory;
        this.permissionService = permissionService;
    }

    /**
     * Gets the test runs assigned to the logged user, optionally filtered by project key,
     * fix version name and environment, sorted and paginated.
     */
    @GET
    @Path("/")
    public Response getAssignedTestRuns(@QueryParam("project") String project, @QueryParam("version") String version,
                                        @QueryParam("environment") String environment,
                                        @QueryParam("final") Boolean archived, @QueryParam("limit") Integer limit,
                                        @QueryParam("page") Integer page) {

        // The license check comes first, so an unlicensed call returns its error response before
        // the user or the paging values are read.
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        // Runs are looked up by assignee, so a request with no logged-in user is rejected with 400
        // rather than getting an empty list.
        ApplicationUser assignee = UserUtil.getLoggedInUser();
        if (assignee == null) {
            String errorMsg = i18nHelper.getText("raven.testruns.error.assignee-not-found");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        ErrorCollection errorCollection = new SimpleErrorCollection();
        // Messages added by validatePagination are joined with newlines into one 400 body.
        // Otherwise the pair holds the limit on the left and the page on the right, and either may
        // still be null.
        Pair<Integer, Integer> pair = paginationHelper.validatePagination(limit, page, errorCollection);
        if (errorCollection.hasAnyErrors()) {
            String errorResponse = Joiner.on("\n").join(errorCollection.getErrorMessages());
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorResponse);
        }

        limit = pair.getLeft();
        page = pair.getRight();

        // Missing values fall back to the helper's default page and to its maximum page size, so a
        // request with no paging parameters asks for the largest allowed page.
        if (page == null) {
            page = paginationHelper.getDefaultPage();
        }

        if (limit == null) {
            limit = paginationHelper.getMaxResults();
        }

        // An explicit limit above the maximum is refused, not clamped. For example, if
        // getMaxResults returned 100, then limit=150 gives a 400 whose message carries 100.
        if (limit > paginationHelper.getMaxResults()) {
            String errorMsg = i18nHelper.getText("common.error.max-result-exceeded", paginationHelper.getMaxResults());
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        // Both indexes apply to the filtered, sorted list, not to the raw runs. With a start of 20
        // and an end of 40, limit keeps the first 40 sorted runs and skip then drops 20, leaving
        // positions 20 to 39.
        final int skipCount = paginationHelper.getStartIndex(limit, page);
        final int limitCount = paginationHelper.getEndIndex(limit, page);

        // The query parameter named final arrives as archived and is inverted before the call. So
        // final=true passes false, final=false passes true, and an absent parameter passes null. A
        // null result from the manager is treated as no runs.
        List<TestRun> testRuns = Optional.ofNullable(testRunManager.getTestRunsForUser(assignee, archived == null ? null : !archived))
                .orElse(Collections.emptyList());

        // Each run's execution issue is fetched once here; the filters and the comparator below
        // only read this map.
        Map<Integer, Issue> testExecIssues = loadIssues(testRuns);

        // cut at the end index first, then skip up to the start index
        List<?> assignedRuns = sortRuns(testRuns.stream()
                .filter(tr -> canViewRun(tr, assignee, testExecIssues))
                .filter(tr -> matchesProject(tr, project, testExecIssues))
                .filter(tr -> matchesFixVersion(tr, version, testExecIssues)).
                filter(tr -> matchesEnvironment(tr, environment, testExecIssues))
                .collect(Collectors.toList()), testExecIssues)
                .stream().limit(limitCount).skip(skipCount)
                .map(testRunBeanFactory::createV1Bean)
                .collect(Collectors.toList());

        return Response.ok(assignedRuns).cacheControl(ResponseHelper.noCacheControl).build();
    }

    // True only when the run's execution issue was loaded and the user may browse it. A run with
    // no map entry is excluded without a permission call, so every run reaching the later filters
    // has an entry.
    private boolean canViewRun(@Nonnull TestRun testRun, @Nonnull ApplicationUser user,
                               @Nonnull Map<Integer, Issue> issueMap) {
        return issueMap.containsKey(testRun.getID()) &&
                permissionService.hasBrowsePermission(issueMap.get(testRun.getID()), user);
    }

    // Sorts the given list in place with a TestRunComparator over the same map and returns that
    // same list, which the caller then streams.
    @Nonnull
    private List<TestRun> sortRuns(@Nonnull List<TestRun> testRuns, @Nonnull Map<Integer, Issue> issueMap) {
        testRuns.sort(new TestRunComparator(issueMap));
        return testRuns;
    }

    // Maps each test run ID, not the issue ID, to its test execution issue. A run whose execution
    // lookup returns null gets no entry. Each run triggers its own lookup, so several runs on one
    // execution fetch it once each.
    @Nonnull
    private Map<Integer, Issue> loadIssues(@Nonnull List<TestRun> testRuns) {
        Map<Integer, Issue> issueMap = new HashMap<>(testRuns.size());
        testRuns.forEach(testRun -> {
            MutableIssue issue = issueManager.getIssueObject(testRun.getTestExecIssue());
            if (issue != null) {
                issueMap.put(testRun.getID(), issue);
            }
        });
        return issueMap;
    }

    // A blank or missing key disables this filter. Otherwise the execution's project key must
    // equal the parameter exactly, with case counting, so project=abc does not match a project
    // keyed ABC.
    private boolean matchesProject(@Nonnull TestRun testRun, @Nullable String projectKey, @Nonnull Map<Integer, Issue> issueMap) {
        if (StringUtils.isBlank(projectKey)) {
            return true;
        }

        return issueMap.containsKey(testRun.getID()) &&
                Optional.of(issueMap.get(testRun.getID()))
                        .map(Issue::getProjectObject)
                        .map(Project::getKey)
                        .filter(projKey -> StringUtils.equals(projKey, projectKey))
                        .isPresent();
    }

    // A blank value disables this filter. The environments custom field is looked up again for
    // each run. If that field is absent, every run fails and a non-blank environment yields an
    // empty page. Otherwise the value must exactly equal one of the execution's labels in that
    // field.
    private boolean matchesEnvironment(@Nonnull TestRun testRun, @Nullable String environment, @Nonnull Map<Integer, Issue> issueMap) {
        if (StringUtils.isBlank(environment)) {
            return true;
        }

        if (issueMap.containsKey(testRun.getID())) {
            Issue testExecIssue = issueMap.get(testRun.getID());
            CustomField envCF = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
            if (envCF == null) {
                return false;
            } else {
                Set<Label> labels = labelManager.getLabels(testExecIssue.getId(), envCF.getIdAsLong());
                return labels.stream().map(Label::getLabel)
                        .collect(Collectors.toSet()).contains(environment);
            }
        }

        return false;
    }

    // A blank value disables this filter. Otherwise at least one fix version on the execution must
    // have exactly that name, so an execution with no fix versions never matches.
    private boolean matchesFixVersion(@Nonnull TestRun testRun, @Nullable String fixVersion, @Nonnull Map<Integer, Issue> issueMap) {
        if (StringUtils.isBlank(fixVersion)) {
            return true;
        }

        if (issueMap.containsKey(testRun.getID())) {
            return issueMap.get(testRun.getID()).getFixVersions().stream()
                    .anyMatch(fv -> StringUtils.equals(fv.getName(), fixVersion));
        }

        return false;
    }
}
