/*
 * Handles the async test execution/test plan link events. Links are grouped by target issue with
 * their source ids, and for each group the tests shared between the sources and the target are
 * resolved. Those tests then have their run status updated or refreshed at the event time, the
 * requirements of those tests get a status update, and finally the target issues that resolve and
 * are created are reindexed. On creation, each test is updated against the exact set of targets it
 * was reached through; on deletion, the tests are only refreshed as of the event time.
 * Subscription lasts from afterPropertiesSet to destroy.
 */
package com.soldara.raven.customfield.listener;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.service.TestRunStatusCustomFieldService;
import com.soldara.raven.event.XrayTestExecTestPlanLinkCreatedEventAsync;
import com.soldara.raven.event.XrayTestExecTestPlanLinkDeletedEventAsync;
import com.soldara.raven.manager.RequirementManager;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.service.IssueIndexService;
import com.soldara.raven.service.RequirementStatusUpdateService;
import com.soldara.raven.util.MutualTestPlansUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Listener for test plan/execution - test associations.
 */
@RavenComponent
public class TestExecTestPlanAssocListenerAsync implements DisposableBean, InitializingBean {

	private final EventPublisher eventPublisher;
	private final IssueIndexService issueIndexService;
	private final IssueManager issueManager;
	private final TestRunStatusCustomFieldService testRunStatusService;
	private final ActiveObjects activeObjects;
	private final RequirementManager requirementManager;
	private final RequirementStatusUpdateService requirementStatusUpdateService;

	/**
	 * Constructor
	 * 
	 * @param eventPublisher
	 * @param issueIndexService
	 * @param issueManager
	 * @param testRunStatusService
	 * @param activeObjects
	 * @param requirementManager
	 * @param requirementStatusUpdateService
	 */
	public TestExecTestPlanAssocListenerAsync(final EventPublisher eventPublisher,
			final IssueIndexService issueIndexService, final IssueManager issueManager,
			final TestRunStatusCustomFieldService testRunStatusService, final ActiveObjects activeObjects,
			final RequirementManager requirementManager, final RequirementStatusUpdateService requirementStatusUpdateService) {
		this.eventPublisher = eventPublisher;
		this.issueIndexService = issueIndexService;
		this.issueManager = issueManager;
		this.testRunStatusService = testRunStatusService;
		this.activeObjects = activeObjects;
		this.requirementManager = requirementManager;
		this.requirementStatusUpdateService = requirementStatusUpdateService;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		eventPublisher.register(this);
	}

	@Override
	public void destroy() throws Exception {
		eventPublisher.unregister(this);
	}

	/**
	 * - updates execution status of tests if test plans are associated
	 * - reindexes requirements associated with test plans / tests
	 */
	@EventListener
	public void onTestExecTestPlanLinkCreatedAsync(final XrayTestExecTestPlanLinkCreatedEventAsync event) {

		// Keyed by target id, with the set of source ids as the value; for example, links 10→100,
		// 11→100 and 12→200 give {100:{10,11}, 200:{12}}.
		final Map<Long, Set<Long>> groupedLinks = groupLinksByTarget(event.getLinks());

		// Inverts the grouping into test → targets, so a test reached from two targets gets one
		// status update that covers both.
		final Map<Issue, Set<Issue>> testsToTestPlans = mapTestsToTestPlans(groupedLinks);
		// The event's own time is used as the modification time rather than the moment this async
		// handler runs.
		final Set<Issue> updatedTests = updateRunStatuses(testsToTestPlans, event.getTime().getTime());
		updateRequirementStatuses(updatedTests);

		// The ids collected here are the link targets (the test plans), and the issues they
		// resolve to are what gets reindexed.
		final Set<Long> testPlandIds = collectTestPlanIssueIds(groupedLinks);
		reindexIssues(testPlandIds);
	}

	/**
	 * - updates execution status of tests if test plans are associated
	 * - updates requirements of the affected tests
	 */
	@EventListener
	public void onTestExecTestPlanLinkDeletedAsync(final XrayTestExecTestPlanLinkDeletedEventAsync event) {
		final Map<Long, Set<Long>> groupedLinks = groupLinksByTarget(event.getLinks());

		// Unlike creation, the tests are collected into one flat set without their targets, and
		// refreshStatusesAt recomputes them as of the event time.
		Set<Issue> collectTests = this.collectTests(groupedLinks);
		this.testRunStatusService.refreshStatusesAt(collectTests, event.getTime().getTime());
		updateRequirementStatuses(collectTests);

		final Set<Long> testPlandIds = collectTestPlanIssueIds(groupedLinks);
		// In both handlers, reindexing of the target issues comes after the run status and
		// requirement updates.
		reindexIssues(testPlandIds);

	}

