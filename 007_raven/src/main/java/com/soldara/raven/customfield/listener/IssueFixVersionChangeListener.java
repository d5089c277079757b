/*
 * Keeps requirement coverage caches and the search index in step when the fix versions of a
 * requirement, a test execution or a test set change. Each handler narrows the change to a set of
 * requirement issues, refreshes their cached coverage and then reindexes them. The test execution
 * handler also refreshes the run status fields of the tests it holds. Every handler catches and
 * logs its own exceptions, so a failing event never propagates out of it.
 */
package com.soldara.raven.customfield.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.Issue;
import com.google.common.collect.Lists;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.service.TestRunStatusCustomFieldService;
import com.soldara.raven.event.RequirementFixVersionChangedEvent;
import com.soldara.raven.event.TestExecutionFixVersionChangedEvent;
import com.soldara.raven.event.TestSetFixVersionChangedEvent;
import com.soldara.raven.model.TestRunEntry;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.service.IssueIndexService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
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
 * Listens to fix version changes of requirement, test execution and test set issues
 */
@RavenComponent
public class IssueFixVersionChangeListener implements DisposableBean, InitializingBean {

	private static final Logger logger = Logger.getLogger(IssueFixVersionChangeListener.class);

	private final EventPublisher eventPublisher;
	private final IssueIndexService issueIndexService;
	private final TestRunManager testRunManager;
	private final RequirementService requirementService;
	private final RavenIssueLinkManager ravenIssueLinkManager;
	private final TestRunStatusCustomFieldService testRunStatusCustomFieldService;
	private final CachedRequirementCoverageService cachedRequirementCoverageService;
	
	public IssueFixVersionChangeListener(
			EventPublisher eventPublisher,
			IssueIndexService issueIndexService,
			TestRunManager testRunManager,
			RequirementService requirementService,
			RavenIssueLinkManager ravenIssueLinkManager,
			TestRunStatusCustomFieldService testRunStatusCustomFieldService,
			CachedRequirementCoverageService cachedRequirementCoverageService) {
		this.eventPublisher = eventPublisher;
		this.issueIndexService = issueIndexService;
		this.testRunManager = testRunManager;
		this.requirementService = requirementService;
		this.ravenIssueLinkManager = ravenIssueLinkManager;
		this.testRunStatusCustomFieldService = testRunStatusCustomFieldService;
		this.cachedRequirementCoverageService = cachedRequirementCoverageService;
	}

	/**
	 * Registration happens only after the container has built the bean with all its services, so
	 * no handler can run with unset fields.
	 */
	@Override
	public void afterPropertiesSet() {
		this.eventPublisher.register(this);
	}

	/**
	 * Unregistering on destroy stops the publisher from calling handlers of a bean the container
	 * has disposed of.
	 */
	@Override
	public void destroy() {
		this.eventPublisher.unregister(this);
	}

	/**
	 * A requirement's own fix version changed, so only that single issue has its coverage
	 * refreshed and its index entry rebuilt; the two false flags go to the index service as they
	 * stand.
	 */
	@EventListener
	public void onRequirementFixVersionChanged(final RequirementFixVersionChangedEvent event) {
		try {
			cachedRequirementCoverageService.refresh(Lists.newArrayList(event.getIssue()));
			issueIndexService.reindexIssue(event.getIssue(), false, false);
		}
		catch (Exception ex) {
			logger.error("Error re-indexing project issues due to version event", ex);
		}
	}

	@EventListener
	public void onTestExecutionFixVersionChanged(final TestExecutionFixVersionChangedEvent event) {
		try {
			// Runs of the changed execution are mapped to their test issues; the set drops a test
			// that appears in several runs.
			final Set<Issue> issues = testRunManager.getTestRunEntries(event.getIssue())
				.stream()
				.map(TestRunEntry::getTestIssue) // to issue
				.collect(Collectors.toSet());

			// Test status fields are refreshed first, then every requirement the tests affect is
			// refreshed in the coverage cache and reindexed.
			testRunStatusCustomFieldService.refreshStatuses(issues);
			final Collection<Issue> issueList = collectAffectedRequirementIssues(issues);
			cachedRequirementCoverageService.refresh(issueList);
			issueIndexService.reindexIssues(issueList);
		}
		catch (Exception ex) {
			logger.error("Error re-indexing project issues due to version event", ex);
		}
	}

	@EventListener
	public void onTestSetFixVersionChanged(final TestSetFixVersionChangedEvent event) {
		try {
			// Tests reached from the test set by outward test-set-to-test links stand for the
			// set's content, and the requirements they affect are refreshed and reindexed; unlike
			// the execution handler, test status fields are not touched.
			final Collection<Issue> issues = collectAffectedRequirementIssues(
					ravenIssueLinkManager.getOutwardIssueLinks(event.getIssue(), RavenIssueLinkType.TESTSET_TEST));
			cachedRequirementCoverageService.refresh(issues);
			issueIndexService.reindexIssues(issues);
		}
		catch (Exception ex) {
			logger.error("Error re-indexing project issues due to version event", ex);
		}
	}

	/**
	 * Gathers into a set every requirement affected by any given test, so a requirement covered by
	 * two tests appears once. An empty input gives an empty set, which callers pass on unchanged.
	 * In every handler of this class the coverage cache is refreshed before the index is rebuilt.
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
