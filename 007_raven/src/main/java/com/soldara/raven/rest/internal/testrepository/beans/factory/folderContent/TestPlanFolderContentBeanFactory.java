package com.soldara.raven.rest.internal.testrepository.beans.factory.folderContent;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.rest.internal.testrepository.beans.content.FolderContentBean;
import com.soldara.raven.rest.internal.testrepository.beans.factory.testbean.BeanFactory;
import com.soldara.raven.rest.internal.testrepository.beans.test.TestBean;
import com.soldara.raven.rest.internal.testrepository.beans.test.TestBean2;
import com.soldara.raven.service.ExecutionStatusBeanFactory;
import com.soldara.raven.service.TestPlanTestsSortHelper;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.validator.IssueRetrievalValidator;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the content of the folders of a test plan's folder tree: the page of tests with their
 * status in the plan (in the repository order of the plan), the tests the user may not read, and
 * the status bar of all tests of the folder, for one environment.
 */
public class TestPlanFolderContentBeanFactory implements FolderContentBeanFactory {

    private static final Logger logger = LoggerFactory.getLogger(TestPlanFolderContentBeanFactory.class);

    private final MutableIssue testPlan;
    private final TestEnvironment testEnvironment;
    private final ExecutionStatusBeanFactory executionStatusBeanFactory;
    private final BeanFactory beanFactory;
    private final IssueManager issueManager;
    private final TestPlanTestsSortHelper sortHelper;
    private final IssueSearcher issueSearcher;
    private final IssueRetrievalValidator issueRetrievalValidator;

    public TestPlanFolderContentBeanFactory(MutableIssue testPlan, TestEnvironment testEnvironment,
                                            ExecutionStatusBeanFactory executionStatusBeanFactory, BeanFactory beanFactory,
                                            IssueManager issueManager, TestPlanTestsSortHelper sortHelper,
                                            IssueSearcher issueSearcher, IssueRetrievalValidator issueRetrievalValidator) {
        this.testPlan = testPlan;
        // A null environment becomes every environment, so the status bar is never asked for a
        // null one.
        this.testEnvironment = testEnvironment == null ? TestEnvironment.all() : testEnvironment;
        this.executionStatusBeanFactory = executionStatusBeanFactory;
        this.beanFactory = beanFactory;
        this.issueManager = issueManager;
        this.sortHelper = sortHelper;
        this.issueSearcher = issueSearcher;
        this.issueRetrievalValidator = issueRetrievalValidator;
    }

    /**
     * testKeys are the tests of this page and testIds those of the whole folder. Null, empty or
     * repeated keys are tolerated and yield fewer tests, never an error.
     */
    @Override
    public Object createTree(List<String> testKeys, Set<Long> testIds, int folderId) {
        List<TestBean> tests = new ArrayList<>();
        List<TestBean2> unreadableTests = new ArrayList<>();

        // archived issues and issues that are not tests are dropped by the validator
        for (TestBean2 test : issueRetrievalValidator.retrieveTests(findIds(testKeys))) {
            // A valid test whose issue can no longer be loaded is dropped from both lists without
            // notice.
            if (test.isValid()) {
                beanFactory.createBean(test.getId()).ifPresent(tests::add);
            } else {
                unreadableTests.add(test);
            }
        }
        // Only readable tests are ordered by the plan; unreadable ones keep the order the
        // validator returned.
        sortHelper.sortByKey(tests, testPlan.getKey());

        // With no ids the total is 0 and the status bar is built over no tests.
        Set<Long> folderTests = testIds == null ? Collections.emptySet() : testIds;
        ExecStatusBarBean statusBar = executionStatusBeanFactory.createStatusBarForIssue(testPlan, folderTests, testEnvironment);
        return new FolderContentBean(folderId, folderTests.size(), tests, unreadableTests, statusBar);
    }

    /**
     * The ids of the issues with the keys, in the order of the keys. They are searched at once
     * (whether or not the user may read them: the validator tells); keys the index does not know
     * yet are read one by one.
     */
    private List<Long> findIds(List<String> testKeys) {
        // Returning early avoids sending a JQL query with no keys.
        if (testKeys == null || testKeys.isEmpty()) {
            return Collections.emptyList();
        }
        // Null keys and exact duplicates go before the search. Keys differing only in case both
        // stay, but the set below merges them into one id.
        List<String> keys = testKeys.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        Map<String, Long> idsByKey = searchIds(keys);
        // a set in key order: two keys of one issue (an old and a new key) give one id
        Set<Long> ids = keys.stream()
                .map(key -> Optional.ofNullable(idsByKey.get(key.toUpperCase(Locale.ROOT)))
                        .orElseGet(() -> Optional.ofNullable(issueManager.getIssueObject(key)).map(Issue::getId).orElse(null)))
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // The caller gets a new list, in key order, with each id once.
        return new ArrayList<>(ids);
    }

    private Map<String, Long> searchIds(List<String> keys) {
        ApplicationUser user = UserUtil.getLoggedInUser();
        try {
            // Security is overridden so unreadable tests still get an id and the validator can
            // report them. The unlimited filter returns every key in one query.
            List<Issue> issues = issueSearcher.searchIssuesOverrideSecurity(
                    JqlQueryBuilder.newBuilder().where().issue(keys.toArray(new String[0])).buildQuery(),
                    user, PagerFilter.getUnlimitedFilter());
            Map<String, Long> idsByKey = new HashMap<>();
            // If two issues share an upper-cased key, the first one found wins.
            issues.forEach(issue -> idsByKey.putIfAbsent(issue.getKey().toUpperCase(Locale.ROOT), issue.getId()));
            return idsByKey;
        } catch (SearchException e) {
            // A failed search does not fail the page: every key then goes through the one-by-one
            // fallback.
            logger.error("Error searching the tests {} of test plan {}", keys, testPlan.getKey(), e);
            return Collections.emptyMap();
        }
    }
}
