/*
 * Turns test run events into follow-up updates of requirement coverage, the search index, and test
 * and requirement status fields. Each event is first resolved into test run entries: the adapters
 * already carried by the event are combined with entries built from its raw runs, whose issues are
 * loaded in one batch. Creation and status updates take the fullest path, which refreshes and
 * reindexes affected requirements, updates the tests' status fields for the executions' fix
 * versions, then recomputes stored requirement statuses. Deletion drops null tests and skips
 * requirement statuses, and requirement-status events only refresh and reindex.
 */
package com.soldara.raven.customfield.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.version.Version;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.service.TestRunStatusCustomFieldService;
import com.soldara.raven.event.AbstractTestRunEvent;
import com.soldara.raven.event.TestRunCreatedEvent;
import com.soldara.raven.event.TestRunDeletedEvent;
import com.soldara.raven.event.TestRunRequirementStatusDeletedEvent;
import com.soldara.raven.event.TestRunRequirementStatusUpdatedEvent;
import com.soldara.raven.event.TestRunStatusUpdatedEvent;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunEntry;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.service.IssueIndexService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.RequirementStatusUpdateService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Listens to test run events
 */
@RavenComponent
public class TestRunListener implements DisposableBean, InitializingBean {

	private static final Logger logger = LoggerFactory.getLogger(TestRunListener.class);

	private final EventPublisher eventPublisher;
	private final IssueManager issueManager;
	private final IssueIndexService issueIndexService;
	private final RequirementService requirementService;
	private final TestRunStatusCustomFieldService testRunStatusCustomFieldService;
	private final CachedRequirementCoverageService cachedRequirementCoverageService;
	private final RequirementStatusUpdateService requirementStatusUpdateService;
	
	public TestRunListener(
				EventPublisher eventPublisher, 
				IssueManager issueManager,
				TestRunStatusCustomFieldService testRunStatusCustomFieldService,
				IssueIndexService issueIndexService,
				CachedRequirementCoverageService cachedRequirementCoverageService,
				RequirementService requirementService,
				RequirementStatusUpdateService requirementStatusUpdateService) {
		super();
		this.eventPublisher = eventPublisher;
		this.issueManager = issueManager;
		this.testRunStatusCustomFieldService = testRunStatusCustomFieldService;
		this.issueIndexService = issueIndexService;
		this.cachedRequirementCoverageService = cachedRequirementCoverageService;
		this.requirementService = requirementService;
		this.requirementStatusUpdateService = requirementStatusUpdateService;
	}

	@Override
	public void afterPropertiesSet() {
		this.eventPublisher.register(this);
	}

	@Override
	public void destroy() {
		this.eventPublisher.unregister(this);
	}

	/**
	 * Creation and status change of a run share one path, the only one that also recomputes stored
	 * requirement statuses.
	 */
	@EventListener
	public void onTestRunCreated(final TestRunCreatedEvent event) {
		logger.debug("onTestRunCreatedEvent() received");
		handleTestRunChange(event);
	}

	@EventListener
	public void onTestRunStatusUpdated(final TestRunStatusUpdatedEvent event) {
		logger.debug("onTestRunStatusUpdatedEvent() received");
		handleTestRunChange(event);
	}

	/**
	 * Deletion has its own path because entries of deleted runs may carry no test issue.
	 */
	@EventListener
	public void onTestRunDeleted(final TestRunDeletedEvent event) {
		logger.debug("onTestRunDeletedEvent() received");
		handleTestRunDeleted(event);
	}

	/**
	 * A change to a run's per-requirement status only needs requirement coverage refreshed and
	 * reindexed; test status fields stay as they are.
	 */
	@EventListener
	public void onTestRunRequirementStatusUpdated(final TestRunRequirementStatusUpdatedEvent event) {
		logger.debug("onTestRunRequirementStatusUpdatedEvent() received");
		reindexTestRuns(event);
	}

	@EventListener
	public void onTestRunRequirementStatusDeleted(final TestRunRequirementStatusDeletedEvent event) {
		logger.debug("onTestRunRequirementStatusDeletedEvent() received");
		reindexTestRuns(event);
	}

	/**
	 * Shared first stage: resolves the event's entries, reduces them to distinct test issues, and
	 * refreshes and reindexes every requirement those tests affect. It returns the entries and the
	 * test issues together, so the caller can derive fix versions and status updates from the same
	 * resolution.
	 */
	private Pair<Collection<TestRunEntry>,Collection<Issue>> reindexTestRuns(final AbstractTestRunEvent event) {
		final Collection<TestRunEntry> testRunEntries = collectTestRunEntries(event);
		final Set<Issue> testIssues = testRunEntries.stream()
			.map(TestRunEntry::getTestIssue)
			.collect(Collectors.toSet());

		final Collection<Issue> issueList = collectAffectedRequirementIssues(testIssues);

		cachedRequirementCoverageService.refresh(issueList);
		issueIndexService.reindexIssues(issueList);
		return Pair.of(testRunEntries, testIssues);
	}


