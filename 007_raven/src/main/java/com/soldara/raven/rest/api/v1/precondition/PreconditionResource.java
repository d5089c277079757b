/*
 * REST resource for the links between one precondition issue, named in the path, and test issues:
 * listing them, bulk adding and removing, and deleting one. Each endpoint first returns any
 * license error from the parent class, then rejects a missing key or an issue that is not a
 * precondition. Listing reads the precondition's inward test-precondition links, narrowed by a
 * test version name only when the enterprise service is active. Bulk updates resolve test keys
 * into issues and collect a warning for each key that is not a test. They drop tests the caller
 * lacks permission on, then run removals before additions. Version names are matched
 * case-insensitively through TestVersionManager.
 */
package com.soldara.raven.rest.api.v1.precondition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.I18nHelper;
import com.sun.jersey.spi.container.ResourceFilters;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.rest.filter.IssueKeyPathFilter;
import com.soldara.raven.rest.api.beans.CollectionBean;
import com.soldara.raven.rest.api.v1.test.beans.TestBean;
import com.soldara.raven.rest.api.v1.test.beans.TestBeanFactory;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.enterprise.EnterpriseService;
import com.soldara.raven.service.testversion.TestVersionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.CollectionUtils;

@Path("/api/precondition/{precondKey}")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@ResourceFilters({IssueKeyPathFilter.class})
public class PreconditionResource extends LicenseCheckedResource {

    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final RavenIssueLinkManager issueLinkManager;
    private final TestBeanFactory testBeanFactory;
    private final I18nHelper i18n;
    private final PermissionService permissionService;
    private final RavenIssueLinkService issueLinkService;
    private final TestVersionManager testVersionManager;
    private final EnterpriseService enterpriseService;

    // The license service is passed to the parent, whose licenseErrorOrNull opens every endpoint;
    // the rest are kept for the handlers.
    public PreconditionResource(LicenseService licenseService, I18nHelper i18n, IssueManager issueManager, RavenIssueTypeService issueTypeService, RavenIssueLinkManager issueLinkManager, TestBeanFactory testBeanFactory, PermissionService permissionService, RavenIssueLinkService issueLinkService, TestVersionManager testVersionManager, EnterpriseService enterpriseService) {
        super(licenseService);
        this.i18n = i18n;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.issueLinkManager = issueLinkManager;
        this.testBeanFactory = testBeanFactory;
        this.permissionService = permissionService;
        this.issueLinkService = issueLinkService;
        this.testVersionManager = testVersionManager;
        this.enterpriseService = enterpriseService;
    }


