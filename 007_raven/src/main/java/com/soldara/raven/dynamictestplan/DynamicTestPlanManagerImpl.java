package com.soldara.raven.dynamictestplan;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.soldara.raven.repository.dynamictestplan.TestPlanFilterRepository;

import java.util.Optional;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic plan data kept in the test plan filter repository, with filter lookups through the
 * host's saved filters.
 */
public class DynamicTestPlanManagerImpl implements DynamicTestPlanManager {

    private static final Logger LOG = LoggerFactory.getLogger(DynamicTestPlanManagerImpl.class);

    private final TestPlanFilterRepository testPlanFilterRepository;
    private final SearchRequestManager searchRequestManager;
    private final SearchService searchService;

    public DynamicTestPlanManagerImpl(TestPlanFilterRepository testPlanFilterRepository,
                                      SearchRequestManager searchRequestManager, SearchService searchService) {
        this.testPlanFilterRepository = testPlanFilterRepository;
        this.searchRequestManager = searchRequestManager;
        this.searchService = searchService;
    }

    @Override
    public Optional<DynamicTestPlanEntry> findByTestPlanId(long testPlanId) {
        // A stored row without a filter id counts as a static plan and gives empty.
        return testPlanFilterRepository.findByIssueId(testPlanId)
                .filter(filter -> filter.getFilterId() != null)
                .map(filter -> new DynamicTestPlanEntry(testPlanId, filter.getFilterId(), filter.getLastModified()));
    }

    @Override
    public Optional<String> findFilterJql(String filterId) {
        // Rejects null, empty and anything but plain digits, such as "-5" or "12a", before
        // parsing.
        if (!NumberUtils.isDigits(filterId)) {
            return Optional.empty();
        }
        // Reads the filter without a permission check. A missing filter gives empty.
        return Optional.ofNullable(searchRequestManager.getSearchRequestById(Long.valueOf(filterId)))
                .map(SearchRequest::getQuery)
                .map(searchService::getJqlString);
    }

    @Override
    public void upsertClonedTestPlan(Issue testPlan, TestPlanType type, Long filterId) {
        if (testPlan == null || testPlan.getId() == null) {
            LOG.warn("Cloned test plan has no id, its filter is not stored");
            return;
        }
        // A dynamic type with a filter is saved. Any other case removes the row, which
        // findByTestPlanId then reads as static.
        if (type == TestPlanType.DYNAMIC && filterId != null) {
            testPlanFilterRepository.saveFilter(filterId, testPlan.getId());
        } else {
            testPlanFilterRepository.deleteByIssueId(testPlan.getId());
        }
    }
}
