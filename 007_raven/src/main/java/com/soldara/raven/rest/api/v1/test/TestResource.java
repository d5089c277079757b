/*
 * Exposes a Jira test issue and its related issues over REST: one search gathers tests from issue
 * keys, a saved filter and a JQL query, and per-test endpoints list the test's runs, test sets,
 * test executions, test plans and preconditions. Each endpoint starts with the inherited license
 * check. Each per-key endpoint then answers 400 for an empty key, or for an issue that is missing
 * or is not a test, before it reads anything else. Related issues are reached through test runs or
 * inward links, loaded with IssueManager and turned into beans by the private converters at the
 * end, which build REST self links from JiraBaseUrls and mark archived issues.
 */
package com.soldara.raven.rest.api.v1.test;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.google.common.collect.Lists;
import com.sun.jersey.spi.container.ResourceFilters;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.ErrorCollection;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.rest.api.beans.testrun.TestRunBeanFactory;
import com.soldara.raven.rest.api.v1.test.beans.IssueBean;
import com.soldara.raven.rest.api.v1.test.beans.PreconditionBean;
import com.soldara.raven.rest.api.v1.test.beans.TestBeanFactory;
import com.soldara.raven.rest.filter.IssueKeyPathFilter;
import com.soldara.raven.rest.filter.IssueKeyQueryFilter;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueSearchService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api/test")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
@ResourceFilters(IssueKeyPathFilter.class)
public class TestResource extends LicenseCheckedResource {

    // Used only by the two search-failure branches in searchTests.
    private final static Logger LOG = LoggerFactory.getLogger(TestResource.class);

    private final I18nHelper i18nHelper;
    private final RavenIssueSearchService issueSearchService;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final TestBeanFactory testBeanFactory;
    private final TestRunManager testRunManager;
    private final TestRunBeanFactory testRunBeanFactory;
    private final JiraBaseUrls jiraBaseUrls;
    private final RavenIssueLinkManager issueLinkManager;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    private final IssueSearcher issueSearcher;
    private final TestRunService testRunService;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final DynamicTestPlanService dynamicTestPlanService;
    private final TestVersionManager testVersionManager;

    // The license service goes to the superclass for licenseErrorOrNull; every other collaborator
    // is stored for the endpoint methods and converters.
    public TestResource(LicenseService licenseService,
                        I18nHelper i18nHelper,
                        RavenIssueSearchService issueSearchService,
                        IssueManager issueManager,
                        RavenIssueTypeService issueTypeService,
                        TestBeanFactory testBeanFactory,
                        TestRunManager testRunManager,
                        TestRunBeanFactory testRunBeanFactory,
                        JiraBaseUrls jiraBaseUrls,
                        RavenIssueLinkManager issueLinkManager,
                        RavenCustomFieldValueProvider customFieldValueProvider,
                        IssueSearcher issueSearcher,
                        TestRunService testRunService,
                        ArchivableEntityFilter archivableEntityFilter,
                        DynamicTestPlanService dynamicTestPlanService,
                        TestVersionManager testVersionManager) {
        super(licenseService);
        this.i18nHelper = i18nHelper;
        this.issueSearchService = issueSearchService;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.testBeanFactory = testBeanFactory;
        this.testRunManager = testRunManager;
        this.testRunBeanFactory = testRunBeanFactory;
        this.jiraBaseUrls = jiraBaseUrls;
        this.issueLinkManager = issueLinkManager;
        this.customFieldValueProvider = customFieldValueProvider;
        this.issueSearcher = issueSearcher;
        this.testRunService = testRunService;
        this.archivableEntityFilter = archivableEntityFilter;
        this.dynamicTestPlanService = dynamicTestPlanService;
        this.testVersionManager = testVersionManager;
    }

