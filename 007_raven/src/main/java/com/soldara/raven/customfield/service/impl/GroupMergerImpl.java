/*
 * Merges a current bundle of per-environment test status results for one requirement group with an
 * earlier bundle for the same group. mergeGroup finds the earlier bundle whose group matches and
 * gives both bundles to a new GroupBundleMerger. The merger pairs the two result lists by
 * environment string. Some pairs are combined field by field. Others are recomputed for the
 * environment's scope, by searching Jira for that scope's test executions and running the status
 * calculator over their runs. Results found on only one side are kept, and the first result
 * without an environment can then be swapped for its scope result, with the target bundle changed
 * in place and returned.
 */
package com.soldara.raven.customfield.service.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.operator.Operator;
import com.google.common.collect.Sets;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.bean.GroupContext;
import com.soldara.raven.customfield.bean.StatusResult;
import com.soldara.raven.customfield.bean.StatusResultBundle;
import com.soldara.raven.customfield.service.GroupMerger;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.requirement.ScopesService;
import com.soldara.raven.requirement.RequirementItem;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestPlanScope;
import com.soldara.raven.requirement.scope.VersionScope;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.TestStatusCalculator;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.JQLUtils;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;
import com.soldara.wrapper.ThreadedJiraCall;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.soldara.raven.customfield.CustomFieldKey.TEST_ENVIRONMENTS;
import static java.lang.Boolean.TRUE;
import static java.util.stream.Collectors.toList;

/**
 * Holds only injected services; all per-merge state lives in the GroupBundleMerger created for
 * each mergeBundle call.
 */
public class GroupMergerImpl implements GroupMerger {

	private static final Logger LOGGER = LoggerFactory.getLogger(GroupMergerImpl.class);

	private final TestStatusManager statusManager;
	private final RavenConfiguration configuration;
	private final ScopesService scopesService;
	private final TestRunManager testRunManager;
	private final IssueManager issueManager;
	private final TestStatusCalculator statusCalculator;
	private final IssueSearcher issueSearcher;
	private final JqlStringSupport jqlStringSupport;
	private final SearchService searchService;
	private final RavenIssueTypeService issueTypeService;
	private final ThreadedJiraCall threadedJiraCall;
	private final TestRunService testRunService;
	private final RavenCustomFieldValueProvider customFieldValueProvider;

	public GroupMergerImpl(
	    TestStatusManager statusManager,
	    RavenConfiguration configuration,
	    ScopesService scopesService,
	    TestRunManager testRunManager,
	    IssueManager issueManager,
	    TestStatusCalculator statusCalculator,
	    IssueSearcher issueSearcher,
	    JqlStringSupport jqlStringSupport,
	    SearchService searchService,
	    RavenIssueTypeService issueTypeService,
	    ThreadedJiraCall threadedJiraCall,
	    TestRunService testRunService,
	    RavenCustomFieldValueProvider customFieldValueProvider
	) {

		this.statusManager = statusManager;
		this.configuration = configuration;
		this.scopesService = scopesService;
		this.testRunManager = testRunManager;
		this.issueManager = issueManager;
		this.statusCalculator = statusCalculator;
		this.issueSearcher = issueSearcher;
		this.jqlStringSupport = jqlStringSupport;
		this.searchService = searchService;
		this.issueTypeService = issueTypeService;
		this.threadedJiraCall = threadedJiraCall;
		this.testRunService = testRunService;
		this.customFieldValueProvider = customFieldValueProvider;
	}

	/**
	 * StringUtils.equals treats two null groups as equal, so a null-group target can match a
	 * null-group source. Only the first matching source is used; when none matches, the target is
	 * returned without any merging.
	 */
	@Override
	public StatusResultBundle mergeGroup(
	    StatusResultBundle targetBundle,
	    List<StatusResultBundle> sourceBundleList,
	    GroupContext requirementGroupContext
	) {

		String group = targetBundle.getGroup();

		return sourceBundleList.stream().filter(bundle -> StringUtils.equals(group, bundle.getGroup())).findFirst()
		    .map(source -> mergeBundle(targetBundle, source, requirementGroupContext)).orElse(targetBundle);
	}