	/**
	 * Collectors.groupingBy throws a NullPointerException if any link has a null target id.
	 */
	private Map<Long, Set<Long>> groupLinksByTarget(final List<RavenIssueLink> links){
		return links.stream()
				.collect(Collectors.groupingBy(RavenIssueLink::getTargetIssue,
						Collectors.mapping(RavenIssueLink::getSourceIssue, Collectors.toSet())));
	}

	private Map<Issue, Set<Issue>> mapTestsToTestPlans(final Map<Long, Set<Long>> groupedLinks){
		final Map<Issue, Set<Issue>> testsToTestPlans = new HashMap<>();
		groupedLinks.entrySet().stream()
				.filter(entry -> CollectionUtils.isNotEmpty(entry.getValue())) // do not execute for empty list
				.forEach(entry -> {
					// getTests receives one entry's source id set and its target id; each test it
					// returns is attributed to the issue loaded for that target id.
					List<Issue> tests = MutualTestPlansUtil.getTests(activeObjects, issueManager, entry.getValue(), entry.getKey());
					MutableIssue testPlan = issueManager.getIssueObject(entry.getKey());

					// merge puts a fresh one-element set for a test seen for the first time, or
					// adds the plan into the existing set otherwise. For example, test T found
					// under targets 100 and 200 ends as T→{P100, P200}. The set being mutated is
					// always one created just here, so adding to it in place is allowed.
					tests.forEach(test -> testsToTestPlans.merge(
							test,
							Sets.newHashSet(testPlan),
							(s1, s2) -> {
								s1.addAll(s2);
								return s1;
							}));
				});
		return testsToTestPlans;
	}

	private Set<Issue> collectTests(final Map<Long, Set<Long>> groupedLinks){
		// Flattening into a set removes tests returned for more than one target.
		return groupedLinks.entrySet().stream()
				.filter(entry -> CollectionUtils.isNotEmpty(entry.getValue())) // do not execute for empty list
				.map(entry ->
						MutualTestPlansUtil.getTests(activeObjects, issueManager, entry.getValue(), entry.getKey()))
				.flatMap(List::stream)
				.collect(Collectors.toSet());
	}

	private Set<Issue> updateRunStatuses(final Map<Issue, Set<Issue>> testsToTestPlans, final long modifiedTime) {
		// peek performs the status update as a side effect of the terminal collect, so the updates
		// only happen because the stream is collected; the returned set holds the tests that were
		// updated.
		return testsToTestPlans.entrySet().stream()
				.peek(entry -> updateRunStatus(entry, modifiedTime))
				.map(Map.Entry::getKey)
				.collect(Collectors.toSet());
	}

	private void updateRunStatus(final Map.Entry<Issue, Set<Issue>> entry, final long modifiedTime) {
		// One service call per test, each with only the targets that test was grouped under.
		this.testRunStatusService.updateStatusesForIssues(
				Lists.newArrayList(entry.getKey()),
				entry.getValue(),
				modifiedTime);
	}

	private void updateRequirementStatuses(final Set<Issue> updatedTests) {
		// Maps the tests to their requirements and updates all of them in a single call.
		Set<Issue> requirementIssues = requirementManager.getTestRequirements(updatedTests);
		requirementStatusUpdateService.updateRequirementStatus(requirementIssues);
	}

	private void reindexIssues(final Set<Long> testPlandIds) {
		// Ids that do not resolve to an issue are dropped before reindexing.
		Set<Issue> issues = getIssues(testPlandIds);
		this.issueIndexService.reindexIssues(filterCreatedIssues(issues));
	}

	@NotNull
	private Set<Long> collectTestPlanIssueIds(final Map<Long, Set<Long>> groupedLinks) {
		// Only the map keys, that is the link target ids, are returned; source ids are not
		// reindexed.
		return groupedLinks.entrySet().stream()
				.map(Map.Entry::getKey)
				.collect(Collectors.toSet());
	}

	@NotNull
	private List<Issue> filterCreatedIssues(final Set<Issue> issues) {
		// Only issues whose isCreated is true are passed to the index service.
		return issues.stream()
				.filter(Objects::nonNull)
				.filter(Issue::isCreated)
				.collect(Collectors.toList());
	}

	@NotNull
	private Set<Issue> getIssues(final Set<Long> testPlandIds) {
		return issueManager.getIssueObjects(testPlandIds).stream()
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

}
