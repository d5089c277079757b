/*
 * Exposes the tests of one test set issue, named by the testSetKey path segment, over REST: a
 * paged read, a batch add-and-remove, and a single removal. Each endpoint checks the license
 * first, then the keys, then that the set issue exists and is a test set. The two writing
 * endpoints also need edit permission on the set. Membership is held as outward TESTSET_TEST links
 * from the set to each test, read through the link manager and changed through the link service.
 * The batch endpoint reports per-key problems in its 200 body instead of failing the whole
 * request.
 */
package com.soldara.raven.rest.api.v1.testsets;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.base.Joiner;
import com.sun.jersey.spi.container.ResourceFilters;
import com.soldara.raven.exception.LinkException;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.rest.api.beans.CollectionBean;
import com.soldara.raven.rest.api.v1.test.beans.TestBean;
import com.soldara.raven.rest.api.v1.test.beans.TestBeanFactory;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.filter.IssueKeyPathFilter;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.impl.PaginationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.tuple.Pair;

@Path("/api/testset/{testSetKey}")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@ResourceFilters({IssueKeyPathFilter.class})
public class TestSetResource extends LicenseCheckedResource {

    // Supplies outward TESTSET_TEST links, both for reading a set's tests and for expanding a set
    // named in an add request.
    private final RavenIssueLinkManager issueLinkManager;
    private final RavenIssueLinkService issueLinkService;
    private final IssueManager issueManager;
    private final I18nHelper i18nHelper;
    private final RavenIssueTypeService issueTypeService;
    private final PermissionService permissionService;
    private final TestBeanFactory testBeanFactory;
    private final PaginationHelper paginationHelper;
    private final RavenIssueLinkService linkService;
    private static final String SPACE = " ";

    public TestSetResource(LicenseService licenseService,
                            RavenIssueLinkManager issueLinkManager,
                            RavenIssueLinkService issueLinkService,
                            IssueManager issueManager,
                            I18nHelper i18nHelper,
                            RavenIssueTypeService issueTypeService,
                            PermissionService permissionService,
                            TestBeanFactory testBeanFactory,
                            PaginationHelper paginationHelper,
                            RavenIssueLinkService linkService) {
        super(licenseService);
        this.issueLinkManager = issueLinkManager;
        this.issueLinkService = issueLinkService;
        this.issueManager = issueManager;
        this.i18nHelper = i18nHelper;
        this.issueTypeService = issueTypeService;
        this.permissionService = permissionService;
        this.testBeanFactory = testBeanFactory;
        this.paginationHelper = paginationHelper;
        this.linkService = linkService;
    }

    /**
     * Gets tests in a test set.
     */
    @GET
    @Path("/test")
    public Response getTests(@PathParam("testSetKey") String testSetKey,
                            @QueryParam("limit") Integer limit,
                            @QueryParam("page") Integer page,
                            @DefaultValue("true") @QueryParam("testDefinition") boolean testDefinition) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        if (testSetKey == null) {
            String errorMessage = i18nHelper.getText("view-issue-testset-tests-section.testsetkey-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }

        Issue testSet = issueManager.getIssueObject(testSetKey);
        // A missing issue and an issue of another type get the same 404 with the same message.
        if (testSet == null || issueTypeService.getIssueTypeDef(testSet.getIssueType()) != RavenIssueType.TESTSET) {
            String errorMessage = i18nHelper.getText("view-issue-testset-tests-section.testsetnotfound", testSetKey);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
        }

        ErrorCollection errorCollection = new SimpleErrorCollection();
        // Validation messages become one newline-joined 400 body. No default page or limit is
        // applied afterwards, so the returned values, null or not, go straight to the index
        // helpers.
        Pair<Integer, Integer> pair = paginationHelper.validatePagination(limit, page, errorCollection);
        if (errorCollection.hasAnyErrors()) {
            String errorResponse = Joiner.on("\n").join(errorCollection.getErrorMessages());
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorResponse);
        }

        limit = pair.getLeft();
        page = pair.getRight();

        // The start and end indexes are handed to the link lookup in fetchTests; this method does
        // not slice the results itself.
        Integer skipCount = paginationHelper.getStartIndex(limit, page);
        Integer limitCount = paginationHelper.getEndIndex(limit, page);

        try {
            return Response.ok(fetchTests(testSet, skipCount, limitCount, testDefinition))
                    .cacheControl(ResponseHelper.noCacheControl)
                    .build();
        } catch (LinkException le) {
            String errorMessage = i18nHelper.getText("common.error.max-result-exceeded", paginationHelper.getMaxResults());
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }
    }


