/*
 * Reacts to project version changes delivered inside a bridging async event and brings requirement
 * and test data back in line. Updates, moves and merges take a narrow path: it finds test
 * executions whose fix version is the changed version, refreshes coverage and the index for
 * requirements affected by their tests, and refreshes those tests' status fields. Release,
 * unrelease, creation, archiving, unarchiving and deletion take a broad path, which refreshes
 * coverage for a version scope and reindexes every requirement and test issue of the version's
 * project. Any other version event type is ignored.
 */
package com.soldara.raven.customfield.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.search.SearchService.ParseResult;
import com.atlassian.jira.event.project.AbstractVersionEvent;
import com.atlassian.jira.event.project.VersionArchiveEvent;
import com.atlassian.jira.event.project.VersionCreateEvent;
import com.atlassian.jira.event.project.VersionDeleteEvent;
import com.atlassian.jira.event.project.VersionMergeEvent;
import com.atlassian.jira.event.project.VersionMoveEvent;
import com.atlassian.jira.event.project.VersionReleaseEvent;
import com.atlassian.jira.event.project.VersionUnarchiveEvent;
import com.atlassian.jira.event.project.VersionUnreleaseEvent;
import com.atlassian.jira.event.project.VersionUpdatedEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.task.context.Contexts;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.google.common.collect.Lists;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.support.ProjectLookup;
import com.soldara.raven.support.ReflectionUtils;
import com.soldara.raven.customfield.service.TestRunStatusCustomFieldService;
import com.soldara.raven.event.VersionAsyncEvent;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRunEntry;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.requirement.scope.VersionScope;
import com.soldara.raven.service.IssueIndexService;
import com.soldara.raven.service.RavenIssueSearchService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.SpecializedIssueSearchService;
import com.soldara.raven.service.TestRunManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Listens to changes on a version object
 */
@RavenComponent
public class VersionChangeListener implements DisposableBean, InitializingBean {

	private static final Logger logger = Logger.getLogger(VersionChangeListener.class);

	private final EventPublisher eventPublisher;
	/**
	 * Event classes routed to the narrow, execution-based path; matching uses isInstance, so
	 * subclasses of these events match too.
	 */
	private static final List<Class<? extends AbstractVersionEvent>> updateVersionEventTypes = Lists.newArrayList(VersionUpdatedEvent.class, VersionMoveEvent.class, VersionMergeEvent.class);
	/**
	 * Event classes routed to the broad, project-wide path, consulted only when no class in the
	 * update list matched.
	 */
	private static final List<Class<? extends AbstractVersionEvent>> releaseVersionEventTypes = Lists.newArrayList(VersionReleaseEvent.class, VersionUnreleaseEvent.class, VersionCreateEvent.class, VersionArchiveEvent.class, VersionUnarchiveEvent.class, VersionDeleteEvent.class);
	private final VersionManager versionManager;
	private final SearchService searchService;	
	private final RavenIssueTypeService ravenIssueTypeService;
	private final TestRunManager testRunManager;
	private final TestRunStatusCustomFieldService testRunStatusCustomFieldService;
	private final RequirementService requirementService;
	private final RavenIssueSearchService ravenIssueSearchService;
	private final IssueIndexService issueIndexService;
	private final CachedRequirementCoverageService cachedRequirementCoverageService;
	private final TestExecutionScopeFactory testExecutionScopeFactory;
	private final SpecializedIssueSearchService specializedIssueSearchService;
	private final IssueManager issueManager;

	public VersionChangeListener(EventPublisher eventPublisher,
			VersionManager versionManager,
			SearchService searchService,
			RavenIssueTypeService ravenIssueTypeService,
			TestRunManager testRunManager,
			TestRunStatusCustomFieldService testRunStatusCustomFieldService,
			RequirementService requirementService,
			RavenIssueSearchService ravenIssueSearchService, 
			IssueIndexService issueIndexService,
			CachedRequirementCoverageService cachedRequirementCoverageService,
			TestExecutionScopeFactory testExecutionScopeFactory,
			SpecializedIssueSearchService specializedIssueSearchService,
			IssueManager issueManager) {
		super();
		this.eventPublisher = eventPublisher;
		this.versionManager = versionManager;
		this.searchService = searchService;
		this.ravenIssueTypeService = ravenIssueTypeService;
		this.testRunManager = testRunManager;
		this.testRunStatusCustomFieldService = testRunStatusCustomFieldService;
		this.requirementService = requirementService;
		this.ravenIssueSearchService = ravenIssueSearchService;
		this.issueIndexService = issueIndexService;
		this.cachedRequirementCoverageService = cachedRequirementCoverageService;
		this.testExecutionScopeFactory = testExecutionScopeFactory;
		this.specializedIssueSearchService = specializedIssueSearchService;
		this.issueManager = issueManager;
	}

	@Override
	public void afterPropertiesSet() {
		this.eventPublisher.register(this);
	}

	@Override
	public void destroy() {
		this.eventPublisher.unregister(this);
	}

	@EventListener
	public void onVersionAsyncEvent(final VersionAsyncEvent versionAsyncEvent) {
		final AbstractVersionEvent versionEvent = versionAsyncEvent.getVersionEvent();
		logger.debug("Received version bridged event for '" + versionEvent.getClass() + "'...");
		// Update types are checked first; an update event with a null version is dropped without
		// any work.
		if(updateVersionEventTypes.stream().anyMatch(it -> it.isInstance(versionEvent))) {
			final Version version = versionEvent.getVersion();
			if(version != null) reindexAffectedTestExecutions(version);
		} else {
			if(releaseVersionEventTypes.stream().anyMatch(it -> it.isInstance(versionEvent))){
				reindexVersionIssues(versionEvent);
			}
		}
	}