    @GET
    @Path("/")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    @ResourceFilters(IssueKeyQueryFilter.class)
    public Response searchTests(@QueryParam("keys") String issueKeys,
                                @QueryParam("filter") String filterId,
                                @QueryParam("jql") String jql) {

        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        // Every error branch below adds exactly one message to errorMessages and returns
        // errorCollection as the response entity.
        ErrorCollection errorCollection = new ErrorCollection();
        List<String> errorMessages = new ArrayList<>();
        errorCollection.setErrorMessages(errorMessages);

        // Validate parameters. At least one should have a value
        if ((issueKeys == null || issueKeys.isEmpty()) && (filterId == null || filterId.isEmpty()) && (jql == null || jql.isEmpty())) {
            // Only when all three parameters are null or empty does the request get 400 with a
            // single localized message; a value made only of spaces still counts as present and
            // goes on to the searches.
            errorMessages.add(i18nHelper.getText("public-rest-api.error.test-export.keys-filter-jql-required"));
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(errorCollection)
                    .cacheControl(ResponseHelper.noCacheControl)
                    .build();
        }

        // Set of Test Issues found

        Set<Issue> tests = new HashSet<>();

        // Search for Tests with Issue Keys parameter
        if (issueKeys != null && !issueKeys.isEmpty()) {
            // Keys are separated by semicolons, so "PRJ-1;PRJ-2" gives two lookups; each issue
            // that is a test is added to the result set.
            String[] issues = issueKeys.split(";");

            for (String issue : issues) {
                MutableIssue key = issueManager.getIssueObject(issue);

                // An issue that is not a test is dropped silently instead of being reported as an
                // error.
                if (issueTypeService.isTest(key)) {
                    tests.add(key);
                }
            }
        }

        // Search for Tests on a Filter
        if (filterId != null && !filterId.isEmpty()) {
            // Convert filter id string into an Long
            try {
                // A filter id that is not a number, such as "abc", gives 400; a numeric id is run
                // as a saved filter for the logged-in user.
                Long intFilterId = Long.parseLong(filterId);
                List<Issue> resultsFilter = issueSearchService.findIssuesForUser(intFilterId, UserUtil.getLoggedInUser());
                // Non-test issues returned by the filter are removed before the results are merged
                // into tests.
                resultsFilter = Lists.newArrayList(resultsFilter.stream()
                        .filter(issueTypeService::isTest)
                        .collect(Collectors.toList()));

                tests.addAll(resultsFilter);
            } catch (NumberFormatException e) {
                errorMessages.add(i18nHelper.getText("public-rest-api.error.test-export.invalid-filter-id"));
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(errorCollection)
                        .cacheControl(ResponseHelper.noCacheControl)
                        .build();
            } catch (SearchException e) {
                // A search failure ends the whole request with 500, discards any tests already
                // collected from keys, and puts the exception's stack trace text in the error
                // list.
                LOG.error("Export execution result completed with internal errors", e);
                errorMessages.add(ExceptionUtils.getStackTrace(e));
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(errorCollection)
                        .cacheControl(ResponseHelper.noCacheControl)
                        .build();
            }
        }

        // Search for Tests on a JQL query
        if (jql != null && !jql.isEmpty()) {
            try {
                // The JQL search uses an unlimited pager, so every issue the logged-in user's
                // query matches is loaded before the list is filtered down to tests.
                List<Issue> resultsJQL = issueSearcher.search(jql, UserUtil.getLoggedInUser(), PagerFilter.getUnlimitedFilter()).getResults();
                tests.addAll(resultsJQL.stream()
                        .filter(issueTypeService::isTest)
                        .collect(Collectors.toList()));
            } catch (SearchException e) {
                LOG.error("Export execution result completed with internal errors", e);
                errorMessages.add(ExceptionUtils.getStackTrace(e));
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(errorCollection)
                        .cacheControl(ResponseHelper.noCacheControl)
                        .build();
            }
        }

        // Prepare and return the Test Beans list
        List<Object> results = new ArrayList<>();

        // Builds one bean per test in the set's iteration order, not in the order of the keys or
        // the search results.
        for (Issue test : tests) {
            results.add(testBeanFactory.createBean(test));
        }

        return Response.ok(results)
                .cacheControl(ResponseHelper.noCacheControl)
                .build();
    }