	/**
	 * A fresh merger per call keeps the issue cache and the configuration flag limited to this one
	 * merge.
	 */
	private StatusResultBundle mergeBundle(StatusResultBundle target, StatusResultBundle source, GroupContext context) {

		GroupBundleMerger merger = new GroupBundleMerger(context);

		return merger.merge(target, source);

	}

	/**
	 * A non-static inner class, so it can use the outer services; the context supplies the group
	 * name and the test issue whose executions and runs are searched.
	 */
	class GroupBundleMerger {
		private final GroupContext context;
		/**
		 * Read once when the merger is built. When true, canMergeFinal can send pairs to
		 * recomputation and canMergeLatest always refuses.
		 */
		private final boolean enabled;

		/**
		 * Lets toRun load each issue id once per merge; computeIfAbsent stores nothing when the
		 * lookup returns null, so a missing issue is looked up again each time.
		 */
		private final Map<Long, Issue> issueCache = new HashMap<Long, Issue>();

		GroupBundleMerger(GroupContext context) {
			this.context = context;
			this.enabled = configuration.isStatusMergingEnabled();
		}

		/**
		 * The target's result list is replaced rather than copied, so anyone holding the target
		 * object sees the merged list.
		 */
		StatusResultBundle merge(StatusResultBundle target, StatusResultBundle source) {

			List<StatusResult> currResults = target.getStatusResults();
			List<StatusResult> prevResults = source.getStatusResults();

			new StatusResultBundle().setGroup(target.getGroup());
			target.setStatusResults(normalizeResults(mergeResults(currResults, prevResults)));

			return target;
		}

		// A result without environment is replaced by the one calculated for its scope,
		// unless the executions of its runs have no field values

		private List<StatusResult> normalizeResults(List<StatusResult> results) {

			// Only the first environment-less result is examined, but the concatenation below
			// drops every result whose environment is null.
			Optional<StatusResult> emptyResultOpt = results.stream()
		        .filter(sr -> sr.getEnvironment() == null).findFirst();

			if(!emptyResultOpt.isPresent()) {
				return results;
			}

			StatusResult emptyResult = emptyResultOpt.get();

			// When both of its runs sit in executions that have no test environment values, the
			// environment-less result is kept as it is.
			if(isEmptyResult(emptyResult)) {
				return results;
			}

			// If no scope result can be computed the Optional is empty, and the environment-less
			// result then disappears from the list instead of staying.
			return Stream.concat(results.stream().filter(r -> r.getEnvironment() != null),
			    findScopeResult(emptyResult).map(Stream::of).orElseGet(Stream::empty)).collect(toList());
		}

		/**
		 * Both the latest run and the latest final run must be unlinked; one run whose execution
		 * has environments is enough to trigger recomputation.
		 */
		private boolean isEmptyResult(StatusResult result) {
			int latestId = result.getLatestId();
			int latestFinalId = result.getLatestFinalId();

			return isRunUnlinked(latestId) && isRunUnlinked(latestFinalId);
		}

		/**
		 * A run id that is not found counts as linked (false), which leads normalizeResults to
		 * recompute the result rather than keep it.
		 */
		private boolean isRunUnlinked(int id) {

			TestRun testRun = testRunManager.getTestRunById(id);

			if(testRun == null) {
				LOGGER.debug("[GM] Test Run with id: {} not found", id);
				return false;
			}

			long testExecIssue = testRun.getTestExecIssue();

			MutableIssue testExecution = issueManager.getIssueObject(testExecIssue);

			return CollectionUtils.isEmpty(customFieldValueProvider.getTestEnvironments(testExecution));
		}