	private void handleTestRunChange(final AbstractTestRunEvent event){
		collectTestRunEntries(event);
		// Fix versions come from the executions of the same entries that produced the test issues,
		// which keeps tests and versions aligned. The status update also gets an empty list and
		// the current time in milliseconds.
		final Pair<Collection<TestRunEntry>, Collection<Issue>> pair = reindexTestRuns(event);
		final Collection<Version> fixVersions = collectFixVersions(pair.getLeft());
		testRunStatusCustomFieldService.updateStatusesForVersions(pair.getRight(), fixVersions, java.util.Collections.emptyList(), System.currentTimeMillis());
		// the stored statuses of the requirements are calculated from the tests' status fields just updated
		requirementStatusUpdateService.updateRequirementStatus(collectAffectedRequirementIssues(pair.getRight()));
	}

	/**
	 * An entry's test issue is null when, for example, its id was not returned by the batch load,
	 * so nulls are filtered out. If no test remains, nothing is refreshed at all. Status fields
	 * are refreshed rather than updated for explicit versions, and requirement statuses are not
	 * recomputed here.
	 */
	private void handleTestRunDeleted(final AbstractTestRunEvent event) {
		final Collection<TestRunEntry> testRunEntries = collectTestRunEntries(event);
		final Set<Issue> testIssues = testRunEntries.stream()
			.map(TestRunEntry::getTestIssue)
			.filter(Objects::nonNull)
			.collect(Collectors.toSet());

		if (!testIssues.isEmpty()) {
			final Collection<Issue> issueList = collectAffectedRequirementIssues(testIssues);
			cachedRequirementCoverageService.refresh(issueList);
			issueIndexService.reindexIssues(issueList);

			testRunStatusCustomFieldService.refreshStatuses(testIssues);
		}
	}

	/**
	 * Execution and test ids from all runs are merged into one set, so an issue shared by several
	 * runs is loaded once in a single getIssueObjects call. For example, runs of tests 11 and 12
	 * in execution 5 load {5, 11, 12}. Each run then looks up its issues in the id map, and an id
	 * the load did not return yields a null in the entry. The event's adapters come first in the
	 * result, followed by the built entries.
	 */
	private Collection<TestRunEntry> collectTestRunEntries(final AbstractTestRunEvent event) {
		final List<TestRun> testRuns = event.getTestRuns();

		final Set<Long> testExecIssueIds = testRuns.stream()
			.map(TestRun::getTestExecIssue)
			.collect(Collectors.toSet());
		final Set<Long> testIssueIds = testRuns.stream()
			.map(TestRun::getTestIssueId)
			.collect(Collectors.toSet());

		final Set<Long> issueIds = new HashSet<>(testExecIssueIds);
		issueIds.addAll(testIssueIds);

		final Map<Long, Issue> issueIdMap = issueManager.getIssueObjects(issueIds)
			.stream()
			.collect(Collectors.toMap(Issue::getId, Function.identity()));

		final List<TestRunEntry> testRunEntries = testRuns.stream()
			.map(run -> new TestRunEntry(run, issueIdMap.get(run.getTestIssueId()), issueIdMap.get(run.getTestExecIssue())))
			.collect(Collectors.toList());

		final List<TestRunEntry> allTestRuns = new ArrayList<>(event.getTestRunAdapters());
		allTestRuns.addAll(testRunEntries);

		return allTestRuns;
	}

	/**
	 * Executions are deduplicated before their fix versions are read, so three runs in one
	 * execution with versions A and B contribute A and B once; versions of different executions
	 * are concatenated into the list.
	 */
	private Collection<Version> collectFixVersions(final Collection<TestRunEntry> testRunEntries) {
		return testRunEntries.stream()
			.map(TestRunEntry::getTestExecIssue)
			.collect(Collectors.toSet())
			.stream()
			.flatMap(issue -> issue.getFixVersions().stream())
			.collect(Collectors.toList());
	}

	/**
	 * Unions the requirements affected by each test into a set, so a requirement reached from
	 * several tests is handled once; empty input gives an empty set.
	 */
	private Collection<Issue> collectAffectedRequirementIssues(final Collection<Issue> issues) {
		final Set<Issue> outList = new HashSet<>();
		for (final Issue i: issues) {
			final List<Issue> reqs = requirementService.getAffectedRequirementIssues(i);
			if (!reqs.isEmpty()) { outList.addAll(reqs); }
		}

		return outList;
	}
	
}