    /**
     * Add tests to a test set or remove tests from a test set.
     */
    @POST
    @Path("/test")
    public Response updateTests(@PathParam("testSetKey") String testSetKey,
                               CollectionBean<String, String> payload) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        if (testSetKey == null) {
            String errorMessage = i18nHelper.getText("view-issue-testset-tests-section.testsetkey-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }

        // The payload must hold at least one key in add or remove. Null lists and empty lists
        // count the same, so an empty object or two empty lists gives 400.
        if (payload == null || ((payload.getAdd() == null || payload.getAdd().size() == 0) &&
                (payload.getRemove() == null || payload.getRemove().size() == 0))) {
            String errorMessage = i18nHelper.getText("public-rest-api.test-set.testkey-testset-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }

        MutableIssue testSet = issueManager.getIssueObject(testSetKey);
        if (!issueTypeService.isTestSet(testSet)) {
            String errorMessage = i18nHelper.getText(
                    "view-issue-testset-tests-section.testsetnotfound",
                    testSetKey
            );
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
        }

        // Without edit rights on the set the call returns 401. This check runs before any test key
        // is resolved, so no link is changed.
        if (!permissionService.hasEditPermission(testSet)) {
            String errorMessage = i18nHelper.getText("admin.errors.issues.no.permission.to.edit");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, errorMessage);
        }

        List<String> errors = new ArrayList<>();
        List<Issue> testsToRemove = new ArrayList<>();
        List<Issue> testsToAdd = new ArrayList<>();

        // A key listed in both add and remove rejects the whole request before any link is
        // touched. The check is skipped when either list is null, and then no overlap is possible.
        if (payload.getAdd() != null && payload.getRemove() != null
                && !Collections.disjoint(payload.getAdd(), payload.getRemove())) {
            String errorMessage = i18nHelper.getText("public-rest-api.duplicatekeys-add-remove");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }

        // Removal runs before addition. A key that is missing, not accessible to the caller, or
        // not a test adds one message to errors and is skipped. The accepted tests are unlinked in
        // one call after the loop, even when none were accepted.
        if (payload.getRemove() != null) {
            for (String testKey : payload.getRemove()) {
                MutableIssue test = issueManager.getIssueObject(testKey);

                if (test == null) {
                    errors.add(i18nHelper.getText("public-rest-api.test-set.testnotfound", testKey));
                } else if (!permissionService.hasIssuePermission(test)) {
                    errors.add(i18nHelper.getText("common.error.issue.permission", testKey));
                } else if (issueTypeService.isTest(test)) {
                    testsToRemove.add(test);
                } else {
                    errors.add(i18nHelper.getText("public-rest-api.not-testkey", testKey));
                }
            }

            linkService.unlinkIssues(testSet, testsToRemove);
        }

        if (payload.getAdd() != null) {
            // A key in add may name a test or a test set; any other issue type adds an error.
            for (String testKey: payload.getAdd()) {
                MutableIssue test = issueManager.getIssueObject(testKey);
                if (test == null) {
                    errors.add(i18nHelper.getText("public-rest-api.test-set.testtestsetnotfound", testKey));
                } else if (issueTypeService.isTestSet(test)) {
                    for (RavenIssueLink outwardLink : issueLinkManager.getOutwardIssueLinkObjects(
                            test,
                            RavenIssueLinkType.TESTSET_TEST)
                    ) {
                        MutableIssue relatedTest = issueManager.getIssueObject(outwardLink.getTargetIssue());
                        if (relatedTest == null) {
                            errors.add(i18nHelper.getText("public-rest-api.test-set.testtestsetnotfound", testKey));
                        } else if (!permissionService.hasIssuePermission(relatedTest)) {
                            errors.add(i18nHelper.getText("common.error.issue.permission", testKey));
                        } else {
                            testsToAdd.add(relatedTest);
                        }
                    }
                } else if (issueTypeService.isTest(test)) {
                    if (!permissionService.hasIssuePermission(test)) {
                        errors.add(i18nHelper.getText("common.error.issue.permission", testKey));
                    } else {
                        testsToAdd.add(test);
                    }
                } else {
                    errors.add(i18nHelper.getText("public-rest-api.test-set.not-testkey-testset", testKey));
                }
            }

            linkService.removeLinks(testSet, testsToAdd);
        }

        // The call returns 200 even when some keys failed. The body is the list of messages, empty
        // when every key was accepted.
        return Response.ok(errors).cacheControl(ResponseHelper.noCacheControl).build();
    }


    /**
     * Remove a test from a test set.
     */
    @DELETE
    @Path("/test/{testKey}")
    public Response removeTest(@PathParam("testSetKey") String testSetKey,
                                @PathParam("testKey") String testKey) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        if (testSetKey == null) {
            String errorMessage = i18nHelper.getText("view-issue-testset-tests-section.testsetkey-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }

        // Both path keys are required; a missing one returns 400 before any issue lookup.
        if (testKey == null) {
            String errorMessage = i18nHelper.getText("public-rest-api.test-set.testkey-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }

        MutableIssue testSet = issueManager.getIssueObject(testSetKey);
        if (!issueTypeService.isTestSet(testSet)) {
            String errorMessage = i18nHelper.getText(
                    "view-issue-testset-tests-section.testsetnotfound",
                    testSetKey
            );
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
        }

        if (!permissionService.hasEditPermission(testSet)) {
            String errorMessage = i18nHelper.getText("admin.errors.issues.no.permission.to.edit");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, errorMessage);
        }

        MutableIssue testIssue = issueManager.getIssueObject(testKey);
        // The named issue must exist and be of the test type, or the call returns 404.
        if (!issueTypeService.isTest(testIssue)) {
            String errorMessage = i18nHelper.getText(
                    "view-issue-testset-tests-section.testnotfound", testKey
            );
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
        }

        // A test the caller has no permission on also returns 404, the same status as a missing
        // test.
        if (!permissionService.hasIssuePermission(testIssue)) {
            String errorMessage = i18nHelper.getText("common.error.issue.permission", testKey);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
        }

        // The single test is passed to the same bulk unlinkIssues method the batch endpoint uses,
        // wrapped in a one-element list.
        issueLinkService.unlinkIssues(testSet, Collections.singletonList(testIssue));

        // Success returns 200 with no body.
        return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Reads the set's outward TESTSET_TEST links for the requested window, with the trailing flag
    // set to true. Each link's target issue becomes a TestBean carrying the link's rank and the
    // testDefinition flag. The list is wrapped as unmodifiable before it is returned.
    private List<TestBean> fetchTests(Issue issue, @Nullable Integer skipCount, @Nullable Integer limitCount,
                                      boolean testDefinition) throws LinkException {
        return StreamSupport.stream(
                issueLinkManager.getOutwardIssueLinkObjects(
                        issue, RavenIssueLinkType.TESTSET_TEST, skipCount, limitCount, true).spliterator(),
                false)
                .map(issueLink -> testBeanFactory.createTestBean(issueManager.getIssueObject(issueLink.getTargetIssue()), issueLink.getRank(), testDefinition))
                .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }
}
