/*
 * Decides whether tests and test sets may be linked to a test plan under the configured per-plan
 * test limit, and gathers the tests behind a mixed collection of issues. Inputs given as keys or
 * as issues are first grouped into issue ids by type, keeping only tests and test sets.
 * expandTestIds then replaces each test set id by the ids of the tests it links to and unions
 * those with the direct test ids, so a test reached twice is counted once. The link-count checks
 * compare that set with the plan's existing outward test links, read through the link manager.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.Sets;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestPlanTestValidatorHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;

public class TestPlanTestValidatorHelperImpl implements TestPlanTestValidatorHelper {

	private final RavenIssueTypeService issueTypeService;

	private final RavenIssueLinkManager issueLinkManager;

	private final RavenConfiguration configuration;

	private final IssueManager issueManager;

	private final I18nHelper i18nHelper;

	public TestPlanTestValidatorHelperImpl(RavenIssueTypeService issueTypeService,
										   RavenIssueLinkManager issueLinkManager,
										   RavenConfiguration configuration,
										   IssueManager issueManager, I18nHelper i18nHelper) {
		this.issueTypeService = issueTypeService;
		this.issueLinkManager = issueLinkManager;
		this.configuration = configuration;
		this.issueManager = issueManager;
		this.i18nHelper = i18nHelper;
	}
	
	/**
	 * Keys that resolve to no issue, or to an issue that is neither a test nor a test set, are
	 * dropped before counting, so they never push the plan over the limit.
	 */
	@Override
	public boolean canLinkTestsByKey(Issue testPlan, Collection<String> testKeys) {
        Map<IssueType, List<Long>> testsByType = groupByTypeFromKeys(testKeys);
        return canLinkNewTests(testPlan, testsByType);
	}

	/**
	 * Checks only the size of the expanded request against the limit and ignores tests the plan
	 * already has.
	 */
	@Override
	public boolean isWithinLimitByKeys(List<String> testKeys) {
		Map<IssueType, List<Long>> testsByType = groupByTypeFromKeys(testKeys);
		return countsWithinLimit(testsByType);
	}

	@Override
	public boolean canLinkTests(Issue testPlan, List<Issue> tests) {
        Map<IssueType, List<Long>> testsByType = groupByType(tests);
        return canLinkNewTests(testPlan, testsByType);
	}

	@Override
	public boolean isWithinLimit(List<Issue> tests) {
		Map<IssueType, List<Long>> testsByType = groupByType(tests);
		return countsWithinLimit(testsByType);
	}

	private boolean countsWithinLimit(Map<IssueType, List<Long>> testsByType) {
		Set<Long> expandedTestIds = expandTestIds(testsByType);

		final int limitTests = configuration.getTestPlanTestsLimit();

		return expandedTestIds.size() <= limitTests;
	}

	/**
	 * Counts only requested tests not already linked to the plan. Example: the plan links {1,2,3},
	 * the limit is 4 and the request expands to {3,4,5}. The difference {4,5} gives 2 to add, the
	 * final count is 5, which exceeds 4, so the result is false.
	 */
	private boolean canLinkNewTests(Issue testPlan, Map<IssueType, List<Long>> testsByType) {
		Set<Long> existingTests = new HashSet<>(issueLinkManager.getOutwardIssueIdLinks(testPlan.getId(), RavenIssueLinkType.TESTPLAN_TEST));
		Set<Long> expandedTestIds = expandTestIds(testsByType);
		
		int nTestsToAdd = Sets.difference(expandedTestIds, existingTests).size();
		int nTestsFinal = existingTests.size() + nTestsToAdd;
		
		// A request that adds nothing is allowed before the limit is read, even when the plan
		// already holds more tests than the limit.
		if (nTestsToAdd == 0)
			return true;
		
		int limitTests = configuration.getTestPlanTestsLimit();
		return nTestsFinal <= limitTests;
	}

	@Override
	public boolean isTestLinked(Long testPlanId, Long issueId) {
		// The result is true when the link manager returns a plan-to-test link between the two
		// ids; a null result means the test is not linked.
		return Optional.ofNullable(
				issueLinkManager.getIssueLink(testPlanId, issueId, RavenIssueLinkType.TESTPLAN_TEST))
		.isPresent();
	}

	/**
	 * Uses a strict comparison because it asks for room for one more link. With a limit of 5, a
	 * count of 4 gives true and a count of 5 gives false.
	 */
	@Override
	public boolean hasRoomForTestLink(Issue testPlan) {
		int testCount = issueLinkManager.countOutwardIssueLinks(testPlan.getId(), RavenIssueLinkType.TESTPLAN_TEST);
		return testCount < configuration.getTestPlanTestsLimit();
	}

	/**
	 * Performs the same computation as isWithinLimitByKeys: only the expanded requested ids are
	 * counted, not the plan's current links.
	 */
	@Override
	public boolean fitsLimitForKeys(List<String> testKeys) {
		Map<IssueType, List<Long>> testsByType = groupByTypeFromKeys(testKeys);
		Set<Long> expandedTestIds = expandTestIds(testsByType);
		return expandedTestIds.size() <= configuration.getTestPlanTestsLimit();
	}

	/**
	 * Expands each issue through testsOfIssue, which appends messages to errorMessages for empty
	 * test sets and for issues of other types. distinct drops a test reached both directly and
	 * through a set, keeping the first-seen order.
	 */
	@Override
	public List<Issue> collectTests(Collection<Issue> issues, List<String> errorMessages) {
		return issues.stream()
				.flatMap(issue -> testsOfIssue(issue, errorMessages).stream())
				.distinct()
				.collect(Collectors.toList());
	}

	/**
	 * Expands test sets into their tests, then keeps only those without a plan-to-test link to
	 * testPlan. Issues that are neither tests nor test sets are dropped without a message, unlike
	 * in collectTests.
	 */
	@Override
	public List<Issue> filterUnlinkedTests(Collection<Issue> tests, Issue testPlan) {
        Set<Issue> linkedTests = expandTestSets(tests);
		
		final long testPlanId = testPlan.getId();
		
		return linkedTests.stream()
				.filter(test -> ! isTestLinked(testPlanId, test.getId()))
				.collect(Collectors.toList());
	}

	@Override
	public int getTestLimit() {
		return configuration.getTestPlanTestsLimit();
	}

	/**
	 * If either issue type cannot be resolved, its contribution is an empty stream rather than a
	 * failure. Example: the input {Test:[10], TestSet:[20]}, where set 20 links tests 10 and 11,
	 * gives {10, 11}.
	 */
	private Set<Long> expandTestIds(Map<IssueType, List<Long>> testsByType) {
		Optional<IssueType> testSetIssueType = issueTypeService.safeGetIssueType(RavenIssueType.TESTSET);
		Optional<IssueType> testIssueType = issueTypeService.safeGetIssueType(RavenIssueType.TEST);

		Stream<Long> testSetTests = testSetIssueType.map(type -> linkedTestsOfType(type, testsByType)).orElseGet(Stream::empty);
		Stream<Long> tests = testIssueType.map(type -> testsOfType(type, testsByType)).orElseGet(Stream::empty);

		return Stream.concat(testSetTests, tests).collect(Collectors.toSet());
	}

	private Stream<Long> testsOfType(IssueType type, Map<IssueType, List<Long>> testsByType) {
		return testsByType.getOrDefault(type, Collections.emptyList()).stream();
	}

	private Stream<Long> linkedTestsOfType(IssueType type, Map<IssueType, List<Long>> testsByType) {
		return linkedTestIds(testsByType.getOrDefault(type, Collections.emptyList()));
	}

	/**
	 * Makes one link-manager call per test set id. Linked ids are taken as they are, without
	 * checking their type.
	 */
	private Stream<Long> linkedTestIds(Collection<Long> testSetIds) {
		return testSetIds.stream()
				.map(testSetId -> issueLinkManager.getOutwardIssueIdLinks(testSetId, RavenIssueLinkType.TESTSET_TEST))
				.flatMap(Collection::stream);
	}

	private Stream<Issue> linkedTestIssues(Collection<Issue> testSets) {
		return testSets.stream()
				.map(testSet -> issueLinkManager.getOutwardIssueLinks(testSet, RavenIssueLinkType.TESTSET_TEST))
				.flatMap(Collection::stream);
	}

	/**
	 * Direct tests come first, then tests from sets, and the LinkedHashSet keeps that encounter
	 * order while removing repeats. The sets themselves are gathered in a HashSet, so the order
	 * between tests of different sets is unspecified.
	 */
	private Set<Issue> expandTestSets(Collection<Issue> issues) {
		Stream<Issue> tests = issues.stream().filter(issueTypeService::isTest);

		Set<Issue> testSets = issues.stream()
				.filter(issueTypeService::isTestSet)
				.collect(Collectors.toSet());
		Stream<Issue> testSetTests = linkedTestIssues(testSets);

		return Stream.concat(tests, testSetTests)
				.collect(Collectors.toCollection(LinkedHashSet::new)); // remove duplicates, after expanding the test sets
	}

	/**
	 * A null result from getIssueObject means the key was not found. Ids keep their input order
	 * within each type's list, and duplicate keys yield duplicate ids, which collapse once
	 * expandTestIds collects them into a set.
	 */
	private Map<IssueType, List<Long>> groupByTypeFromKeys(Collection<String> testKeys) {
		return testKeys.stream()
				.map(issueManager::getIssueObject) // Get each issue object from keys
				.filter(Objects::nonNull) // Remove key not found
				.filter(this::isTestOrTestSet)
				.collect(Collectors.groupingBy(
						Issue::getIssueType, // Group by type
						Collectors.mapping(Issue::getId, Collectors.toList()) // Get issue id for each type
				));
	}

    private Map<IssueType, List<Long>> groupByType(List<Issue> issues) {
        return issues.stream()
                .filter(Objects::nonNull) // Remove invalid issues
                .filter(this::isTestOrTestSet)
                .collect(Collectors.groupingBy(
                    Issue::getIssueType, // Group by type
                    Collectors.mapping(Issue::getId, Collectors.toList()) // Get issue id for each type
                ));
    }

	private boolean isTestOrTestSet(Issue i) {
		return issueTypeService.isIssueOfType(i, RavenIssueType.TEST) || issueTypeService.isIssueOfType(i, RavenIssueType.TESTSET);
	}

	/**
	 * A test yields itself, and a test set yields its linked tests, recording an empty-set message
	 * when it has none. Any other issue records a not-found message and yields an empty list.
	 */
	private List<Issue> testsOfIssue(Issue issue, List<String> errorMessages) {
		if (issueTypeService.isIssueOfType(issue, RavenIssueType.TEST)) {
			return Collections.singletonList(issue);
		} else if (issueTypeService.isIssueOfType(issue, RavenIssueType.TESTSET)) {
			final List<Issue> outwardIssueLinks = issueLinkManager.getOutwardIssueLinks(issue, RavenIssueLinkType.TESTSET_TEST);
			if (CollectionUtils.isEmpty(outwardIssueLinks)) {
				errorMessages.add(i18nHelper.getText("view-issue-testplan-tests-section.empty-test-set", issue.getKey()));
			}

			return outwardIssueLinks;
		}

		errorMessages.add(i18nHelper.getText("view-issue-testplan-tests-section.testtestsetnotfound", issue.getKey()));

		return Collections.emptyList();
	}
}