		/**
		 * Example: current environments A, B and C; previous environments B, C and D. B and C are
		 * paired; if B passes isUnchangedPair it is merged field by field, while C is recomputed
		 * from its scope. A (current only) and D (previous only) are then added. Output order
		 * follows hash maps, not input order.
		 */
		private List<StatusResult> mergeResults(List<StatusResult> currResults, List<StatusResult> prevResults) {

			List<Pair<StatusResult, StatusResult>> matchedPairs = pairByEnvironment(currResults, prevResults);

			List<Pair<StatusResult, StatusResult>> unchangedPairs = matchedPairs.stream()
		        .filter(pair -> isUnchangedPair(pair.getKey(), pair.getValue())).collect(toList());

			// Pairs are keyed by the previous result's environment, which equals the current one
			// because pairing was done by environment.
			List<Pair<StatusResult, StatusResult>> mergeablePairs = subtractPairs(matchedPairs, unchangedPairs);

			return Stream
		        .of(mergedPairs(unchangedPairs), envScopedResults(mergeablePairs), unmatchedResults(currResults, prevResults, matchedPairs))
		        .reduce(Stream.empty(), Stream::concat).collect(toList());
		}

		/**
		 * The paired current results share environments with their previous partners, so both
		 * streams keep only environments that appear on one side alone.
		 */
		private Stream<StatusResult> unmatchedResults(List<StatusResult> currResults, List<StatusResult> prevResults, List<Pair<StatusResult, StatusResult>> matchedPairs) {

			List<StatusResult> matchedCurrRuns = matchedPairs.stream().map(Pair::getKey).collect(toList());

			return Stream.concat(uniqueResults(currResults, matchedCurrRuns), uniqueResults(prevResults, matchedCurrRuns));
		}

		/**
		 * A changed pair whose scope result can't be found is dropped completely; neither its
		 * current nor its previous result survives.
		 */
		private Stream<StatusResult> envScopedResults(List<Pair<StatusResult, StatusResult>> mergeablePairs) {

			return mergeablePairs.stream().map(pair -> findScopeResult(pair.getKey())).filter(Optional::isPresent)
		        .map(Optional::get);
		}

		/**
		 * The IllegalStateException for an undetermined scope is raised while building the
		 * argument, outside resolveScopeResult's try block, so it propagates out of merge.
		 */
		private Optional<StatusResult> findScopeResult(StatusResult target) {

			return resolveScopeResult(scopesService
		        .findScope(context.getGroup(), target.getEnvironment())
	                .orElseThrow(() -> new IllegalStateException("Scope could not be determined")));
		}

		/**
		 * Any failure while fetching runs or calculating is logged and turned into an empty
		 * result, which removes that environment from the merged list.
		 */
		private Optional<StatusResult> resolveScopeResult(RequirementScope scope) {

			try {
				List<StatusResultBundle> scopedResult = statusCalculator
			        .calculateForScopeRuns(Collections.singletonList(scope), fetchScopeRuns(scope));
				return findResultInBundles(scopedResult, scope.getTestEnvironment());

			} catch (Exception e) {
				LOGGER.error("Error while merging status results", e);
			}

			return Optional.empty();
		}

		/**
		 * Any scope that does not report itself as a test plan is cast to VersionScope; a
		 * ClassCastException from that cast is caught by resolveScopeResult.
		 */
		private List<TestRunAdapter> fetchScopeRuns(RequirementScope requirementScope) {

			return requirementScope.isTestPlan() ? fetchScopedRuns((TestPlanScope) requirementScope)
		        : fetchRuns((VersionScope) requirementScope);
		}

		private List<TestRunAdapter> fetchRuns(VersionScope scope) {
			Set<Long> runIds = findRunIds(scope);

			return loadRuns(runIds);
		}

