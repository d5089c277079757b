package com.soldara.raven.rest.api.deprecated.v1.testrepository.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.google.common.collect.Iterables;
import com.soldara.raven.model.Folder;
import com.soldara.raven.repository.FolderRepository;
import com.soldara.raven.service.search.LuceneBulkPageSizes;
import com.soldara.raven.util.JQLUtils;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates requests on the folder tree of a test plan: its tests are the tests of the plan, as the
 * testPlanTests JQL function finds them.
 */
public class TestPlanRepositoryValidator extends AbstractRepositoryValidator {

    private static final Logger logger = LoggerFactory.getLogger(TestPlanRepositoryValidator.class);

    private final Issue testPlan;
    private final IssueSearcher issueSearcher;
    private final JqlStringSupport jqlStringSupport;
    private final SearchService searchService;

    public TestPlanRepositoryValidator(Issue testPlan, IssueSearcher issueSearcher, JqlStringSupport jqlStringSupport,
                                       SearchService searchService, FolderRepository folderRepository) {
        super(folderRepository, testPlan.getId().longValue(), Folder.FolderKind.TESTPLAN);
        this.testPlan = testPlan;
        this.issueSearcher = issueSearcher;
        this.jqlStringSupport = jqlStringSupport;
        this.searchService = searchService;
    }

    @Override
    protected String getEntityKey() {
        return testPlan.getKey();
    }

    @Override
    public OperationResult<Set<Long>> validateTests(Collection<String> testKeys) {
        if (testKeys == null) {
            return OperationResult.fail("No tests given");
        }
        // Unlike the project validator, a blank key rejects the request at once instead of being
        // listed with the others.
        if (testKeys.stream().anyMatch(StringUtils::isBlank)) {
            return OperationResult.fail("The test keys must not be blank");
        }
        // distinct is case-sensitive, so "ab-1" and "AB-1" both stay. Both map to the same
        // upper-case entry, and the result set keeps one id.
        List<String> keys = testKeys.stream()
                .map(String::trim)
                .distinct()
                .collect(Collectors.toList());

        // the plan's tests among the keys, by upper-case key (keys match without case)
        Map<String, Long> planTests = new HashMap<>();
        // Keeps each "issuekey in (...)" list within the bulk page size. If the size were 1000,
        // 2500 keys would run as three queries of 1000, 1000 and 500.
        for (List<String> partition : Iterables.partition(keys, LuceneBulkPageSizes.LUCENE_BULK_PAGE_SIZE.getValue())) {
            OperationResult<Map<String, Long>> found = searchPlanTests(partition);
            // One failed query fails the whole check, and what the earlier queries found is
            // dropped.
            if (found.failed()) {
                return OperationResult.fail(found.getMessages());
            }
            planTests.putAll(found.get());
        }

        // The search returns only keys that are tests of the plan, so a key absent from the map is
        // either not in the plan or not an issue at all.
        List<String> notInPlan = keys.stream()
                .filter(key -> !planTests.containsKey(key.toUpperCase(Locale.ROOT)))
                .collect(Collectors.toList());
        if (!notInPlan.isEmpty()) {
            return OperationResult.fail("Not tests of the test plan " + testPlan.getKey() + ": " + String.join(", ", notInPlan));
        }
        return OperationResult.success(keys.stream()
                .map(key -> planTests.get(key.toUpperCase(Locale.ROOT)))
                .collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    private OperationResult<Map<String, Long>> searchPlanTests(List<String> keys) {
        // Each key is encoded as a JQL string value, so a key cannot change the shape of the
        // query.
        String keyList = keys.stream()
                .map(jqlStringSupport::encodeStringValue)
                .collect(Collectors.joining(","));
        String jql = JQLUtils.issueInJQL(jqlStringSupport, "testPlanTests", testPlan.getKey()) + JQLUtils.AND + "issuekey in (" + keyList + ")";

        // The search runs as the logged-in user, so a test that user cannot see is reported as not
        // in the plan.
        ApplicationUser user = UserUtil.getLoggedInUser();
        SearchService.ParseResult parseResult = searchService.parseQuery(user, jql);
        if (!parseResult.isValid()) {
            logger.error("Invalid test plan tests query {}: {}", jql, parseResult.getErrors());
            return OperationResult.fail("Invalid test keys: " + String.join(", ", keys));
        }
        try {
            // If the same key comes back twice, the first id is kept; toMap would throw on the
            // duplicate.
            return OperationResult.success(issueSearcher.searchIssues(parseResult.getQuery(), user, PagerFilter.getUnlimitedFilter()).stream()
                    .collect(Collectors.toMap(issue -> issue.getKey().toUpperCase(Locale.ROOT), Issue::getId, (first, second) -> first)));
        } catch (SearchException e) {
            logger.error("Error searching the tests of test plan {}", testPlan.getKey(), e);
            return OperationResult.fail("Unable to read the tests of the test plan " + testPlan.getKey(), e);
        }
    }
}