    @GET
    @Path("/{key}/testruns")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getTestRuns(@PathParam("key") String issueKey,
                                @QueryParam("testEnvironments") String testEnvironments) {

        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        // This pair of checks, an empty key and then a missing or non-test issue, both answering
        // 400 with localized text, guards each per-test endpoint below in the same way.
        if (null == issueKey || issueKey.isEmpty()) {
            final String errorMsg = i18nHelper.getText("public-rest-api.test.testkey-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        } else {
            MutableIssue test = issueManager.getIssueObject(issueKey);
            if (test == null || !this.issueTypeService.isTest(test)) {
                final String errorMsg = i18nHelper.getText("public-rest-api.test.testkey-invalid", issueKey);
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
            }

            // Runs are narrowed to those the current caller may access before any environment
            // filtering is applied.
            List<TestRun> testRuns = testRunManager.getTestRunsForTest(test);
            testRuns = this.testRunService.filterAccessibleTestRuns(testRuns);

            // For example, testEnvironments=chrome,linux\,arm splits only on the unescaped comma,
            // giving "chrome" and "linux\,arm"; the replace then turns the second into
            // "linux,arm".
            if (testEnvironments != null && !testEnvironments.isEmpty()) {
                // Environments are comma separated; an escaped comma ("\,") is part of the name
                List<String> testEnvironmentsList = Lists.newArrayList(testEnvironments.split("(?<!\\\\),")).stream()
                        .map(s -> s.replace("\\,", ","))
                        .collect(Collectors.toList());
                // Environments are read from each run's test execution issue, not from the test
                // itself, through this custom field.
                CustomField testEnvironmentsCf = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);

                testRuns = testRuns.stream()
                        .filter(tr -> {
                            // A run is kept when its execution has at least one label exactly
                            // equal, case included, to any of the requested names; an execution
                            // with no labels is dropped.
                            Collection<Label> labels = (Collection<Label>) issueManager.getIssueObject(tr.getTestExecIssue()).getCustomFieldValue(testEnvironmentsCf);
                            return labels != null && labels.stream()
                                    .anyMatch(label -> testEnvironmentsList.contains(label.getLabel()));
                        }).collect(Collectors.toList());
            }

            // Each remaining run becomes a v1 bean, and an empty list still gives 200 with an
            // empty array.
            List<Object> responseBeans = testRuns.stream()
                    .map(testRunBeanFactory::createV1Bean)
                    .collect(Collectors.toList());

            return Response.ok(responseBeans)
                    .cacheControl(ResponseHelper.noCacheControl)
                    .build();

        }
    }