		/**
		 * The ids are test execution issue ids. Runs are keyed by their execution issue, so two
		 * runs of the test in one execution make toMap throw, and the caller logs that. The
		 * execution issues are loaded in one batch and paired back with their runs, and the list
		 * order follows the hash map.
		 */
		private List<TestRunAdapter> loadRuns(Set<Long> ids) {

			Issue targetIssue = context.getIssue();

			Map<Long, TestRun> testRunMap = testRunManager.getTestRunsForTest(targetIssue, ids)
		        .stream().collect(Collectors.toMap(TestRun::getTestExecIssue, testRun -> testRun));

			Map<Issue, TestRun> issueToTestRunMap = issueManager.getIssueObjects(testRunMap.keySet())
		        .stream().collect(Collectors.toMap(issue -> issue, issue -> testRunMap.get(issue.getId())));

			return issueToTestRunMap
		        .entrySet()
		        .stream()
		        .map(entry -> new TestRunAdapter(entry.getValue(), targetIssue, entry.getKey()))
		        .collect(Collectors.toList());
		}

		/**
		 * Builds a query for executions of the target test with the execution issue types,
		 * optionally limited to the version's fix version. An 'any' environment adds no clause,
		 * 'none' requires the environment field to be empty, and otherwise the field must contain
		 * the environment name. It returns the issue ids of the matching executions.
		 */
		private Set<Long> findRunIds(VersionScope checkedScope) {

			TestEnvironment testEnvironment = checkedScope.getTestEnvironment();
			Version version = checkedScope.getVersion();

			CustomField customField = CustomFieldUtil.getCustomFieldSafe(TEST_ENVIRONMENTS)
		        .orElseThrow(() -> new IllegalStateException("Test Environment field is missing"));

			JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
			builder.where().issueType().in().strings(issueTypeIds());

			if(version != null) {
				builder.where().defaultAnd().fixVersion(version.getName());
			}

			builder
				.where()
				.defaultAnd()
				.addFunctionCondition("issue", Operator.IN, "testTestExecutions", context.getIssue().getKey());

			if(!testEnvironment.isAny()) {
				if(testEnvironment.isNone()) {
					builder.where().defaultAnd().customField(customField.getIdAsLong()).isEmpty();
				} else {
					builder.where().defaultAnd().customField(customField.getIdAsLong()).in(testEnvironment.getName());
				}
			}

			// The search runs through threadedJiraCall. A search error yields an empty set, so the
			// scope result is then calculated over no runs.
			return threadedJiraCall.run(() -> searchIssueIds(builder.buildQuery()));
		}

		/**
		 * Execution issue types that can't be resolved are left out instead of failing the search.
		 */
		private Set<String> issueTypeIds() {

			return Stream
		        .of(issueTypeService.safeGetIssueType(RavenIssueType.TESTEXECUTION),
		        		issueTypeService.safeGetIssueType(RavenIssueType.SUBTASKTESTEXECUTION))
		        .filter(Optional::isPresent)
		        .map(Optional::get)
		        .map(IssueConstant::getId)
		        .collect(Collectors.toSet());
		}

		/**
		 * Applies the same filtering as findRunIds for a test plan scope, but as a JQL string
		 * parsed for the logged-in user. The parts are the plan's executions, then the optional
		 * environment clause, then the target test's executions, joined with AND.
		 */
		private Set<Long> findScopedExecutionIds(TestPlanScope scope) {

			String scopeJql =
					JQLUtils.issueInJQL(jqlStringSupport, "testPlanTestExecutions", scope.getTestPlan().getKey());

			String envJql = buildEnvironmentJql(scope).map(envJQL -> " AND " + envJQL).orElse("");

			String totalJql = scopeJql + envJql;

			totalJql += " AND " + buildIssueJql();

			SearchService.ParseResult parseResult = searchService
		        .parseQuery(UserUtil.getLoggedInUser(), totalJql);

			return threadedJiraCall.run(() -> searchIssueIds(parseResult.getQuery()));
		}

