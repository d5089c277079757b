/*
 * Flattens a test run's steps into per-run step mementos, following each test call depth-first
 * into the steps of the called test. Four public entry points share one recursion shape. Plain
 * steps get a memento: newly created in expandSteps, matched against stored ones in
 * expandAndSaveSteps, and only compared in detectStepChanges. Each test call is checked for
 * cycles, total call count, nesting depth and valid called issues, then its steps are walked and
 * the call is popped. One ExpansionCounters object carries the running step index, call count and
 * depth across all top-level steps, while a TestCallMementoState passed down each level names the
 * call memento that children sit under and whether an ancestor's dataset changed. MementoCache
 * indexes the stored mementos so the saving pass can reuse them and then delete the ones it never
 * matched.
 */
package com.soldara.raven.service.modulartests.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.exception.ParamMementoFixException;
import com.soldara.raven.beans.testruninitalisation.TestCallValidationResult;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.model.modulartests.TestCallMemento;
import com.soldara.raven.model.parameterizedtests.ParamMemento;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.parameterizedtest.dataset.manager.DatasetMementoManager;
import com.soldara.raven.repository.AttachmentRepository;
import com.soldara.raven.repository.TestStepResultRepository;
import com.soldara.raven.repository.modulartests.TestCallMementoRepository;
import com.soldara.raven.repository.parameterizedtests.ParamMementoRepository;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.TestStepMergeHelper;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.service.modulartests.ModularTestRunStepExpander;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.statuses.NativeTestRunStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModularTestRunStepExpanderImpl implements ModularTestRunStepExpander {

	private static final Logger logger = LoggerFactory.getLogger(ModularTestRunStepExpanderImpl.class);

	/**
	 * Used as the parent memento id in TestCallKey and TestStepKey when there is no enclosing call
	 * memento, so top-level steps and calls are keyed as (id, -1) in MementoCache.
	 */
	private static final long noAncestorId = -1;

	/**
	 * Upper bound on the number of test calls entered during one expansion, since that counter
	 * only grows, and also on the distinct issues that one call and its direct child calls may
	 * reference; exceeding either fails the expansion.
	 */
	private static final int MAX_FINAL_COMPLEXITY = 200;

	/**
	 * At most five calls may be open at once along one path, counting the top-level call; depth is
	 * incremented on entry and decremented on pop, so entering a sixth nested call fails.
	 */
	private static final int MAX_NESTING_DEPTH = 5;

	private final TestStepService testStepService;
	private final TestVersionManager testVersionManager;
	private final TestCallMementoRepository testCallMementoRepository;
	private final ParamMementoRepository paramMementoRepository;
	private final DatasetMementoManager datasetMementoManager;
	private final IssueManager issueManager;
	private final RavenCustomFieldValueProvider customFieldValueProvider;
	private final PermissionService permissionService;
	private final TestStepResultRepository testStepResultRepository;
	private final DefectManager defectManager;
	private final RavenFieldManager ravenFieldManager;
	private final AttachmentRepository attachmentRepository;
	private final TestStepMergeHelper testStepMergeHelper;

	public ModularTestRunStepExpanderImpl(
			TestStepService testStepService,
			TestVersionManager testVersionManager,
			TestCallMementoRepository testCallMementoRepository,
			ParamMementoRepository paramMementoRepository,
			DatasetMementoManager datasetMementoManager,
			IssueManager issueManager,
			RavenCustomFieldValueProvider customFieldValueProvider,
			PermissionService permissionService,
			TestStepResultRepository testStepResultRepository,
			DefectManager defectManager,
			RavenFieldManager ravenFieldManager,
			AttachmentRepository attachmentRepository,
			TestStepMergeHelper testStepMergeHelper) {

		this.testStepService = testStepService;
		this.testVersionManager = testVersionManager;
		this.testCallMementoRepository = testCallMementoRepository;
		this.paramMementoRepository = paramMementoRepository;
		this.datasetMementoManager = datasetMementoManager;
		this.issueManager = issueManager;
		this.customFieldValueProvider = customFieldValueProvider;
		this.permissionService = permissionService;
		this.testStepResultRepository = testStepResultRepository;
		this.defectManager = defectManager;
		this.ravenFieldManager = ravenFieldManager;
		this.attachmentRepository = attachmentRepository;
		this.testStepMergeHelper = testStepMergeHelper;
	}

	/**
	 * Expands the list of current steps (performing validations) and saves the result step mementos in the database
	 *
	 * @param testRun the test run
	 * @param steps the list of current steps of the test
	 * @return the test call validation result
	 */
	@Override
	public TestCallValidationResult expandSteps(TestRun testRun, List<TestStep> steps) {
		// One counters object serves all top-level steps, so the step index keeps running across
		// them and the call-count limit covers the whole run, not each step separately.
		final ExpansionCounters counters = new ExpansionCounters();

		for (TestStep step : steps) {
			// Stops at the first failing step; this method does not undo mementos already created
			// for earlier steps.
			final TestCallValidationResult result = expandStep(testRun, step, counters);
			if (result.isUnsuccessful()) {
				logger.debug("Saving expanded step mementos list failed for test run {}", testRun.getID());

				return result;
			}
		}

		return TestCallValidationResult.success();
	}

	/**
	 * Expands and saves steps, reusing the mementos already in the database and removing the stale ones
	 *
	 * @param testRun the test run
	 * @param steps the list of current steps
	 * @return the test call validation result
	 */
	@Override
	public TestCallValidationResult expandAndSaveSteps(TestRun testRun, List<TestStep> steps) {
		final ExpansionCounters counters = new ExpansionCounters();

		// Both memento lists are loaded once and indexed in MementoCache; stepMementos is also
		// kept so removeStaleMementos can find entries the cache skipped because they have no
		// linked step.
		final List<TestStepMemento> stepMementos = testStepResultRepository.getStepMementos(testRun.getID());
		final List<TestCallMemento> callMementos = testCallMementoRepository.getCallMementos(testRun.getID());
		final MementoCache cache = new MementoCache(stepMementos, callMementos);

		for (TestStep step : steps) {
			final TestCallValidationResult result = expandStepFromCache(testRun, step, cache, counters);
			// On failure removeStaleMementos does not run, so cleanup only follows an expansion
			// that finished.
			if (result.isUnsuccessful()) {
				return result;
			}
		}

		// Removes the step and call mementos that were not used by the expansion
		removeStaleMementos(testRun, stepMementos, cache);

		return TestCallValidationResult.success();
	}

	/**
	 * Load expanded steps and compare them with those from the database - used to detect changes on test step definition versus mementos
	 *
	 * @param testRun the test run
	 * @return the test call validation result. Can signal that changes were detected, that we cannot expand the test run steps
	 * or that it can safely be expanded
	 */
	@Override
	public TestCallValidationResult detectStepChanges(TestRun testRun) {
		// Top-level steps come from the test version the run was created for, while called tests
		// are read from their current version in createExpandedCall.
		final List<TestStep> steps = loadIssueTestSteps(testRun);

		final ExpansionCounters counters = new ExpansionCounters();

		// allMementos still includes mementos whose step was deleted; they count toward the size
		// compared below even though MementoCache leaves them out.
		final List<TestStepMemento> allMementos = testStepResultRepository.getStepMementos(testRun.getID());
		final List<TestCallMemento> callMementos = testCallMementoRepository.getCallMementos(testRun.getID());
		final MementoCache cache = new MementoCache(allMementos, callMementos);

		for (TestStep step : steps) {
			final TestCallValidationResult result = expandStepAndCheck(testRun, step, cache, counters);

			// Returns on the first failure or the first detected change; the remaining steps are
			// not compared.
			if (needsUpdate(result)) {
				return result;
			}
		}

		// stepIndex ends as the number of plain steps in the flattened tree, which catches deleted
		// steps that a per-step lookup cannot see. Example: definition A, call(B1, B2), C ends at
		// index 4; five stored mementos mean a step was removed, so changes are reported.
		if (counters.getStepIndex().get() != allMementos.size()) {
			logger.debug("Detected changes in the number of steps in the test definition against mementos");

			return changesDetected();
		}

		return noChanges();
	}

	/**
	 * Expands current steps without changes or saving, for validation purposes (circular dependency, number of child steps etc.).
	 *
	 * @param testRun the test run
	 * @return the test call validation result
	 */
	@Override
	public TestCallValidationResult validateExpansion(TestRun testRun) {
		// Walks the same tree as the expansion, but creates no mementos and carries no memento
		// state.
		final List<TestStep> steps = loadIssueTestSteps(testRun);

		final ExpansionCounters counters = new ExpansionCounters();

		for (TestStep step : steps) {
			// Each top-level step starts with an empty call stack while the counters are shared,
			// so the call-count limit spans every step of the test.
			final TestCallValidationResult result = validateTestCallTree(step, counters, new LinkedHashSet<>());
			if (result.isUnsuccessful()) {
				return result;
			}
		}

		// Success is reported as noChanges, a successful result with hasChanges explicitly false.
		return noChanges();
	}

	/**
	 * Top-level entry for a fresh expansion: an empty call stack, a new pending list and an empty
	 * state, so top-level steps get mementos without a parent call memento.
	 */
	private TestCallValidationResult expandStep(TestRun testRun, TestStep step, ExpansionCounters counters) {
		return expandStepSaving(testRun, step, counters, new LinkedHashSet<>(), new ArrayList<>(), TestCallMementoState.empty());
	}

	private TestCallValidationResult expandStepFromCache(TestRun testRun, TestStep step, MementoCache cache, ExpansionCounters counters) {
		return expandStepWithCache(testRun, step, counters, new LinkedHashSet<>(), cache, new ArrayList<>(), TestCallMementoState.empty());
	}

	/**
	 * Comparison needs no pending list because it only looks up existing call mementos and never
	 * creates deferred ones.
	 */
	private TestCallValidationResult expandStepAndCheck(TestRun testRun, TestStep step, MementoCache cache, ExpansionCounters counters) {
		return compareStep(testRun, step, counters, new LinkedHashSet<>(), cache, TestCallMementoState.empty());
	}

	/**
	 * Saves the current steps as mementos plus expands all the test call steps found and saves the result step mementos in the database for later showing to the user
	 */
	private TestCallValidationResult expandStepSaving(TestRun testRun, TestStep step, ExpansionCounters counters, LinkedHashSet<Long> visitedSteps,List<ExpandedTestCallStep> pendingStateSteps, TestCallMementoState parentState) {
		// Every memento is created relative to the run's own test issue; a null id aborts with
		// IllegalArgumentException before anything is written for this step.
		long testIssueId = Optional.ofNullable(testRun.getTestIssueId())
				.orElseThrow(() -> new IllegalArgumentException("Test Run Test Issue Id is null"));

		// A plain step takes the next 1-based index from the shared counter, so indexes follow
		// depth-first order across nested calls.
		if (step.getTestCall() == null) {
			createStepMemento(testRun, testIssueId, step.getIssue(), step, counters.getStepIndex().incrementAndGet(), parentState.getMemento());
			return TestCallValidationResult.success();
		}

		// The call inherits parentState as its previous state; its current state is filled in by
		// resolveChildState once its memento exists or the call is deferred.
		ExpandedTestCallStep callStep = createExpandedCallWithState(step, parentState);

		// Order matters: the navigation checks push the calling issue onto visitedSteps and bump
		// complexity and depth, the children are expanded, and popCallStack then undoes the stack
		// and depth changes so a later sibling call to the same test is not seen as a cycle.
		return checkCallNavigation(counters, visitedSteps, callStep)
				.ifSuccessful(() -> expandChildSteps(testRun, callStep, counters, pendingStateSteps, visitedSteps))
				.ifSuccessful(() -> popCallStack(counters, visitedSteps, callStep, pendingStateSteps));
	}

	/**
	 * Saves the current steps as mementos plus updates test call steps mementos found, comparing with ones from the database for later showing to the user
	 */
	private TestCallValidationResult expandStepWithCache(TestRun testRun, TestStep step, ExpansionCounters counters, LinkedHashSet<Long> visitedSteps, MementoCache cache, List<ExpandedTestCallStep> pendingStateSteps, TestCallMementoState parentState) {
		long testIssueId = Optional.ofNullable(testRun.getTestIssueId())
				.orElseThrow(() -> new IllegalArgumentException("Test Run Test Issue Id is null"));

		if (step.getTestCall() == null) {
			// A plain step must be reset when the dataset of any enclosing call changed, which
			// parentState carries down as its changed flag.
			boolean forceRequired = parentState.getChanged();

			saveStep(testRun, step, counters.getStepIndex().incrementAndGet(), parentState.getMemento(), cache, forceRequired, testIssueId);
			return TestCallValidationResult.success();
		}

		ExpandedTestCallStep callStep = createExpandedCallWithState(step, parentState);

		return checkCallNavigation(counters, visitedSteps, callStep)
				.ifSuccessful(() -> expandChildStepsCached(testRun, callStep, counters, visitedSteps, cache, pendingStateSteps))
				.ifSuccessful(() -> popCallStack(counters, visitedSteps, callStep, pendingStateSteps));
	}

	/**
	 * Checks a step and, for a call, its whole subtree without creating mementos; the stack and
	 * depth bookkeeping match the saving paths, so the same limits apply.
	 */
	private TestCallValidationResult validateTestCallTree(TestStep step, ExpansionCounters counters, LinkedHashSet<Long> visitedSteps) {
		if (step.getTestCall() == null) {
			return TestCallValidationResult.success();
		}

		ExpandedTestCallStep callStep = createExpandedCall(step);

		return checkCallNavigation(counters, visitedSteps, callStep)
				.ifSuccessful(() -> checkChildSteps(callStep, counters, visitedSteps))
				.ifSuccessful(() -> releaseCallStack(counters, visitedSteps, callStep));
	}

	private TestCallValidationResult checkChildSteps(ExpandedTestCallStep callStep, ExpansionCounters counters, LinkedHashSet<Long> visitedSteps) {
		// Children reuse the caller's visitedSteps, so a called test that leads back to a calling
		// issue already on the current chain is reported as circular.
		for (TestStep step : callStep.getSteps()) {
			final TestCallValidationResult result = validateTestCallTree(step, counters, visitedSteps);
			if (result.isUnsuccessful()) {
				return result;
			}
		}

		return TestCallValidationResult.success();
	}

	/**
	 * Compares the step and its expanded child steps with the mementos from the database
	 */
	private TestCallValidationResult compareStep(TestRun testRun, TestStep step, ExpansionCounters counters, LinkedHashSet<Long> visitedSteps, MementoCache cache, TestCallMementoState parentState) {
		// A plain step is matched against the memento recorded under the current call memento; the
		// index still advances so that index changes are detected too.
		if (step.getTestCall() == null) {
			return compareStepWithMemento(step, cache, parentState, counters.getStepIndex().incrementAndGet(), parentState.getChanged());
		}

		final ExpandedTestCallStep callStep = createExpandedCallWithState(step, parentState);

		// Only the navigation checks and the child comparison are chained here; the stack is
		// released separately below.
		final TestCallValidationResult result = checkCallNavigation(counters, visitedSteps, callStep)
				.ifSuccessful(() -> expandChildStepsFromCache(testRun, callStep, cache, counters, visitedSteps));

		// On a failure or a change the stack is left as it is, which has no effect because both
		// callers of compareStep stop at the first such result.
		if (needsUpdate(result)) {
			return result;
		}

		return releaseCallStack(counters, visitedSteps, callStep);
	}

	/**
	 * A failed validation and a detected change both end the comparison walk early.
	 */
	private boolean needsUpdate(TestCallValidationResult result) {
		return result.isUnsuccessful() || result.hasChanges();
	}

	/**
	 * Compare the step against its memento, if no memento is found, we detected changes and therefore return a result with changes
	 *
	 * @param step the test step
	 * @param cache the memento cache
	 * @param parentState the parent test call state
	 * @param stepIndex the step index
	 * @param forceReset signals whether the step memento must be reset
	 * @return the test call validation result
	 */
	private TestCallValidationResult compareStepWithMemento(TestStep step, MementoCache cache, TestCallMementoState parentState, int stepIndex, boolean forceReset) {
		// The lookup key is the step id plus the parent call memento id, so the same step reached
		// through two different calls maps to two separate mementos.
		final Optional<TestStepMemento> stepMemento = cache.findStepMemento(step, parentState.getMemento());

		if (!stepMemento.isPresent()) {
			logger.debug("Detected changes, found a step in test definition with no corresponding memento.");
			return changesDetected();
		}

		// forceReset on its own only logs here; it becomes a change result further down, and only
		// when a memento with a linked step exists.
		if (forceReset) {
			logger.debug("Detected changes, step need to be reset due to ancestor test call dataset change.");
		}

		// Reports changes when the step content or index differs from the memento, or when a reset
		// is forced; otherwise noChanges, including when the memento has no linked step.
		return stepMemento
				.filter(memento -> Objects.nonNull(memento.getTestStep()))
				.map(memento -> hasStepChanged(stepIndex, memento) || forceReset)
				.filter(changed -> changed)
				.map(changed -> changesDetected())
				.orElseGet(this::noChanges);
	}

	private boolean hasStepChanged(int stepIndex, TestStepMemento memento) {
		// The field and index comparison is left to TestStepMergeHelper; this method only adds
		// debug logging.
		final boolean hasChange = testStepMergeHelper.hasChanges(memento, stepIndex);
		if (hasChange) {
			logger.debug("Detected field values or index changes in a test step against memento {}", memento.getID());
		}

		return hasChange;
	}

	private List<TestStep> loadIssueTestSteps(TestRun testRun) {
		final long testIssueId = Optional.ofNullable(testRun.getTestIssueId())
				.orElseThrow(() -> new IllegalArgumentException("Test Run Test Issue Id is null"));

		final TestVersion testVersion = testVersionManager.getTestVersion(testRun.getTestVersionId(), testIssueId);

		return testStepService.getIssueTestSteps(testIssueId, testVersion.getID());
	}

	private void removeStaleMementos(TestRun testRun, Collection<TestStepMemento> allStepMementos, MementoCache cache) {
		// Mementos whose step is gone never enter MementoCache, so they are collected here from
		// the full list instead.
		final Set<Integer> noLongerLinkedMementoIds = allStepMementos.stream()
				.filter(memento -> Objects.isNull(memento.getTestStep()))
				.map(TestStepMemento::getID)
				.collect(Collectors.toSet());

		// no longer linked memento
		testStepResultRepository.deleteStepMementos(noLongerLinkedMementoIds);

		// The stale sets below hold stored mementos this pass never matched; mementos created
		// during the pass are not in the cache, so they never appear in those sets.
		testCallMementoRepository.cleanUpCallMementos(testRun);

		// stale step memento
		testStepResultRepository.deleteStepMementos(cache.getUnusedStepMementoIds());

		// stale call memento
		testCallMementoRepository.deleteCallMementos(cache.getUnusedCallMementoIds());

		// stale call parameter mementos
		paramMementoRepository.deleteUnusedParamMementos();
	}

	/**
	 * Resolves the call memento state of the test call step; steps holding only test calls are deferred until a step with own steps is found
	 */
	private void expandTestCallStep(TestRun testRun, MementoCache cache, ExpandedTestCallStep callStep, List<ExpandedTestCallStep> pendingStateSteps) {
		// A call whose steps are all calls, or that has no steps, gets no memento yet. It is
		// queued until a descendant call with at least one plain step is reached, and popCallStack
		// drops it from the queue if none is.
		if (!callStep.hasNonCallSteps()) {
			pendingStateSteps.add(callStep);
			return;
		}

		// If calls are queued, their mementos are resolved first so this call can sit under the
		// last of them; otherwise it sits under its own previous state.
		final TestCallMementoState previousState = CollectionUtils.isNotEmpty(pendingStateSteps) ? expandPendingChildren(testRun, cache, callStep, pendingStateSteps) : callStep.getPreviousState();
		// expandCall finds or creates the memento, syncs its dataset, and combines any dataset
		// change with the inherited changed flag.
		final TestCallMementoState currentState = expandCall(testRun, cache, previousState, callStep.getTestCall());

		callStep.setCurrentState(currentState);
	}

	private TestCallMementoState expandPendingChildren(TestRun testRun, MementoCache cache, ExpandedTestCallStep callStep, List<ExpandedTestCallStep> pendingStateSteps) {
		if (pendingStateSteps.isEmpty()) {
			return callStep.getPreviousState();
		}

		// The chain starts from the first queued call's previous state, which its real parent set.
		// Later queued calls were created with their parent's still-empty state, so their previous
		// state is overwritten as the chain is built. Example: X calls only Y, and Y has plain
		// steps: X's memento sits under X's parent memento, then Y sits under X's memento.
		TestCallMementoState previousState = pendingStateSteps.get(0).getPreviousState();
		TestCallMementoState currentState;

		for (ExpandedTestCallStep current : pendingStateSteps) {
			currentState = expandCall(testRun, cache, previousState, current.getTestCall());

			current.setCurrentState(currentState);
			current.setPreviousState(previousState);

			previousState = currentState;
		}

		// Clearing the queue keeps a later sibling from resolving the same calls a second time.
		if (CollectionUtils.isNotEmpty(pendingStateSteps)) {
			pendingStateSteps.clear();
		}

		callStep.setPreviousState(previousState);

		return previousState;
	}

	@NotNull
	private TestCallMementoState expandCall(TestRun testRun, MementoCache cache, TestCallMementoState previousState, TestCall call) {
		// The memento is looked up by call id and parent memento id; if the called issue changed,
		// the existing memento is updated in place rather than replaced.
		final TestCallMemento memento = getOrCreateCallMemento(testRun, cache, call, previousState.getMemento());

		final boolean datasetChanged = syncCallParams(call, memento);
		// The changed flag passes downward: once an ancestor's dataset changed, every descendant
		// state carries true, so all plain steps beneath are reset.
		final boolean changed = datasetChanged || previousState.getChanged();

		return TestCallMementoState.forMementoWithState(memento, changed);
	}

	private TestCallValidationResult checkCallNavigation(ExpansionCounters counters, LinkedHashSet<Long> visitedSteps, ExpandedTestCallStep callStep) {
		// Checks run in order: cycle, total call count, depth, then the called issues. The cycle
		// and depth checks change visitedSteps and depth, and popCallStack later reverts those
		// changes.
		return checkCircularDependency(visitedSteps, callStep.getParentIssueId())
				.ifSuccessful(() -> checkComplexity(counters.getComplexity()))
				.ifSuccessful(() -> checkDepth(counters.getDepth()))
				.ifSuccessful(() -> validateTestCallTree(callStep));
	}

	private ExpandedTestCallStep createExpandedCallWithState(TestStep step, TestCallMementoState parentState) {
		final ExpandedTestCallStep callStep = createExpandedCall(step);
		callStep.setPreviousState(parentState);
		return callStep;
	}

	private ExpandedTestCallStep createExpandedCall(TestStep step) {
		final TestCall call = step.getTestCall();
		// With no current version of the called test, the call has no steps, so it counts as
		// having no plain steps and is deferred.
		final List<TestStep> steps = Optional.ofNullable(testVersionManager.getCurrentVersionId(call.getChildTestIssueId()))
				.map(versionId -> testStepService.getIssueTestSteps(call.getChildTestIssueId(), versionId))
				.orElseGet(Collections::emptyList);

		return new ExpandedTestCallStep(call, steps);
	}

	private boolean syncCallParams(TestCall call, TestCallMemento memento) {
		// New parameters come from the call's dataset and existing ones from the memento's stored
		// parameters; the memento is changed only when the two differ.
		final List<DatasetParameter> newParameters = datasetMementoManager.getDatasetParameters(call);
		final List<DatasetParameter> existingParameters = testCallMementoRepository.getCallParameters(memento.getID());

		boolean change = false;
		if (parametersDiffer(newParameters, existingParameters)) {
			syncParameterMementos(memento, newParameters, existingParameters);
			change = true;
		}

		return change;
	}

	private boolean hasCalledIssueChanged(TestCall call, TestCallMemento memento) {
		// Compares the called issue id on the call with the one recorded on the memento; a call
		// now pointing to another test yields true.
		return  call.getChildTestIssueId() != memento.getCalledIssueId();
	}

	/**
	 * Save changes and expand all the test call steps found
	 */
	private TestCallValidationResult expandChildSteps(TestRun testRun, ExpandedTestCallStep callStep, ExpansionCounters counters, List<ExpandedTestCallStep> pendingStateSteps, LinkedHashSet<Long> visitedSteps) {
		// Must run before the loop, because it sets the current state that the children receive,
		// unless the call is deferred.
		resolveChildState(testRun, callStep, pendingStateSteps);

		for (TestStep step : callStep.getSteps()) {
			// callStep.getCurrentState() is read on each iteration, so once an earlier child call
			// has resolved a deferred call's memento, later siblings receive that memento.
			final TestCallValidationResult result = expandStepSaving(testRun, step, counters, visitedSteps, pendingStateSteps, callStep.getCurrentState());
			if (result.isUnsuccessful()) {
				return result;
			}
		}

		return TestCallValidationResult.success();
	}

	private void resolveChildState(TestRun testRun, ExpandedTestCallStep callStep, List<ExpandedTestCallStep> pendingStateSteps) {
		// Same deferral as expandTestCallStep, but this path has no cache, so it always creates
		// new call mementos.
		if (!callStep.hasNonCallSteps()) {
			pendingStateSteps.add(callStep);
			return;
		}

		TestCallMemento memento = CollectionUtils.isNotEmpty(pendingStateSteps) ? resolvePendingMementos(testRun, callStep, pendingStateSteps) : callStep.getPreviousState().getMemento();
		// The state is built with changed false, since a fresh expansion has no stored results to
		// reset.
		callStep.setCurrentState(TestCallMementoState.forMemento(saveCallMemento(testRun, callStep.getTestCall(), memento)));
	}

	private TestCallMemento resolvePendingMementos(TestRun testRun, ExpandedTestCallStep callStep, List<ExpandedTestCallStep> pendingStateSteps) {
		if (pendingStateSteps.isEmpty()) {
			return callStep.getPreviousState().getMemento();
		}

		// Builds a chain of new call mementos for the queued calls, each under the previous one,
		// starting from the first queued call's real parent memento.
		TestCallMemento previousMementoState = pendingStateSteps.get(0).getPreviousState().getMemento();
		TestCallMemento currentMementoState;

		for (ExpandedTestCallStep current : pendingStateSteps) {
			currentMementoState = saveCallMemento(testRun, current.getTestCall(), previousMementoState);

			current.setCurrentState(TestCallMementoState.forMemento(currentMementoState));
			current.setPreviousState(TestCallMementoState.forMemento(previousMementoState));

			previousMementoState = currentMementoState;
		}

		if (CollectionUtils.isNotEmpty(pendingStateSteps)) {
			pendingStateSteps.clear();
		}

		callStep.setPreviousState(TestCallMementoState.forMemento(previousMementoState));

		return previousMementoState;
	}

	private TestCallMemento saveCallMemento(TestRun testRun, TestCall testCall, TestCallMemento previousMemento) {
		// An empty Optional from the repository becomes a ParamMementoFixException, which aborts
		// the whole expansion instead of returning a failed result.
		final Optional<TestCallMemento> memento = createCallMemento(testCall, testRun.getID(), testCall.getChildTestIssueId(), previousMemento);

		if (!memento.isPresent()) {
			logger.debug("Error while saving test call mementos");
			throw new ParamMementoFixException("Error while saving test call mementos");
		}

		return memento.get();
	}

	/**
	 * Using the memento cache, expands the test call step and saves its child steps
	 */
	private TestCallValidationResult expandChildStepsCached(TestRun testRun, ExpandedTestCallStep callStep, ExpansionCounters counters, LinkedHashSet<Long> visitedSteps, MementoCache cache, List<ExpandedTestCallStep> pendingStateSteps) {
		// Resolves or defers this call's memento state before the children are expanded, because
		// their mementos are keyed on it.
		expandTestCallStep(testRun, cache, callStep, pendingStateSteps);

		for (TestStep step : callStep.getSteps()) {
			final TestCallValidationResult result = expandStepWithCache(testRun, step, counters, visitedSteps, cache, pendingStateSteps, callStep.getCurrentState());
			if (result.isUnsuccessful()) {
				return result;
			}
		}

		return TestCallValidationResult.success();
	}

	private TestCallValidationResult expandChildStepsFromCache(TestRun testRun, ExpandedTestCallStep callStep, MementoCache cache, ExpansionCounters counters, LinkedHashSet<Long> visitedSteps) {
		// Only looks up the stored call memento; the comparison path never creates or syncs one.
		refreshCallMemento(callStep, cache);

		for (TestStep step : callStep.getSteps()) {
			final TestCallValidationResult result = compareStep(testRun, step, counters, visitedSteps, cache, callStep.getCurrentState());

			if (needsUpdate(result)) {
				return result;
			}
		}

		return noChanges();
	}

	private void refreshCallMemento(ExpandedTestCallStep callStep, MementoCache cache) {
		callStep.setCurrentState(findCallMementoState(callStep, cache, callStep.getPreviousState()));
	}

	private TestCallMementoState findCallMementoState(ExpandedTestCallStep callStep, MementoCache cache, TestCallMementoState previousState) {
		// Every outcome passes on the inherited changed flag, except a dataset difference, which
		// sets it to true.
		final boolean forceReset = previousState.getChanged();
		final TestCallMemento previousMemento = previousState.getMemento();
		final Optional<TestCallMemento> memento = findCallMemento(cache, callStep.getTestCall(), previousMemento);

		if (!memento.isPresent()) {
			logger.debug("New test call found while expanding the test call step = {}. Will check if there are any direct or indirect child step mementos to be updated", callStep);

			// No stored memento means the call is new; its children are then looked up without a
			// parent memento id.
			return TestCallMementoState.forMementoWithState(null, forceReset);
		}

		final List<DatasetParameter> newDataset = datasetMementoManager.getDatasetParameters(callStep.getTestCall());
		final List<DatasetParameter> previousDataset = testCallMementoRepository.getCallParameters(memento.get().getID());

		// A dataset difference forces resets below even when no ancestor changed; unlike the
		// saving path, the stored parameters are not synced here.
		if (parametersDiffer(newDataset, previousDataset)) {
			logger.debug("Found out the test call dataset changed while expanding the test call step {}. Will check if there are any direct or indirect child step memento to reset", callStep);

			return TestCallMementoState.forMementoWithState(memento.get(), true);
		}

		if (hasCalledIssueChanged(callStep.getTestCall(), memento.get())) {
			logger.debug("Found out that the called issue key changed while expanding the test call step {}. Will check if there are any direct or indirect child step mementos to be updated", callStep);

			return TestCallMementoState.forMementoWithState(memento.get(), forceReset);
		}

		return TestCallMementoState.forMementoWithState(memento.get(), forceReset);
	}

	/**
	 * Adds and removes parameter mementos of the test call memento so that they match the new parameters
	 */
	private void syncParameterMementos(TestCallMemento testCallMemento, List<DatasetParameter> newParameters, List<DatasetParameter> existingParameters) {
		// Example: stored {p1, p2} and new {p2, p3} remove p1 from the memento and insert p3,
		// leaving p2 as it is. The sets are used only for membership, so each list keeps its
		// order.
		final Set<DatasetParameter> newParametersSet = new HashSet<>(newParameters);
		final Set<DatasetParameter> existingParametersSet = new HashSet<>(existingParameters);

		final List<DatasetParameter> parametersToRemove = existingParameters.stream()
				.filter(p -> !newParametersSet.contains(p))
				.collect(Collectors.toList());

		final List<DatasetParameter> parametersToInsert = newParameters.stream()
				.filter(p -> !existingParametersSet.contains(p))
				.collect(Collectors.toList());

		// Removal runs before insertion, and a failed insertion throws ParamMementoFixException
		// from createCallParameters.
		testCallMementoRepository.removeCallParameters(testCallMemento, parametersToRemove);

		createCallParameters(testCallMemento, parametersToInsert);
	}

	private boolean parametersDiffer(List<DatasetParameter> newParameters, List<DatasetParameter> existingParameters) {
		// A difference in size, or any stored parameter missing from the new list, counts as a
		// difference, and order is ignored. Example: new [a, b] against stored [b, a] is equal;
		// new [a] against stored [a, b] differs on size.
		return newParameters.size() != existingParameters.size()
				|| !newParameters.containsAll(existingParameters);
	}

	/**
	 * Creates if there is none and returns test call memento
	 */
	private TestCallMemento getOrCreateCallMemento(TestRun testRun, MementoCache cache, TestCall testCall, @Nullable TestCallMemento parentTestCallMemento) {
		final Optional<TestCallMemento> callMemento = findCallMemento(cache, testCall, parentTestCallMemento);

		// A reused memento whose call now points to another test is updated and saved immediately,
		// before it is marked used.
		callMemento
				.filter(memento -> hasCalledIssueChanged(testCall, memento))
				.ifPresent(memento -> updateCalledIssue(testCall, memento));

		// Only a reused memento is marked used; a newly created one is not in the cache, so it can
		// never be listed as stale.
		return callMemento
				.map(memento -> {
					cache.markCallMementoUsed(memento.getID());
					return memento;
				})
				.orElseGet(() -> saveCallMemento(testRun, testCall, parentTestCallMemento));
	}

	private void updateCalledIssue(TestCall testCall, TestCallMemento testCallMemento) {
		testCallMemento.setCalledIssueId(testCall.getChildTestIssueId());
		testCallMemento.save();

	}

	private Optional<TestCallMemento> findCallMemento(MementoCache cache, TestCall testCall, @Nullable TestCallMemento parentTestCallMemento) {
		return cache.findCallMementoByCall(testCall, parentTestCallMemento);
	}

	private void saveStepMemento(TestStepMemento memento, boolean forceReset, int index) {
		// A memento with no linked step cannot be refreshed, so it is deleted.
		if (memento.getTestStep() == null) {
			testStepResultRepository.deleteStepMemento(memento);
			return;
		}

		refreshStepMemento(memento, forceReset, index);
	}

	private void refreshStepMemento(TestStepMemento memento, boolean forceReset, int index) {
		final boolean hasStepChanged = hasStepChanged(index, memento);
		// Nothing is done when the step is unchanged and no reset is forced.
		if (!hasStepChanged && !forceReset) {
			return;
		}

		// Content and index are copied only on a real change; a forced reset alone leaves the
		// memento's text as it is and only resets its results.
		if (hasStepChanged) {
			final TestStep step = memento.getTestStep();
			memento.setData(step.getData());
			memento.setStep(step.getStep());
			memento.setExpectedResult(step.getExpectedResult());
			memento.setIndex(index);

			testStepResultRepository.updateStepMemento(memento);
			ravenFieldManager.saveMemento(memento);
		}

		// Every result of the memento is reset, even when only the step text or index changed.
		testStepResultRepository.getStepResults(memento).forEach(result -> resetStepResult(forceReset, result));
	}

	private void resetStepResult(boolean forceReset, TestStepResult result) {
		result.setStatus(NativeTestRunStatus.TODO.getId());
		if (forceReset) {
			clearStepResult(result);
		}

		testStepResultRepository.updateStepResult(result);
	}

	private void clearStepResult(TestStepResult result) {
		result.setComment("");
		result.setActualResult("");
		defectManager.clearStepDefects(result);
		// Attachments are selected by the result id plus the ordinal of TEST_STEP_RESULT, so the
		// position of that constant in its enum determines which attachments are removed.
		attachmentRepository.deleteAttachments(result.getID(), AttachmentEntityType.TEST_STEP_RESULT.ordinal());
	}

	private TestCallValidationResult changesDetected() {
		// A change is reported as a successful result with hasChanges true, so callers must check
		// hasChanges as well as isUnsuccessful.
		final TestCallValidationResult result = TestCallValidationResult.success();
		result.setHasChanges(true);

		return result;
	}

	private TestCallValidationResult noChanges() {
		final TestCallValidationResult result = TestCallValidationResult.success();
		result.setHasChanges(false);

		return result;
	}

	private Optional<TestCallMemento> createCallMemento(TestCall originalTestCall, long testRunId, Long calledIssueId, TestCallMemento parentTestCallMemento) {
		// Parameter mementos are created only when the call memento itself was created; a failure
		// there throws from createCallParameters.
		Optional<TestCallMemento> memento = testCallMementoRepository.createCallMemento(testRunId, calledIssueId, originalTestCall.getID(), parentTestCallMemento);
		memento.ifPresent(call -> createCallParams(originalTestCall, call));

		return memento;
	}

	/**
	 * Creates parameters mementos from every parameter of the test call entity
	 */
	private void createCallParams(TestCall originalTestCall, TestCallMemento memento) {
		final List<DatasetParameter> callParameters = datasetMementoManager.getDatasetParameters(originalTestCall);

		createCallParameters(memento, callParameters);
	}

	private void createCallParameters(TestCallMemento memento, List<DatasetParameter> callParameters) {
		// An empty or null parameter list creates nothing and is not treated as an error.
		if (CollectionUtils.isEmpty(callParameters)) {
			return;
		}

		final List<DatasetParameter> paramMementos = paramMementoRepository.createParamMementos(callParameters);

		// Every parameter must get a ParamMemento; a count mismatch aborts with
		// ParamMementoFixException.
		if (paramMementos.size() != callParameters.size()) {
			logger.debug("Error creating ParamMementos. ParameterMementos: {}, created ParamMementos: {}", callParameters, paramMementos);
			throw new ParamMementoFixException("Error creating ParamMementos.");
		}

		// anyMatch stops at the first link that fails, so later parameters are not linked before
		// the exception below.
		final boolean isFailedResult = paramMementos.stream()
				.map(param -> testCallMementoRepository.createCallParamMemento(memento.getID(), param.getId()))
				.anyMatch(emptyTestCallParamMemento -> !emptyTestCallParamMemento.isPresent());

		if (isFailedResult) {
			logger.debug("Failed creating Test Call Param Memento");
			throw new ParamMementoFixException("Error creating Test Call Param Memento");
		}
	}

	/**
	 * Saves the test step as a memento using the parent test call memento as reference, or updates the memento already saved for it
	 */
	private void saveStep(TestRun testRun, TestStep step, int index, @Nullable TestCallMemento parentTestCallMemento, MementoCache cache, boolean forceReset, long testIssueId) {
		// The parent call memento id is part of the key, so a step matches only under the call
		// chain it was saved under.
		final Optional<TestStepMemento> memento = cache.findStepMemento(step, parentTestCallMemento);

		// A stored memento is refreshed only when the step changed or a reset is forced, but the
		// match is marked used below in either case, so it survives cleanup.
		memento
				.filter(stepMemento -> Objects.nonNull(stepMemento.getTestStep()))
				.filter(stepMemento -> hasStepChanged(index, stepMemento) || forceReset)
				.ifPresent(stepMemento -> saveStepMemento(stepMemento, forceReset, index));

		if (!memento.isPresent()) {
			// Only a newly created memento is passed to mergeStepResults; reused ones keep their
			// existing results.
			createStepMemento(testRun, testIssueId, step.getIssue(), step, index, parentTestCallMemento)
					.ifPresent(createdMemento -> testStepMergeHelper.mergeStepResults(testRun, createdMemento));
		} else {
			cache.markStepMementoUsed(memento.get().getID());
		}
	}

	private Optional<TestStepMemento> createStepMemento(TestRun testRun, long testIssueId, long issueId, TestStep testStep, int index, @Nullable TestCallMemento parentTestCallMemento) {
		Optional<TestStepMemento> stepResultMemento;

		// A step is attached to the parent call memento only when it belongs to a called test;
		// steps of the run's own test stay top-level even if a call memento is passed.
		if (testIssueId != issueId && parentTestCallMemento != null) {
			stepResultMemento = testStepResultRepository.createStepMemento(testStep, testRun, index, parentTestCallMemento.getID());
		} else {
			stepResultMemento = testStepResultRepository.createStepMemento(testStep, testRun, index);
		}

		// Field values are copied into a memento only when the repository actually created one.
		stepResultMemento.ifPresent(memento -> ravenFieldManager.saveStepMemento(testStep, memento));

		return stepResultMemento;
	}

	/**
	 * Checks that the issue is not already in the ordered call stack that keeps track of nested calls
	 */
	private TestCallValidationResult checkCircularDependency(Set<Long> orderedCallStack, long calledIssueId) {
		// The set holds the calling issue of every call open on the current path; reaching a call
		// whose calling issue is already there means the chain has looped back.
		if (orderedCallStack.contains(calledIssueId)) {
			logger.debug("Test call navigation failed: circular dependency was detected, the ordered call stack with issue ids is {}", orderedCallStack);

			return TestCallValidationResult.failDueToCircularDependency();
		}

		// The id is pushed here and removed in popCallStack; LinkedHashSet keeps insertion order,
		// so the logged stack reads outermost first.
		orderedCallStack.add(calledIssueId);

		return TestCallValidationResult.success();
	}

	private TestCallValidationResult checkComplexity(AtomicInteger currentComplexity) {
		// Incremented before the comparison and never decremented, so the 201st call entered
		// anywhere in the run fails.
		if (currentComplexity.incrementAndGet() > MAX_FINAL_COMPLEXITY) {
			logger.debug("Test call navigation failed: the maximum test call complexity of {} surpassed", MAX_FINAL_COMPLEXITY);

			return TestCallValidationResult.failDueToMaxFinalComplexitySurpassed();
		}

		return TestCallValidationResult.success();
	}

	private TestCallValidationResult checkDepth(AtomicInteger currentDepth) {
		// Depth starts at 0, so a top-level call makes it 1; entering a sixth nested call makes it
		// 6, which fails.
		if (currentDepth.incrementAndGet() > MAX_NESTING_DEPTH) {
			logger.debug("Test call navigation failed: the maximum depth of {} was surpassed", MAX_NESTING_DEPTH);

			return TestCallValidationResult.failDueToMaxDepthSurpassed();
		}

		return TestCallValidationResult.success();
	}

	/**
	 * Validates the called test and the tests its own steps call directly, gathered into one
	 * deduplicated id set.
	 */
	private TestCallValidationResult validateTestCallTree(ExpandedTestCallStep testCallStep) {
		final long childIssueId = testCallStep.getChildIssueId();

		final Stream<Long> childIssueIdStream = Stream.of(childIssueId);
		final Stream<Long> calledIssueIdStream = testCallStep.getSteps().stream()
				.map(TestStep::getTestCall)
				.filter(Objects::nonNull)
				.map(TestCall::getChildTestIssueId);

		final Set<Long> allIssueIdsToValidate = Stream
				.concat(childIssueIdStream, calledIssueIdStream)
				.collect(Collectors.toSet());

		if (CollectionUtils.size(allIssueIdsToValidate) > MAX_FINAL_COMPLEXITY) {
			logger.debug("Test call navigation failed: number of called tests by parent issue = {} surpasses the max final complexity of {}", childIssueId, MAX_FINAL_COMPLEXITY);

			return TestCallValidationResult.failDueToMaxFinalComplexitySurpassed();
		}

		final List<Issue> allIssues = issueManager.getIssueObjects(allIssueIdsToValidate);

		// A size mismatch between the ids and the loaded issues is reported as a deleted issue.
		if (allIssueIdsToValidate.size() != allIssues.size()) {
			logger.debug("Test call navigation failed: there are issues called by parent issue = {} that no longer exist", childIssueId);

			return TestCallValidationResult.failDueToDeletedIssue();
		}

		// Checks run in order (existence, manual test type, browse permission), and the first one
		// that fails decides the error.
		if (allIssues.stream().anyMatch(issue -> !customFieldValueProvider.isManualTestIssue(issue))) {
			logger.debug("Test call navigation failed: there are issues called by parent issue = {} that have invalid issue type or test type", childIssueId);

			return TestCallValidationResult.failDueToInvalidIssueOrTestType();
		}

		if (allIssues.stream().map(permissionService::hasBrowsePermission).anyMatch(browsePermission -> !browsePermission)) {
			logger.debug("Test call navigation failed: there are issues called by parent issue = {} which the current user does not have permission to browse", childIssueId);

			return TestCallValidationResult.failDueToInvalidBrowsePermission();
		}

		return TestCallValidationResult.success();
	}

	private TestCallValidationResult releaseCallStack(ExpansionCounters counters, LinkedHashSet<Long> visitedSteps, ExpandedTestCallStep callStep) {
		// Used where there is no queue; passing an empty list skips the queue removal.
		return popCallStack(counters, visitedSteps, callStep, Collections.emptyList());
	}

	private TestCallValidationResult popCallStack(ExpansionCounters counters, LinkedHashSet<Long> visitedSteps, ExpandedTestCallStep callStep, List<ExpandedTestCallStep> pendingChildSteps) {
		// Undoes the push from checkCircularDependency, so a later sibling call to the same test
		// is not taken for a cycle.
		visitedSteps.remove(callStep.getParentIssueId());

		if (CollectionUtils.isNotEmpty(pendingChildSteps)) {
			// Removes a call that was queued but never resolved, matched by test call id through
			// ExpandedTestCallStep.equals.
			pendingChildSteps.remove(callStep);
		}

		// Only depth is decremented; the complexity counter keeps counting every call entered.
		counters.getDepth().decrementAndGet();

		return TestCallValidationResult.success();
	}

	/**
	 * Holds the test call memento reached while expanding and whether the step mementos below it must be reset
	 */
	private static class TestCallMementoState {

		/**
		 * Null at the top level and for calls found to be new on the comparison path; step lookups
		 * then use the top-level key.
		 */
		private final TestCallMemento memento;

		/**
		 * True when the dataset of this call or any ancestor call changed, which forces the step
		 * results below to be reset.
		 */
		private final boolean changed;

		private TestCallMementoState(@Nullable TestCallMemento memento, boolean changed) {
			this.memento = memento;
			this.changed = changed;
		}

		private static TestCallMementoState empty() {
			return new TestCallMementoState(null, false);
		}

		private static TestCallMementoState forMemento(TestCallMemento memento) {
			return new TestCallMementoState(memento, false);
		}

		private static TestCallMementoState forMementoWithState(@Nullable TestCallMemento memento, boolean changed) {
			return new TestCallMementoState(memento, changed);
		}

		@Nullable
		public TestCallMemento getMemento() {
			return memento;
		}

		public boolean getChanged() {
			return changed;
		}
	}

	/**
	 * Working record for one call during expansion: the called test's steps, the call memento
	 * state it sits under (previous) and the state it passes to its children (current).
	 */
	private static class ExpandedTestCallStep {

		private final TestCall testCall;
		private final long parentIssueId;
		private final long childIssueId;
		private final List<TestStep> steps;
		/**
		 * Both states start empty and are set during expansion; a deferred call gets both only
		 * when its chain is resolved.
		 */
		private TestCallMementoState previousState;
		private TestCallMementoState currentState;

		private ExpandedTestCallStep(TestCall testCall, List<TestStep> steps) {
			this.testCall = testCall;
			this.parentIssueId = testCall.getParentTestIssueId();
			this.childIssueId = testCall.getChildTestIssueId();
			this.steps = steps;
			this.previousState = TestCallMementoState.empty();
			this.currentState = TestCallMementoState.empty();
		}

		public TestCall getTestCall() {
			return testCall;
		}

		public long getParentIssueId() {
			return parentIssueId;
		}

		public long getChildIssueId() {
			return childIssueId;
		}

		public List<TestStep> getSteps() {
			return steps;
		}

		public TestCallMementoState getPreviousState() {
			return previousState;
		}

		public void setPreviousState(TestCallMementoState previousState) {
			this.previousState = previousState;
		}

		public TestCallMementoState getCurrentState() {
			return currentState;
		}

		public void setCurrentState(TestCallMementoState currentState) {
			this.currentState = currentState;
		}

		/**
		 * False both for a call with no steps and for one whose steps are all calls; both cases
		 * are deferred.
		 */
		public boolean hasNonCallSteps() {
			return getSteps().stream().anyMatch(testStep -> testStep.getTestCall() == null);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			ExpandedTestCallStep that = (ExpandedTestCallStep) o;

			// Equality rests on the test call id alone, so the pending queue finds a call whatever
			// its states are.
			return testCall.getID() == that.testCall.getID();
		}

		@Override
		public int hashCode() {
			return Objects.hash(testCall.getID());
		}

		@Override
		public String toString() {
			return "ExpandedTestCallStep {TestCallEntityId=" + testCall.getID() +
					", ParentIssueId=" + parentIssueId +
					", ChildIssueId=" + childIssueId + "}";
		}
	}

	/**
	 * Identifies a stored call memento by its test call and the memento of the enclosing call, so
	 * one call used under different parents maps to separate mementos.
	 */
	private static class TestCallKey {

		private final long callId;
		private final long ancestorMementoId;

		private TestCallKey(long callId, long parentCallMementoId) {
			this.callId = callId;
			this.ancestorMementoId = parentCallMementoId;
		}

		private static TestCallKey keyOf(TestCallMemento memento) {
			// A memento with no ancestor uses noAncestorId, which matches the key
			// findCallMementoByCall builds for a null parent.
			long ancestorMementoId = Optional.ofNullable(memento.getAncestorTestCallMemId()).orElse(noAncestorId);
			return new TestCallKey(memento.getTestCall().getID(), ancestorMementoId);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			TestCallKey that = (TestCallKey) o;

			return callId == that.callId && ancestorMementoId == that.ancestorMementoId;
		}

		@Override
		public int hashCode() {
			return Objects.hash(callId, ancestorMementoId);
		}
	}

	/**
	 * Identifies a stored step memento by step id and the call memento it sits under, or by
	 * noAncestorId at the top level.
	 */
	private static class TestStepKey {

		private final int stepId;
		private final long callMementoId;

		private TestStepKey(int stepId) {
			this(stepId, noAncestorId);
		}

		private TestStepKey(int stepId, long callMementoId) {
			this.stepId = stepId;
			this.callMementoId = callMementoId;
		}

		private static TestStepKey keyOf(TestStepMemento memento) {
			final TestStep step = memento.getTestStep();

			// keyOf is only reached for mementos with a linked step, because MementoCache filters
			// out the others first.
			return Optional.ofNullable(memento.getTestCallMementoId())
					.map(parentCallId -> createWithMemento(step, parentCallId))
					.orElseGet(() -> createForStep(step));
		}

		private static TestStepKey createWithMemento(TestStep step, Long parentCallId) {
			return new TestStepKey(step.getID(), parentCallId);
		}

		private static TestStepKey createForStep(TestStep step) {
			return new TestStepKey(step.getID());
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			TestStepKey that = (TestStepKey) o;

			return stepId == that.stepId && callMementoId == that.callMementoId;
		}

		@Override
		public int hashCode() {
			return Objects.hash(stepId, callMementoId);
		}
	}

	private static class MementoCache {

		private final Map<TestStepKey, TestStepMemento> stepMementos;
		private final Map<TestCallKey, TestCallMemento> callMementos;
		private final Set<Integer> usedStepMementoIds = new HashSet<>();
		private final Set<Long> usedCallMementoIds = new HashSet<>();

		private MementoCache(List<TestStepMemento> stepMementos, List<TestCallMemento> callMementos) {
			// Mementos without a step or call are left out of the maps; if two share a key, the
			// first in list order is kept and the other is never matched, so it is reported as
			// unused.
			this.stepMementos = stepMementos.stream()
					.filter(m -> m.getTestStep() != null)
					.collect(Collectors.toMap(TestStepKey::keyOf, m -> m, (m1, m2) -> m1));

			this.callMementos = callMementos.stream()
					.filter(m -> m.getTestCall() != null)
					.collect(Collectors.toMap(TestCallKey::keyOf, m -> m, (m1, m2) -> m1));
		}

		private Optional<TestStepMemento> findStepMemento(TestStep step, TestCallMemento parentTestCallMemento) {
			if (parentTestCallMemento == null) {
				// A null parent uses the one-argument key with noAncestorId, matching keyOf for
				// mementos that have no call memento id.
				return Optional.ofNullable(stepMementos.get(new TestStepKey(step.getID())));
			}

			return Optional.ofNullable(stepMementos.get(new TestStepKey(step.getID(), parentTestCallMemento.getID())));
		}

		private Optional<TestCallMemento> findCallMementoByCall(TestCall step, @Nullable TestCallMemento parent) {
			final long ancestorMementoId = Optional.ofNullable(parent)
					.map(TestCallMemento::getID)
					.orElse(noAncestorId);

			return Optional.ofNullable(callMementos.get(new TestCallKey(step.getID(), ancestorMementoId)));
		}

		private void markCallMementoUsed(long id) {
			usedCallMementoIds.add(id);
		}

		/**
		 * Unused means present in the map but never marked during this pass.
		 */
		private Set<Long> getUnusedCallMementoIds() {
			return callMementos.values().stream()
					.map(TestCallMemento::getID)
					.filter(id -> !usedCallMementoIds.contains(id))
					.collect(Collectors.toSet());
		}

		private void markStepMementoUsed(int id) {
			usedStepMementoIds.add(id);
		}

		private Set<Integer> getUnusedStepMementoIds() {
			return stepMementos.values().stream()
					.map(TestStepMemento::getID)
					.filter(id -> !usedStepMementoIds.contains(id))
					.collect(Collectors.toSet());
		}
	}

	/**
	 * Mutable counters shared by the whole recursion of one entry point; each public method
	 * creates its own instance.
	 */
	private static class ExpansionCounters {

		/**
		 * Counts plain steps only, giving each memento its 1-based position in the flattened list.
		 */
		private final AtomicInteger stepIndex = new AtomicInteger(0);
		private final AtomicInteger complexity = new AtomicInteger(0);
		private final AtomicInteger depth = new AtomicInteger(0);

		private AtomicInteger getStepIndex() {
			return stepIndex;
		}

		private AtomicInteger getComplexity() {
			return complexity;
		}

		private AtomicInteger getDepth() {
			return depth;
		}
	}
}