    @GET
    @Path("/{key}/testsets")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getTestSets(@PathParam("key") String issueKey) {

        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        if (null == issueKey || issueKey.isEmpty()) {
            final String errorMsg = i18nHelper.getText("public-rest-api.test.testkey-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        } else {
            MutableIssue test = issueManager.getIssueObject(issueKey);
            if (test == null || !this.issueTypeService.isTest(test)) {
                final String errorMsg = i18nHelper.getText("public-rest-api.test.testkey-invalid", issueKey);
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
            }

            // Test sets are the source side of inward TESTSET_TEST links that point at this test,
            // so a set that contains the test is found from the test's end.
            List<RavenIssueLink> links = issueLinkManager.getInwardIssueLinkObjects(test, RavenIssueLinkType.TESTSET_TEST);
            // The source issues of all links are loaded in one call and then each becomes a plain
            // IssueBean.
            List<MutableIssue> testSets = issueManager.getIssueObjects(links.stream().map(RavenIssueLink::getSourceIssue).collect(Collectors.toList()));

            List<IssueBean> testSetBeans = testSets.stream()
                    .map(this::toIssueBean)
                    .collect(Collectors.toList());

            return Response.ok(testSetBeans)
                    .cacheControl(ResponseHelper.noCacheControl)
                    .build();

        }
    }

    @GET
    @Path("/{key}/testexecutions")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getTestExecutions(@PathParam("key") String issueKey) {

        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        if (null == issueKey || issueKey.isEmpty()) {
            final String errorMsg = i18nHelper.getText("public-rest-api.test.testkey-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        } else {
            MutableIssue test = issueManager.getIssueObject(issueKey);
            if (test == null || !this.issueTypeService.isTest(test)) {
                final String errorMsg = i18nHelper.getText("public-rest-api.test.testkey-invalid", issueKey);
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
            }

            // Executions are reached through this test's accessible runs, one execution reference
            // per run, so only executions the caller can reach through a run are listed.
            List<TestRun> testRuns = testRunManager.getTestRunsForTest(test);
            testRuns = this.testRunService.filterAccessibleTestRuns(testRuns);
            List<MutableIssue> tests = issueManager.getIssueObjects(testRuns.stream()
                    .map(TestRun::getTestExecIssue)
                    .collect(Collectors.toList())
            );

            // Unlike test sets and plans, each execution bean also carries its test environment
            // labels.
            List<IssueBean> testExecutionBeans = tests.stream()
                    .map(this::toIssueBeanWithEnvironments)
                    .collect(Collectors.toList());

            return Response.ok(testExecutionBeans)
                    .cacheControl(ResponseHelper.noCacheControl)
                    .build();

        }
    }

    @GET
    @Path("/{key}/testplans")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getTestPlans(@PathParam("key") String issueKey) {

        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        if (null == issueKey || issueKey.isEmpty()) {
            final String errorMsg = i18nHelper.getText("public-rest-api.test.testkey-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        } else {
            MutableIssue test = issueManager.getIssueObject(issueKey);
            if (test == null || !this.issueTypeService.isTest(test)) {
                final String errorMsg = i18nHelper.getText("public-rest-api.test.testkey-invalid", issueKey);
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
            }

            // Plans come from inward TESTPLAN_TEST links, and a plan is kept only when
            // dynamicTestPlanService.hasFilterAccess allows it for that plan's id.
            List<RavenIssueLink> links = issueLinkManager.getInwardIssueLinkObjects(test, RavenIssueLinkType.TESTPLAN_TEST);
            List<MutableIssue> testPlans = issueManager.getIssueObjects(links.stream().map(RavenIssueLink::getSourceIssue).collect(Collectors.toList()));

            List<IssueBean> testPlanBeans = testPlans.stream()
                    .filter(t -> dynamicTestPlanService.hasFilterAccess(t.getId()))
                    .map(this::toIssueBean)
                    .collect(Collectors.toList());

            return Response.ok(testPlanBeans)
                    .cacheControl(ResponseHelper.noCacheControl)
                    .build();

        }
    }


    @GET
    @Path("/{key}/preconditions")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPreconditions(@PathParam("key") String issueKey) {

        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        if (null == issueKey || issueKey.isEmpty()) {
            final String errorMsg = i18nHelper.getText("public-rest-api.test.testkey-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        } else {
            Issue test = issueManager.getIssueObject(issueKey);
            if (test == null || !this.issueTypeService.isTest(test)) {
                final String errorMsg = i18nHelper.getText("public-rest-api.test.testkey-invalid", issueKey);
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
            }

            // Only the preconditions linked to the test version that TestVersionManager returns
            // for this test's id are listed.
            List<TestPreCondLink> links = issueLinkManager.getOutwardPreCondLinks(test, testVersionManager.getTestVersion(test.getId()));
            List<PreconditionBean> responseBeans = toPreconditionBeans(links);

            return Response.ok(responseBeans)
                    .cacheControl(ResponseHelper.noCacheControl)
                    .build();

        }
    }

    // Builds one bean per link, in link order, loading each target issue separately; the rank
    // comes from the link, and reporter and assignee names become null when unset, while kind,
    // conditions and the archived flag come from their services.
    private List<PreconditionBean> toPreconditionBeans(List<TestPreCondLink> links) {
        List<PreconditionBean> beans = new ArrayList<>();
        for (RavenIssueLink link: links) {
            // The target issue must resolve, because its fields and its precondition kind are read
            // without a null check.
            Issue precondition = issueManager.getIssueObject(link.getTargetIssue());
            beans.add(new PreconditionBean(
                    precondition.getId(),
                    link.getRank(),
                    precondition.getKey(),
                    jiraBaseUrls.restApi2BaseUrl() + "issue/" + precondition.getId(),
                    precondition.getReporter() != null ? precondition.getReporter().getName() : null,
                    precondition.getAssignee() != null ? precondition.getAssignee().getName() : null,
                    customFieldValueProvider.getPreconditionKind(precondition).getName(),
                    customFieldValueProvider.getPreconditionConditions(precondition),
                    archivableEntityFilter.isArchived(precondition)
            ));
        }
        return beans;
    }

    // The self link is the REST API 2 base URL followed by "issue/" and the numeric id, so a base
    // ending in /rest/api/2/ and id 10001 give .../rest/api/2/issue/10001; the base therefore has
    // to end with a slash.
    private IssueBean toIssueBean(Issue issue) {
        String selfHref = jiraBaseUrls.restApi2BaseUrl() + "issue/" + issue.getId();
        return new IssueBean(issue.getId(), issue.getKey(), issue.getSummary(), selfHref, archivableEntityFilter.isArchived(issue));
    }

    // When the environments custom field does not exist or the issue has no value for it, the bean
    // is returned with no environments set, not with an empty list.
    private IssueBean toIssueBeanWithEnvironments(Issue issue) {
        IssueBean bean = toIssueBean(issue);
        CustomField cf = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
        Collection<Label> envs = cf != null ? (Collection<Label>) issue.getCustomFieldValue(cf) : null;
        if (envs != null) {
            bean.setTestEnvironments(envs.stream()
                    .map(Label::getLabel)
                    .collect(Collectors.toList()));
        }
        return bean;
    }
}