		private String buildIssueJql() {

			Issue targetIssue = context.getIssue();

			String issueKey = targetIssue.getKey();

			return JQLUtils.issueInJQL(jqlStringSupport, "testTestExecutions", issueKey);
		}

		/**
		 * Uses an unlimited pager so every matching id is returned; a SearchException is logged
		 * and gives an empty set.
		 */
		private Set<Long> searchIssueIds(Query query) {

			try {
				return Sets.newHashSet(issueSearcher.searchIssueIdsOverrideSecurity(query, UserUtil.getLoggedInUser(),
				    PagerFilter.getUnlimitedFilter()));
			} catch (SearchException e) {
				LOGGER.error("Error searching scoped Test Executions", e);
				return Collections.emptySet();
			}
		}

		/**
		 * Example: with field id 10100 and a named environment the clause is cf[10100] in (the
		 * name as encoded by jqlStringSupport), 'none' gives cf[10100] is EMPTY, and 'any' gives
		 * no clause. The field is only looked up when a clause is needed.
		 */
		private Optional<String> buildEnvironmentJql(TestPlanScope scope) {

			TestEnvironment testEnvironment = scope.getTestEnvironment();

			if(testEnvironment.isAny()) {
				return Optional.empty();
			}

			CustomField customField = CustomFieldUtil.getCustomFieldSafe(TEST_ENVIRONMENTS)
		        .orElseThrow(() -> new IllegalStateException("Test Environment field is missing"));

			String jql = "cf[" + customField.getIdAsLong() + "]";

			if(testEnvironment.isNone()) {
				return Optional.of(jql + " is EMPTY");
			}

			jql += " in (" + jqlStringSupport.encodeValue(testEnvironment.getName()) + ")";

			return Optional.of(jql);
		}

		private List<TestRunAdapter> fetchScopedRuns(TestPlanScope scope) {

			Set<Long> scopedIds = findScopedExecutionIds(scope);

			return loadRuns(scopedIds);
		}

		/**
		 * The calculator can return several bundles. Only the first one for this merger's group is
		 * searched, and the first result whose environment, converted with TestEnvironment.of,
		 * equals the scope's environment is taken.
		 */
		private Optional<StatusResult> findResultInBundles(List<StatusResultBundle> bundleList, TestEnvironment targetEnvironment) {

			return bundleList.stream().filter(this::isSameGroup).findFirst()
		        .flatMap(bundle -> findResultForEnv(bundle, targetEnvironment));
		}

		private boolean isSameGroup(StatusResultBundle bundle) {
			return StringUtils.equals(bundle.getGroup(), context.getGroup());
		}

		private Optional<StatusResult> findResultForEnv(StatusResultBundle bundle, TestEnvironment targetEnvironment) {

			return bundle.getStatusResults().stream().filter(result -> hasEnvironment(result, targetEnvironment))
		        .findFirst();
		}

		private boolean hasEnvironment(StatusResult result, TestEnvironment env) {
			TestEnvironment eval = TestEnvironment.of(result.getEnvironment());
			return eval.equals(env);
		}

		/**
		 * Keeps matched pairs whose environment is absent from the subtrahend. toMap would throw
		 * on two pairs with one environment, which the map-based pairing prevents.
		 */
		private List<Pair<StatusResult, StatusResult>> subtractPairs(List<Pair<StatusResult, StatusResult>> minuend, List<Pair<StatusResult, StatusResult>> subtrahend) {

			Map<String, Pair<StatusResult, StatusResult>> minuendMap = keyByEnvironment(minuend);

			Map<String, Pair<StatusResult, StatusResult>> subtrahendMap = keyByEnvironment(subtrahend);

			return minuendMap.entrySet().stream().filter(entry -> !subtrahendMap.containsKey(entry.getKey()))
		        .map(Map.Entry::getValue).collect(toList());
		}