    // Lists tests linked to the precondition as TestBeans. The optional testVersion parameter
    // narrows the list only in enterprise mode.
    @GET
    @Path("/test")
    public Response getTestsForPrecondition(@PathParam("precondKey") String precondKey,
                                            @QueryParam("testVersion") final String testVersionName) {
        Response licenseError = this.licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        } else if (precondKey == null) {
            String errorMsg = i18n.getText("public-rest-api.precondition.preconditionkey-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        MutableIssue precondIssue = issueManager.getIssueObject(precondKey);
        // An unknown key and an issue of another type give the same 400 message.
        if (precondIssue == null || !issueTypeService.isPreCondition(precondIssue)) {
            String errorMsg = i18n.getText("public-rest-api.precondition.precondition-notfound", precondKey);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        // Errors here come only from the version-name path, when no link belongs to a version with
        // that name.
        ServiceResultBean<List<TestBean>> result = getTestBeansForVersion(precondIssue, testVersionName);
        if (result.hasErrors()) {
            return ResponseHelper.errorResponse(result.getHttpStatusCode(), result.getErrorMessages());
        }

        return Response.ok(result.getResult()).cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Takes lists of test keys to add and remove. It answers 200 with the warnings collected for
    // keys that did not resolve to tests, even when no link changed.
    @POST
    @Path("/test")
    public Response updateTests(@PathParam("precondKey") String precondKey, CollectionBean<String, String> collectionBean) {
        Response licenseError = this.licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        } else if (precondKey == null) {
            String errorMsg = i18n.getText("public-rest-api.precondition.preconditionkey-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        MutableIssue precondIssue = issueManager.getIssueObject(precondKey);
        if (!issueTypeService.isPreCondition(precondIssue)) {
            String errorMsg = i18n.getText("public-rest-api.precondition.precondition-notfound", precondKey);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        // && binds tighter than ||, so the request is rejected when the body is null or both lists
        // are empty; one non-empty list is enough.
        if (collectionBean == null || CollectionUtils.isEmpty(collectionBean.getAdd())
                && CollectionUtils.isEmpty(collectionBean.getRemove())) {
            String errorMsg = i18n.getText("public-rest-api.precondition.invalid-update-bean");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        // Editing needs edit permission on the precondition itself; lacking it returns 401.
        if (!permissionService.hasEditPermission(precondIssue)) {
            String errorMsg = i18n.getText("admin.errors.issues.no.permission.to.edit");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, errorMsg);
        }

        //where we keep warnings
        List<String> warnings = new ArrayList<>();

        //handle duplicated between add and remove arrays
        if (collectionBean.getAdd() != null && collectionBean.getRemove() != null
                && !Collections.disjoint(collectionBean.getAdd(), collectionBean.getRemove())) {
            // A key in both lists, such as T-1 in add and in remove, rejects the whole request
            // before any link changes.
            String errorMsg = i18n.getText("public-rest-api.duplicatekeys-add-remove");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        //remove
        if (collectionBean.getRemove() != null) {
            // Each key that does not resolve to a test adds a warning and is dropped. Tests the
            // caller cannot access are filtered out without any warning.
            List<Issue> tests = collectionBean.getRemove().stream().map(testKey -> {
                MutableIssue test = issueManager.getIssueObject(testKey);
                if (!issueTypeService.isTest(test)) {
                    warnings.add(i18n.getText("public-rest-api.precondition.testnotfouund", testKey));
                    return null;
                }
                return test;
            }).filter(Objects::nonNull).filter(permissionService::hasIssuePermission).collect(Collectors.toList());

            // Removals run before additions, and both use the same precondition issue.
            issueLinkService.moveLinks(precondIssue, tests);
        }

        //add
        if (collectionBean.getAdd() != null) {
            // Same resolution as for removals, with an explicit null check before the type check.
            List<Issue> tests = collectionBean.getAdd().stream().map(testKey -> {
                MutableIssue test = issueManager.getIssueObject(testKey);
                if (test == null || !issueTypeService.isTest(test)) {
                    warnings.add(i18n.getText("public-rest-api.precondition.testnotfouund", testKey));
                    return null;
                }
                return test;
            }).filter(Objects::nonNull).filter(permissionService::hasIssuePermission).collect(Collectors.toList());

            // The collected tests and the precondition go to the link service; an empty list still
            // reaches this call.
            this.issueLinkService.createLinksToIssue(tests, precondIssue);
        }

        return Response.ok(warnings).cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Validates the precondition, the test, the caller's permission on the test and the test
    // version. It then needs a link between test and precondition for that version, and a missing
    // link gives 400.
    @DELETE
    @Path("/test/{testKey}")
    public Response removeTest(@PathParam("precondKey") String precondKey, @PathParam("testKey") String testKey,
                               @QueryParam("testVersion") String testVersionName) {

        Response licenseError = this.licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        } else if (precondKey == null) {
            String errorMsg = i18n.getText("public-rest-api.precondition.preconditionkey-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        MutableIssue precondIssue = issueManager.getIssueObject(precondKey);
        if (!issueTypeService.isPreCondition(precondIssue)) {
            String errorMsg = i18n.getText("public-rest-api.precondition.precondition-notfound", precondKey);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        MutableIssue test = issueManager.getIssueObject(testKey);
        if (!issueTypeService.isTest(test)) {
            String errorMsg = i18n.getText("public-rest-api.precondition.testnotfouund", testKey);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        // Lacking access to the test gives 400, not a permission status.
        if (!permissionService.hasIssuePermission(test)) {
            String errorMsg = i18n.getText("common.error.issue.permission", testKey);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        ServiceResultBean<TestVersion> testVersion = getTestVersion(testVersionName, test);
        if (testVersion.hasErrors()) {
            return ResponseHelper.errorResponse(testVersion.getHttpStatusCode(), testVersion.getErrorMessages());
        }

        // The link lookup is scoped to the resolved version id, so a link that exists only under
        // another version counts as missing.
        if (issueLinkManager.getTestPreCondIssueLink(test, testVersion.getResult().getID(), precondIssue) == null) {
            String errorMsg = i18n.getText("public-rest-api.precondition.no-link", testKey, precondKey);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        this.issueLinkService.addPreCondLinks(test, testVersion.getResult().getID(), Collections.singleton(precondIssue));
        return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();
    }

    // In enterprise mode the first version of the test whose name matches ignoring case is used. A
    // name given but unmatched returns 400, and a null name matches nothing and falls back to the
    // default version. Outside enterprise mode the name is ignored and the default version is
    // always used.
    private ServiceResultBean<TestVersion> getTestVersion(final String testVersionName, final Issue test) {
        if (enterpriseService.isXrayEnterprise()) {
            final Optional<TestVersion> testVersion =  testVersionManager.getTestVersions(test.getId()).stream()
                    .filter(version -> version.getName().equalsIgnoreCase(testVersionName))
                    .findFirst();
            if (!testVersion.isPresent() && Objects.nonNull(testVersionName)) {
                return ServiceResultBean.error(i18n.getText("test-version-not-found-for-test", testVersionName, test.getKey()),
                    Response.Status.BAD_REQUEST.getStatusCode());
            }
            return ServiceResultBean.success(testVersion.orElseGet(() -> testVersionManager.getDefaultTestVersion(test.getId())));
        }
        return ServiceResultBean.success(testVersionManager.getDefaultTestVersion(test.getId()));
    }

    // A version name narrows the list only in enterprise mode; otherwise, or with a null name,
    // every inward link is listed.
    private ServiceResultBean<List<TestBean>> getTestBeansForVersion(Issue issue, final String testVersionName) {
        if(enterpriseService.isXrayEnterprise()) {
            return Optional.ofNullable(testVersionName)
                    .map(n -> this.getTestBeansByVersionName(testVersionName, issue))
                    .orElseGet(() -> this.getLinkedTestBeans(issue));
        }
        return this.getLinkedTestBeans(issue);
    }

    // Links are grouped by test version id so each id's name is looked up once per group rather
    // than per link. No matching group means 400 naming the version and the precondition.
    private ServiceResultBean<List<TestBean>> getTestBeansByVersionName(String testVersionName, Issue issue) {
        List<TestPreCondLink> links = this.filterLinksByVersion(testVersionName, this.issueLinkManager.getInwardTestPreCondLinks(issue)
                .stream().collect(Collectors.groupingBy(TestPreCondLink::getTestVersionId)));

        if (links.isEmpty()) {
            return ServiceResultBean.error(i18n.getText("test-version-not-found-for-pre-condition",
                    testVersionName, issue.getKey()), Response.Status.BAD_REQUEST.getStatusCode());
        }

        return this.toTestBeans(links);
    }

    // Keeps the groups whose version id has the requested name and flattens them into one list.
    // The order follows the grouping map's iteration.
    private List<TestPreCondLink> filterLinksByVersion(String testVersionName, Map<Integer, List<TestPreCondLink>> map) {
        return map.entrySet().stream().filter(entry -> hasVersionNamed(testVersionName, entry.getKey()))
                .flatMap(entry -> entry.getValue().stream()).collect(Collectors.toList());
    }

    @Nullable
    private List<Integer> filterVersionIds(String testVersionName, Map<Integer, List<TestPreCondLink>> map) {
        return map.keySet().stream().filter(i -> hasVersionNamed(testVersionName, i)).collect(Collectors.toList());
    }

    // One bean per link, regardless of version, so a test linked under two versions appears twice.
    private ServiceResultBean<List<TestBean>> getLinkedTestBeans(Issue precondIssue) {
        return toTestBeans(issueLinkManager.getInwardTestPreCondLinks(precondIssue));
    }

    @NotNull
    private ServiceResultBean<List<TestBean>> toTestBeans(List<TestPreCondLink> links) {
        // Each link's source issue is the test, and its bean is built together with that link's
        // version id.
        return ServiceResultBean.success(links.stream()
                .map(link -> testBeanFactory.createTestBean(issueManager.getIssueObject(link.getSourceIssue()), link.getTestVersionId()))
                .collect(Collectors.toList()));
    }

    // An id with no stored version counts as not matching, as does a version whose name differs by
    // more than letter case.
    private boolean hasVersionNamed(String testVersionName, Integer testVersionId) {
        return testVersionManager.findTestVersion(testVersionId).filter(testVersion -> testVersion.getName().equalsIgnoreCase(testVersionName)).isPresent();
    }
}
