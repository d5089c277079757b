/*
 * Reacts to a test environment being created or updated on a test execution by refreshing what
 * depends on that execution's tests. Both handlers share one path: the execution's runs give its
 * test issues, and the requirements those tests affect are refreshed in the coverage cache and
 * then reindexed. After that, the tests' status fields are updated against the execution's fix
 * versions. No exception is caught here, so a failing service call leaves the later steps undone.
 */
package com.soldara.raven.customfield.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.version.Version;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.service.TestRunStatusCustomFieldService;
import com.soldara.raven.event.TestEnvironmentCreatedEvent;
import com.soldara.raven.event.TestEnvironmentUpdatedEvent;
import com.soldara.raven.model.TestRunEntry;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.service.IssueIndexService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.TestRunManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Listens to test environment changes of Test Execution issues.
 */
@RavenComponent
public class TestEnvironmentChangeListener implements DisposableBean, InitializingBean {

	private static final Logger logger = Logger.getLogger(TestEnvironmentChangeListener.class);

	private final EventPublisher eventPublisher;
	private final TestRunManager testRunManager;
	private final IssueIndexService issueIndexService;
	private final RequirementService requirementService;
	private final TestRunStatusCustomFieldService testRunStatusCustomFieldService;
	private final CachedRequirementCoverageService cachedRequirementCoverageService;

	public TestEnvironmentChangeListener(
				final EventPublisher eventPublisher,
				final TestRunManager testRunManager,
				final TestRunStatusCustomFieldService testRunStatusCustomFieldService,
				final IssueIndexService issueIndexService,
				final CachedRequirementCoverageService cachedRequirementCoverageService,
				final RequirementService requirementService) {
		super();
		this.eventPublisher = eventPublisher;
		this.testRunManager = testRunManager;
		this.testRunStatusCustomFieldService = testRunStatusCustomFieldService;
		this.issueIndexService = issueIndexService;
		this.cachedRequirementCoverageService = cachedRequirementCoverageService;
		this.requirementService = requirementService;
	}

	/**
	 * Handlers are registered only once construction has set every field.
	 */
	@Override
	public void afterPropertiesSet() {
		this.eventPublisher.register(this);
	}

	/**
	 * Unregistering keeps the publisher from calling into a disposed bean.
	 */
	@Override
	public void destroy() {
		this.eventPublisher.unregister(this);
	}

	@EventListener
	public void onTestEnvironmentCreated(final TestEnvironmentCreatedEvent event) {
		logger.debug("Test Environment Created. Updating Status Custom Fields...");
		refreshStatusFields(event.getIssue());
	}

	@EventListener
	public void onTestEnvironmentUpdated(final TestEnvironmentUpdatedEvent event) {
		logger.debug("Test Environment Updated. Updating Status Custom Fields...");
		refreshStatusFields(event.getIssue());
	}

	/**
	 * Takes a test execution issue and does requirement work first, then status fields; both use
	 * the same set of distinct test issues from the execution's runs.
	 */
	private void refreshStatusFields(final Issue testExecIssue) {

		// get Tests
		final Set<Issue> testIssues = testRunManager.getTestRunEntries(testExecIssue)
			.stream()
			.map(TestRunEntry::getTestIssue)
			.collect(Collectors.toSet());

		// A requirement affected by several tests of the execution is refreshed and reindexed only
		// once, because the helper collects into a set.
		final Collection<Issue> issueList = collectAffectedRequirementIssues(testIssues);
		cachedRequirementCoverageService.refresh(issueList);
		issueIndexService.reindexIssues(issueList);

		// Versions are read from the execution rather than from the tests, so every test in it is
		// updated against the same versions. The call also gets an empty list and the current time
		// in milliseconds.
		final Collection<Version> fixVersions = testExecIssue.getFixVersions();
		// update status custom fields
		testRunStatusCustomFieldService.updateStatusesForVersions(testIssues, fixVersions, java.util.Collections.emptyList(), System.currentTimeMillis());
	}

	/**
	 * Unions the requirements affected by each test into a set; for example, tests T1 and T2 both
	 * covering R1 give {R1}. Empty input gives an empty set.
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