		private Map<String, Pair<StatusResult, StatusResult>> keyByEnvironment(List<Pair<StatusResult, StatusResult>> pairList) {
			return pairList.stream()
		        .collect(Collectors.toMap(pair -> pair.getValue().getEnvironment(), pair -> pair));
		}

		/**
		 * A pair goes to scope recomputation when the final status can be merged or the previous
		 * run is newer; otherwise mergePair combines it field by field.
		 */
		private boolean isUnchangedPair(StatusResult currResult, StatusResult prevResult) {
			return !canMergeFinal(currResult, prevResult) && !isNewerRun(currResult, prevResult);
		}

		/**
		 * Example: current latest id 10 and previous latest id 12, both with non-final statuses.
		 * Since 10 < 12 the previous side counts as the newer run, so the pair is recomputed; a
		 * higher id is treated as more recent here.
		 */
		private boolean isNewerRun(StatusResult currResult, StatusResult prevResult) {
			return isNotFinalStatus(currResult.getLatest())
		        && isNotFinalStatus(prevResult.getLatest())
		        && currResult.getLatestId() < prevResult.getLatestId();
		}

		/**
		 * Keeps the source results whose environment string does not appear among the compared
		 * results.
		 */
		private Stream<StatusResult> uniqueResults(List<StatusResult> source, List<StatusResult> compare) {
			Map<String, StatusResult> prevEnv = byEnvironment(compare);

			return byEnvironment(source).entrySet().stream().filter(entry -> !prevEnv.containsKey(entry.getKey()))
		        .map(Map.Entry::getValue);
		}

		private Stream<StatusResult> mergedPairs(List<Pair<StatusResult, StatusResult>> mergePairs) {
			return mergePairs.stream().map(pair -> mergePair(pair.getKey(), pair.getValue()));
		}

		/**
		 * Starts from a copy of the current result and overwrites each group of fields from the
		 * previous result on its own condition: latest status and id, latest final status and id,
		 * and explicit final status.
		 */
		private StatusResult mergePair(StatusResult curr, StatusResult prev) {

			StatusResult result = new StatusResult(curr);

			if(canMergeLatest(curr, prev)) {
				result.setLatest(prev.getLatest());
				result.setLatestId(prev.getLatestId());
			}
			if(canMergeLatestFinal(curr, prev)) {
				result.setLatestFinal(prev.getLatestFinal());
				result.setLatestFinalId(prev.getLatestFinalId());
			}
			if(canMergeExplicitFinal(curr, prev)) {
				result.setExplicitFinal(prev.getExplicitFinal());
			}

			return result;

		}

		/**
		 * Example: merging enabled, current latest id 7 with a non-final status, previous latest
		 * final id 7 with a final status gives true. The previous side has already finished the
		 * very run the current side still shows as open.
		 */
		private boolean canMergeFinal(StatusResult curr, StatusResult prev) {

			return enabled && isNotFinalStatus(curr.getLatest()) && isLatestFinalId(curr, prev) && hasFinalStatus(prev);
		}

		private boolean hasFinalStatus(StatusResult curr) {
			return isFinalStatus(curr.getLatestFinal());
		}

		/**
		 * Takes the previous latest final only when the current one is not final, the previous one
		 * is, and the current latest run is not that previous final run.
		 */
		private boolean canMergeLatestFinal(StatusResult curr, StatusResult prev) {
			return isNotFinalStatus(curr.getLatestFinal()) && isFinalStatus(prev.getLatestFinal())
		        && isNotLatestFinal(curr, prev);
		}

