package com.soldara.raven.dynamictestplan;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.web.bean.PagerFilter;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.repository.dynamictestplan.TestPlanFilterRepository;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.UserUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicTestPlanServiceImpl implements DynamicTestPlanService {

    private static final Logger LOG = LoggerFactory.getLogger(DynamicTestPlanServiceImpl.class);

    private final DynamicTestPlanManager dynamicTestPlanManager;
    private final TestPlanFilterRepository testPlanFilterRepository;
    private final SearchRequestManager searchRequestManager;
    private final SearchRequestService searchRequestService;
    private final SearchService searchService;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final RavenIssueLinkManager issueLinkManager;
    private final RavenIssueLinkService issueLinkService;
    private final RavenConfiguration configuration;

    public DynamicTestPlanServiceImpl(DynamicTestPlanManager dynamicTestPlanManager,
                                      TestPlanFilterRepository testPlanFilterRepository,
                                      SearchRequestManager searchRequestManager,
                                      SearchRequestService searchRequestService,
                                      SearchService searchService,
                                      IssueManager issueManager,
                                      RavenIssueTypeService issueTypeService,
                                      RavenIssueLinkManager issueLinkManager,
                                      RavenIssueLinkService issueLinkService,
                                      RavenConfiguration configuration) {
        this.dynamicTestPlanManager = dynamicTestPlanManager;
        this.testPlanFilterRepository = testPlanFilterRepository;
        this.searchRequestManager = searchRequestManager;
        this.searchRequestService = searchRequestService;
        this.searchService = searchService;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.issueLinkManager = issueLinkManager;
        this.issueLinkService = issueLinkService;
        this.configuration = configuration;
    }

    @Override
    public boolean isDynamicTestPlan(long testPlanId) {
        return dynamicTestPlanManager.findByTestPlanId(testPlanId).isPresent();
    }

    @Override
    public boolean filterExists(long filterId) {
        return searchRequestManager.getSearchRequestById(filterId) != null;
    }

    @Override
    public boolean isFilterAccessible(Long filterId) {
        // A null id is not accessible. The check runs as the logged-in user.
        return filterId != null
                && searchRequestService.getFilter(new JiraServiceContextImpl(UserUtil.getLoggedInUser()), filterId) != null;
    }

    @Override
    public boolean isFilterAccessible(Issue testPlan) {
        // A plan without an id counts as accessible.
        return testPlan == null || testPlan.getId() == null || hasFilterAccess(testPlan.getId());
    }

    @Override
    public boolean hasFilterAccess(long testPlanId) {
        // Static plans have no filter and are accessible.
        return dynamicTestPlanManager.findByTestPlanId(testPlanId)
                .map(DynamicTestPlanEntry::getFilterId)
                .map(this::isFilterAccessible)
                .orElse(true);
    }

    @Override
    public boolean exceedsMaxTests(long filterId) {
        // Strictly more: with a limit of 100, a filter finding exactly 100 tests does not exceed
        // it.
        return findFilterTests(filterId).size() > configuration.getMaxTestsPerTestPlan();
    }

    @Override
    public boolean isTestsLimitReached(long testPlanId) {
        // At or above the limit: with a limit of 100, a plan holding 100 tests has reached it.
        return issueLinkManager.getOutwardIssueLinks(testPlanId, RavenIssueLinkType.TESTPLAN_TEST).size()
                >= configuration.getMaxTestsPerTestPlan();
    }

    @Override
    public void refreshTests(long testPlanId) {
        final Optional<DynamicTestPlanEntry> entry = dynamicTestPlanManager.findByTestPlanId(testPlanId);
        final Issue testPlan = issueManager.getIssueObject(testPlanId);
        // Nothing to do for a static plan or a plan issue that no longer exists.
        if (!entry.isPresent() || testPlan == null) {
            return;
        }
        // findByTestPlanId drops rows without a filter id, so this unboxing does not meet null.
        final long filterId = entry.get().getFilterId();
        // A deleted filter leaves the links and the stored row as they are.
        if (!filterExists(filterId)) {
            LOG.warn("Filter {} of dynamic test plan {} does not exist, its tests are kept", filterId, testPlan.getKey());
            return;
        }
        // The plan holds at most the configured number of tests, in the filter's order.
        final List<Issue> filterTests = findFilterTests(filterId).stream()
                .limit(Math.max(0, configuration.getMaxTestsPerTestPlan()))
                .collect(Collectors.toList());
        final List<Issue> currentTests = issueLinkManager.getOutwardIssueLinks(testPlan, RavenIssueLinkType.TESTPLAN_TEST);

        // Differences use Issue equality: plan tests not in the filter's results, then filter
        // tests not yet in the plan.
        final List<Issue> toRemove = new ArrayList<>(currentTests);
        toRemove.removeAll(filterTests);
        final List<Issue> toAdd = new ArrayList<>(filterTests);
        toAdd.removeAll(currentTests);

        if (!toRemove.isEmpty()) {
            issueLinkService.findLinksFrom(testPlan, toRemove);
        }
        if (!toAdd.isEmpty()) {
            issueLinkService.findLinksTo(testPlan, toAdd);
        }
        // The filter row is saved again after the links change. The interval check in
        // refreshTests(long, long) reads this row's last modified time.
        testPlanFilterRepository.saveFilter(filterId, testPlanId);
    }

    @Override
    public void refreshTests(long testPlanId, long minIntervalMillis) {
        final Optional<DynamicTestPlanEntry> entry = dynamicTestPlanManager.findByTestPlanId(testPlanId);
        if (!entry.isPresent()) {
            return;
        }
        final Long lastModified = entry.get().getLastModified();
        // A null time always refreshes, and so does a zero or negative interval. With 60000 ms, a
        // refresh 59999 ms later is skipped and one 60000 ms later runs.
        if (lastModified == null || System.currentTimeMillis() - lastModified >= minIntervalMillis) {
            refreshTests(testPlanId);
        }
    }

    @Override
    public ServiceResultBean<Boolean> upsertFilter(long testPlanId, String testPlanType, Long filterId) {
        final TestPlanType type;
        try {
            // String.valueOf turns null into "null", so a missing type ends in the validation
            // error rather than a NullPointerException.
            type = TestPlanType.valueOf(String.valueOf(testPlanType));
        } catch (IllegalArgumentException e) {
            return ServiceResultBean.error("Invalid test plan type: " + testPlanType, ErrorCollection.Reason.VALIDATION_FAILED);
        }
        // A static type or no filter removes the row and succeeds.
        if (type == TestPlanType.STATIC || filterId == null) {
            testPlanFilterRepository.deleteByIssueId(testPlanId);
            return ServiceResultBean.success(Boolean.TRUE);
        }
        // Only existence is checked here, not the user's access or the tests limit.
        if (!filterExists(filterId)) {
            return ServiceResultBean.error("Filter not found: " + filterId, ErrorCollection.Reason.VALIDATION_FAILED);
        }
        // Saved before refreshing, since refreshTests reads the entry from the repository.
        testPlanFilterRepository.saveFilter(filterId, testPlanId);
        refreshTests(testPlanId);
        return ServiceResultBean.success(Boolean.TRUE);
    }

    @Override
    public void deleteTestPlanTestsFilter(long testPlanId) {
        testPlanFilterRepository.deleteByIssueId(testPlanId);
    }

    /**
     * The tests found by the saved filter, searched as the filter's owner so that the plan's tests do not
     * depend on who looks at it.
     */
    private List<Issue> findFilterTests(long filterId) {
        // Read without a permission check. A missing filter, or one without a query, finds
        // nothing.
        final SearchRequest filter = searchRequestManager.getSearchRequestById(filterId);
        if (filter == null || filter.getQuery() == null) {
            return Collections.emptyList();
        }
        try {
            // All hits are loaded in one page, then only Test issues are kept, in the search's
            // order.
            return searchService.search(filter.getOwner(), filter.getQuery(), PagerFilter.getUnlimitedFilter())
                    .getIssues().stream()
                    .filter(issueTypeService::isTest)
                    .collect(Collectors.toList());
        } catch (SearchException e) {
            // A failed search is logged and finds nothing.
            LOG.error("Search of filter {} failed", filterId, e);
            return Collections.emptyList();
        }
    }
}
