/*
 * Orders a test plan's test links, or other test-like items, by the order the test repository
 * holds for that plan, when that ordering is enabled in configuration. The plan key is resolved to
 * an issue, and TestRepositoryUtil combines the plan's repository tests and test sets into an
 * ordered id set. reorderByIds then maps each item to an id through extractId and picks items in
 * that order. Both public methods reorder the caller's list in place.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.dao.TestRepositoryDAO;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.rest.internal.testrepository.beans.test.TestBean;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.TestPlanTestsSortHelper;
import com.soldara.raven.util.TestRepositoryUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestPlanTestsSortHelperImpl implements TestPlanTestsSortHelper {

	private final Logger logger = LoggerFactory.getLogger(TestPlanTestsSortHelperImpl.class);

	private final RavenConfigurationService configService;

	private final IssueManager issueManager;

	private final RavenIssueLinkManager issueLinkManager;

	private final TestRepositoryDAO testRepositoryDao;

	public TestPlanTestsSortHelperImpl(RavenConfigurationService configService,
									   IssueManager issueManager,
									   RavenIssueLinkManager issueLinkManager,
									   TestRepositoryDAO testRepositoryDao) {
		this.configService = configService;
		this.issueManager = issueManager;
		this.issueLinkManager = issueLinkManager;
		this.testRepositoryDao = testRepositoryDao;
	}

	/**
	 * Sorts a list of Test Plan links according to the order set in the Test Repository.
	 * Links not found in the Test Repository order follow, sorted by rank. When the Test Repository
	 * order is disabled, all links are sorted by rank only.
	 *
	 * @param linkList
	 *            A list of Test Plan links.
	 * @param planKey
	 *            The key of the Test Plan.
	 */
	@Override
	public void sortLinks(List<RavenIssueLink> linkList, String planKey) {
		if (CollectionUtils.isEmpty(linkList))
			return;

		if (!configService.isTestRepositoryOrderEnabled()) {
			sortLinksByRank(linkList);
			return;
		}

		// Items placed by repository order come first. sortLinksByRank then sorts the list by
		// rank, and the LinkedHashSet skips links already added, so only unplaced links are
		// appended, in rank order.
		Set<RavenIssueLink> res = new LinkedHashSet<>();
		Set<Long> sortedTestsIds = getSortedTestIdsByKey(planKey);

		res.addAll(reorderByIds(linkList, sortedTestsIds));
		res.addAll(sortLinksByRank(linkList));

		// Clearing and refilling keeps the caller's list instance, which is how the result reaches
		// the caller.
		linkList.clear();
		linkList.addAll(res);
	}

	/**
	 * When repository order is disabled, the list is left unchanged, with no rank sort. Otherwise
	 * items follow repository order, then the plan's own test link targets, then any remaining
	 * items in their original order.
	 */
	@Override
	public <T> void sortByKey(List<T> linkList, String planKey) {
		if (CollectionUtils.isEmpty(linkList))
			return;

		if (!configService.isTestRepositoryOrderEnabled()) {
			return;
		}

		Set<T> res = new LinkedHashSet<>();
		Set<Long> sortedTestsIds = getSortedTestIdsByKey(planKey);

		// Appending the plan's linked test ids places tests absent from the repository after the
		// repository ones, in link order. Ids already present keep their earlier position.
		sortedTestsIds.addAll(getPlanTestIds(issueManager.getIssueObject(planKey)));

		res.addAll(reorderByIds(linkList, sortedTestsIds));
		res.addAll(linkList);

		linkList.clear();
		linkList.addAll(res);
	}

	/**
	 * An unknown plan key yields an empty set, so no item is placed by id.
	 */
	private Set<Long> getSortedTestIdsByKey(String planKey) {
		return Optional.ofNullable(issueManager.getIssueObject(planKey))
				.map(Issue::getId)
				.map(this::getSortedTestIds)
				.orElse(Collections.emptySet());
	}

	private Set<Long> getSortedTestIds(long planId) {
		final List<Long> sortedTests = TestRepositoryUtil.getSortedTests(testRepositoryDao.findTests(planId),
				testRepositoryDao.findTestSets(planId));
		return new LinkedHashSet<>(sortedTests);
	}

	/**
	 * Sorts in place by ascending rank and returns the same list instance. The stream sort is
	 * stable, so links with equal ranks keep their relative order.
	 */
	private List<RavenIssueLink> sortLinksByRank(List<RavenIssueLink> linkList) {
		final List<RavenIssueLink> sortedList = linkList.stream()
				.sorted(Comparator.comparingInt(RavenIssueLink::getRank))
				.collect(Collectors.toList());
		linkList.clear();
		linkList.addAll(sortedList);
		return linkList;
	}

	private List<Long> getPlanTestIds(Issue testPlanIssue) {
		return issueLinkManager.getOutwardIssueLinkObjects(testPlanIssue, RavenIssueLinkType.TESTPLAN_TEST)
				.stream()
				.map(RavenIssueLink::getTargetIssue)
				.collect(Collectors.toList());
	}


	/**
	 * Maps each supported item type to the issue id used for ordering: a TestBean's id, a link's
	 * target issue, a Long itself or an Issue's id. Any other type is logged and gives null.
	 */
	private <T> Long extractId(T object) {
		if (object instanceof TestBean) {
			return ((TestBean)object).getId();
		} else if (object instanceof RavenIssueLink) {
			return ((RavenIssueLink)object).getTargetIssue();
		} else if (object instanceof Long) {
			return (Long)object;
		} else if (object instanceof Issue) {
			return ((Issue)object).getId();
		} else {
			logger.error("Sort not implemented for {}", object.getClass().getName());
			return null;
		}
	}

	/**
	 * When two items share an id, the map keeps only the first, so later duplicates are placed
	 * only by the caller's fallback step. Ids with no matching item are skipped. Example: items
	 * with ids [7,3,9] and sorted ids {3,5,7} give [item3, item7].
	 */
	private <T> List<T> reorderByIds(List<T> objects, Set<Long> sortedIds) {
		Map<Long, T> map = objects.stream()
				.collect(Collectors.toMap(this::extractId, obj -> obj, (o1, o2) -> o1));

		return sortedIds.stream()
				.map(map::get)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

}