	/**
	 * Builds a query over both test execution issue types with the version's id as fix version.
	 * For example, type ids 10001 and 10002 with version 42 give "issuetype in (10001, 10002) and
	 * fixVersion = 42". The query is parsed as the logged-in user.
	 */
	private void reindexAffectedTestExecutions(final Version version) {
		final ApplicationUser currentUser = UserUtil.getLoggedInUser();

		logger.debug("Search for affected Test Execution Issues JQL...");

		final String[] ids = new String[] {
				ravenIssueTypeService.getIssueType(RavenIssueType.TESTEXECUTION).getId(),
				ravenIssueTypeService.getIssueType(RavenIssueType.SUBTASKTESTEXECUTION).getId()};

		final String jql = "issuetype in (" + Arrays.stream(ids).collect(Collectors.joining(", ")) + ") and fixVersion = " + version.getId();
		final ParseResult result = searchService.parseQuery(currentUser, jql);

		if (result.isValid()) {
			// The unlimited pager returns every matching execution in a single result instead of
			// one page.
			final SearchResults searchResults = searchService.searchOverrideSecurity(currentUser, result.getQuery(), PagerFilter.getUnlimitedFilter());

			logger.debug("Found " + searchResults.getIssues().size() + " affected Test Execution issues.");

			// Holds the distinct test issues found in the runs of every matching execution, not
			// the executions themselves; a test run in two executions appears once.
			final Set<Issue> testExecIssues = searchResults.getIssues().stream()
				.flatMap(issue -> testRunManager.getTestRunEntries(issue).stream())
				.map(TestRunEntry::getTestIssue) // to issue
				.collect(Collectors.toSet());

			// refresh and re-index the affected requirements
			final Collection<Issue> issueList = collectAffectedRequirementIssues(testExecIssues);
			cachedRequirementCoverageService.refresh(issueList);
			issueIndexService.reindexIssues(issueList);
			// Here status fields are refreshed after the requirements, the reverse of the fix
			// version listener's execution handler.
			testRunStatusCustomFieldService.refreshStatuses(testExecIssues);
		} else {
			logger.warn("A version was changed but Xray status custom fields could not be updated!");
		}
	}

	/**
	 * Unions the requirements affected by each test into a set; empty input gives an empty set and
	 * nothing to refresh.
	 */
	private Collection<Issue> collectAffectedRequirementIssues(final Collection<Issue> issues) {
		final Set<Issue> outList = new HashSet<>();
		for (final Issue i: issues) {
			final List<Issue> reqs = requirementService.getAffectedRequirementIssues(i);
			if (!reqs.isEmpty()) { outList.addAll(reqs); }
		}

		return outList;
	}

	/**
	 * Resolves the version through the version manager first; when that returns null, it calls
	 * getVersion on the event through reflection. The project comes from that version, or from the
	 * current-project lookup when no version was found. Without a project nothing is refreshed or
	 * reindexed and only a warning is logged.
	 */
	private void reindexVersionIssues(final AbstractVersionEvent versionEvent){
		Version version = this.versionManager.getVersion(versionEvent.getVersionId());
		if(version == null)
			version = (Version)ReflectionUtils.invokeMethod(versionEvent, "getVersion");

		final Project project;
		if(version != null) {
			project = version.getProject();
		}else{
			project = ProjectLookup.findCurrentProject();
		}

		if(project != null) {
			final ApplicationUser currentUser = UserUtil.getLoggedInUser();

			try {
				final VersionScope scope = this.testExecutionScopeFactory.createScope(version);

				this.cachedRequirementCoverageService.refresh(scope);

				// Project-wide search for requirement ids with every optional filter left null; the
				// search runs as the logged-in user. Without requirement issue types the query is
				// empty and there is no requirement to reindex.
				final String requirementsJql = this.requirementService.buildRequirementIssuesSearchQuery(
					project, null, null, null, null, null, null, null, null, null,
					true, false, false);
				final List<Long> issues = requirementsJql.isEmpty() ? Collections.<Long>emptyList()
					: this.requirementService.lazySearchRequirementIssueIds(requirementsJql);

				// All test issues of the project found for the logged-in user are added next to
				// the requirement ids.
				final List<Long> tests = this.ravenIssueSearchService.findIssuesByType(RavenIssueType.TEST, currentUser, project)
					.stream().map(Issue::getId).collect(Collectors.toList());

				// Merging into a set of ids drops an issue that both searches returned, so it is
				// loaded and reindexed once.
				final Set<Long> all = new HashSet<>(issues);
				all.addAll(tests);

				// re-index requirements and tests
				if(!all.isEmpty()){
					this.issueIndexService.reindexIssues(this.issueManager.<Issue>getIssueObjects(all), Contexts.builder().build(), false, false);
				}

				logger.debug("Re-indexing issues due to version event finished.");
			}
			catch (Exception ex) {
				logger.error("Error re-indexing project issues due to version event", ex);
			}
		}
		else {
			logger.warn("A version was deleted but re-indexing could not be performed on Requirement and Test issues");
		}
	}
}