		/**
		 * Returns false whenever merging is enabled or both latest ids match. Otherwise it loads
		 * both runs, lets testRunService choose the latest of them, and answers whether the
		 * previous run won. The Integer id is unboxed for the comparison.
		 */
		private boolean canMergeLatest(StatusResult curr, StatusResult prev) {

			if(enabled) {
				return false;
			}

			if(isLatestId(curr, prev)) {
				return false;
			}

			Integer prevLatestId = prev.getLatestId();

			List<Long> targetIds = Stream
		        .of(prevLatestId, curr.getLatestId())
		        .map(Integer::longValue)
		        .collect(toList());

			List<RequirementItem> items = toRuns(targetIds).stream()
		        .map(testRun -> RequirementItem.create(testRun, statusManager))
		        .collect(Collectors.toList());

			TestRun latestItem = testRunService.selectLatestTestRun(items, null);

			return latestItem.getID() == prevLatestId;
		}

		/**
		 * Ids are narrowed to int for getTestRunById, and each run is wrapped with its test and
		 * execution issues taken from the per-merge cache.
		 */
		private List<TestRunAdapter> toRuns(Collection<Long> ids) {
			return ids.stream().map(t -> toRun(t.intValue())).collect(toList());
		}

		private TestRunAdapter toRun(long runId) {
			TestRun testRun = testRunManager.getTestRunById((int) runId);

			return new TestRunAdapter(testRun, getCachedIssue(testRun.getTestIssueId()),
			    getCachedIssue(testRun.getTestExecIssue()));
		}

		private Issue getCachedIssue(long id) {
			return issueCache.computeIfAbsent(id, issueManager::getIssueObject);
		}

		private boolean isLatestFinalId(StatusResult curr, StatusResult prev) {
			return curr.getLatestId().equals(prev.getLatestFinalId());
		}

		private boolean isLatestId(StatusResult curr, StatusResult prev) {
			return curr.getLatestId().equals(prev.getLatestId());
		}

		private boolean isNotLatestFinal(StatusResult curr, StatusResult prev) {
			return !isLatestFinalId(curr, prev);
		}

		/**
		 * A null current explicit final is always replaced, even by a null previous one. A null
		 * previous value never replaces a set current one, and otherwise only a non-final current
		 * value gives way to a final previous one.
		 */
		private boolean canMergeExplicitFinal(StatusResult curr, StatusResult prev) {
			if(curr.getExplicitFinal() == null) {
				return true;
			}

			if(prev.getExplicitFinal() == null) {
				return false;
			}

			return isNotFinalStatus(curr.getExplicitFinal()) && isFinalStatus(prev.getExplicitFinal());
		}

		/**
		 * A status id unknown to statusManager counts as final. Such ids therefore block checks
		 * that need a non-final status and satisfy those that need a final one.
		 */
		private boolean isFinalStatus(int statusId) {
			return Optional.ofNullable(statusManager.getStatus(statusId)).map(TestRunStatus::isFinal).orElse(TRUE);
		}

		private boolean isNotFinalStatus(int statusId) {
			return !isFinalStatus(statusId);
		}

		/**
		 * Only environments present on both sides form pairs, with the current result as key and
		 * the previous result as value. byEnvironment throws IllegalStateException when one side
		 * holds two results for the same environment.
		 */
		private List<Pair<StatusResult, StatusResult>> pairByEnvironment(List<StatusResult> currResults, List<StatusResult> prevResults) {
			Map<String, StatusResult> currMap = byEnvironment(currResults);
			Map<String, StatusResult> prevMap = byEnvironment(prevResults);

			return pairEntries(currMap, prevMap);
		}

		private List<Pair<StatusResult, StatusResult>> pairEntries(Map<String, StatusResult> currResults, Map<String, StatusResult> prevResults) {
			return currResults.entrySet().stream().filter(entry -> prevResults.containsKey(entry.getKey()))
		        .map(entry -> Pair.of(entry.getValue(), prevResults.get(entry.getKey()))).collect(toList());
		}

		private Map<String, StatusResult> byEnvironment(List<StatusResult> results) {
			return results.stream().collect(Collectors.toMap(StatusResult::getEnvironment, item -> item));
		}

	}


}
