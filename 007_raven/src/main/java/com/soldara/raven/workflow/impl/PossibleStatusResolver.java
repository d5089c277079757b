/*
 * Works out which statuses a test run, or one iteration of a manual run, may be moved to from its
 * current status. Each public entry first resolves the test's kind, from the run's memento if it
 * has one and otherwise from the test issue and its test version. It then hands off to a rule set
 * for that kind. Manual runs and cucumber runs with more than one example follow a state machine
 * driven by the current status and the statuses of the run's step or example results. Generic
 * runs, other runs and plain cucumber scenarios may move to any status except the current one.
 * Every answer is rebuilt from the injected managers on each call, and an empty array always means
 * no change is allowed.
 */
package com.soldara.raven.workflow.impl;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.ScenarioType;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.service.ScenarioTypeManager;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStepResultManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.workflow.TestRunStatusWorkflow;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Holds no mutable state of its own, so repeated calls for the same run differ only if the
 * managers' data has changed in between.
 */
public class PossibleStatusResolver implements TestRunStatusWorkflow {

    private final TestRunManager testRunManager;
    private final IssueManager issueManager;
    private final TestStatusManager statusManager;
    private final TestStepResultManager testStepResultManager;
    private final TestVersionManager testVersionManager;
    private final ScenarioTypeManager scenarioTypeManager;
    /**
     * When true, cucumber and generic runs get an empty array and so cannot change status at all;
     * manual, other and none kinds are not affected by it.
     */
    private final boolean skipCucumber;

    public PossibleStatusResolver(TestRunManager testRunManager, IssueManager issueManager, TestStatusManager statusManager,
            TestStepResultManager testStepResultManager, boolean skipCucumber, TestVersionManager testVersionManager, ScenarioTypeManager scenarioTypeManager) {
        this.testRunManager = testRunManager;
        this.issueManager = issueManager;
        this.statusManager = statusManager;
        this.testStepResultManager = testStepResultManager;
        this.skipCucumber = skipCucumber;
        this.testVersionManager = testVersionManager;
        this.scenarioTypeManager = scenarioTypeManager;
    }

    /**
     * Membership is checked with equals through ArrayUtils.contains, so this accepts exactly what
     * getAllowedStatuses returns; a run whose kind cannot be resolved accepts nothing.
     */
    @Override
    public boolean isAllowedStatus(TestRun run, TestRunStatus status) {
        return ArrayUtils.contains(getAllowedStatuses(run), status);
    }

    /**
     * Every path returns an array and never null, so callers can iterate the result directly; the
     * OTHER and NONE kinds share one rule set.
     */
    @Override
    public TestRunStatus[] getAllowedStatuses(TestRun run) {
        TestType testType = getTestKind(run);
        if (testType == null) {
            return new TestRunStatus[0];
        } else {
            switch (testType) {
                case MANUAL:
                    return getManualRunStatuses(run);
                case CUCUMBER:
                    return getCucumberStatuses(run, skipCucumber);
                case GENERIC:
                    return getGenericStatuses(run, skipCucumber);
                case OTHER:
                case NONE:
                    return getOtherStatuses(run);
            }
            // Reached only for a TestType constant not listed in the switch; such kinds allow no
            // change.
            return new TestRunStatus[0];
        }
    }


    @Override
    public TestRunStatus[] getAllowedIterationStatuses(TestRunIteration iteration) {
        // The iteration leads back to its run by id; if no run is found, the result is an empty
        // array rather than an exception.
        return testRunManager.findTestRunOptionalById(iteration.getTestRunId()).map(run -> getIterationStatusesFor(iteration, run)).orElseGet(() -> new TestRunStatus[0]);
    }

    /**
     * Only manual tests have iteration-level rules; any other kind, or a kind that cannot be
     * resolved, yields an empty array.
     */
    private TestRunStatus[] getIterationStatusesFor(TestRunIteration iteration, TestRun run) {
        TestType testType = getTestKind(run);
        if (testType == null) {
            return new TestRunStatus[0];
        }
        switch (testType) {
            case MANUAL:
                return getManualIterationStatuses(run, iteration);
            default:
                return new TestRunStatus[0];
        }
    }

    /**
     * Applies the same state machine as getManualRunStatuses, but it looks only at the step
     * results fetched for this run and iteration id, so other iterations' steps do not shape the
     * answer.
     */
    private TestRunStatus[] getManualIterationStatuses(TestRun run, TestRunIteration iteration) {
        TestRunStatus status = statusManager.getStatus(iteration.getStatus());
        Long iterationId = iteration.getID();
        if (status.isNative()) {
            // The cast relies on every native status being a NativeTestRunStatus constant.
            switch ((NativeTestRunStatus) status) {
                case ABORTED:
                    // allowed statuses:
                    //   - all iteration steps TODO: TODO and FAIL
                    //   - otherwise: max step status
                    //   - custom statuses
                    if (allIterationStepsTodo(run, iterationId)) {
                        return Iterables.toArray(Iterables.concat(
                                Lists.newArrayList(NativeTestRunStatus.TODO, NativeTestRunStatus.FAIL), statusManager.getCustomStatuses()), TestRunStatus.class);
                    } else {
                        // Offers a single status derived from the steps, the one with the highest
                        // stored id, followed by the custom statuses.
                        TestRunStatus maxStepStatus = getMaxIterationStepStatus(run, iterationId);
                        return Iterables.toArray(Iterables.concat(Lists.newArrayList(maxStepStatus), statusManager.getCustomStatuses()), TestRunStatus.class);
                    }
                case EXECUTING:
                    //   - abort
                    //   - custom statuses
                    return Iterables.toArray(Iterables.concat(
                            Lists.newArrayList(NativeTestRunStatus.ABORTED), statusManager.getCustomStatuses()), TestRunStatus.class);
                case FAIL:
                    // allowed statuses, only when all iteration steps are TODO:
                    //   - TODO
                    //   - abort
                    //   - custom statuses
                    if (allIterationStepsTodo(run, iterationId)) {
                        return Iterables.toArray(Iterables.concat(
                                Lists.newArrayList(NativeTestRunStatus.TODO, NativeTestRunStatus.ABORTED), statusManager.getCustomStatuses()), TestRunStatus.class);
                    }
                    return new TestRunStatus[0];
                case TODO:
                    // allowed statuses:
                    //   - FAIL, when all iteration steps are TODO
                    //   - abort
                    //   - custom statuses
                    if (allIterationStepsTodo(run, iterationId)) {
                        return Iterables.toArray(Iterables.concat(
                                Lists.newArrayList(NativeTestRunStatus.FAIL, NativeTestRunStatus.ABORTED), statusManager.getCustomStatuses()), TestRunStatus.class);
                    } else {
                        return Iterables.toArray(Iterables.concat(
                                Lists.newArrayList(NativeTestRunStatus.ABORTED), statusManager.getCustomStatuses()), TestRunStatus.class);
                    }
                // PASS is terminal, and the default also locks any native constant not handled
                // above.
                case PASS:
                default:
                    return new TestRunStatus[0];
            }
        } else {
            // custom status:
            //   - max step status
            //   - abort
            //   - the other custom statuses
            TestRunStatus maxIterationStepStatus = getMaxIterationStepStatus(run, iterationId);
            // The derived step status always comes first and ABORTED second; the current custom
            // status is removed from the tail so it is never offered as a move to itself.
            return Iterables.toArray(Iterables.concat(Lists.newArrayList(maxIterationStepStatus,
                    NativeTestRunStatus.ABORTED), nativeStatusesExcept(status)), TestRunStatus.class);
        }
    }

    /**
     * The same state machine as the iteration version, but it weighs every step result of the run,
     * as returned by findByRun.
     */
    private TestRunStatus[] getManualRunStatuses(TestRun run) {
        TestRunStatus status = statusManager.getStatus(run.getStatus());
        if (status.isNative()) {
            switch ((NativeTestRunStatus) status) {
                case ABORTED:
                    // allowed statuses:
                    //   - all steps TODO: TODO and FAIL
                    //   - otherwise: max step status
                    //   - custom statuses
                    if (allStepResultsTodo(run)) {
                        return Iterables.toArray(Iterables.concat(
                                Lists.newArrayList(NativeTestRunStatus.TODO, NativeTestRunStatus.FAIL), statusManager.getCustomStatuses()), TestRunStatus.class);
                    } else {
                        TestRunStatus maxStepStatus = getMaxStepStatus(run);
                        return Iterables.toArray(Iterables.concat(Lists.newArrayList(maxStepStatus), statusManager.getCustomStatuses()), TestRunStatus.class);
                    }
                case EXECUTING:
                    //   - abort
                    //   - custom statuses
                    return Iterables.toArray(Iterables.concat(
                            Lists.newArrayList(NativeTestRunStatus.ABORTED), statusManager.getCustomStatuses()), TestRunStatus.class);
                case FAIL:
                    // allowed statuses, only when all steps are TODO:
                    //   - TODO
                    //   - abort
                    //   - custom statuses
                    if (allStepResultsTodo(run)) {
                        return Iterables.toArray(Iterables.concat(
                                Lists.newArrayList(NativeTestRunStatus.TODO, NativeTestRunStatus.ABORTED), statusManager.getCustomStatuses()), TestRunStatus.class);
                    }
                    return new TestRunStatus[0];
                case TODO:
                    // allowed statuses:
                    //   - FAIL, when all steps are TODO
                    //   - abort
                    //   - custom statuses
                    if (allStepResultsTodo(run)) {
                        return Iterables.toArray(Iterables.concat(
                                Lists.newArrayList(NativeTestRunStatus.FAIL, NativeTestRunStatus.ABORTED), statusManager.getCustomStatuses()), TestRunStatus.class);
                    } else {
                        return Iterables.toArray(Iterables.concat(
                                Lists.newArrayList(NativeTestRunStatus.ABORTED), statusManager.getCustomStatuses()), TestRunStatus.class);
                    }
                case PASS:
                default:
                    return new TestRunStatus[0];
            }
        } else {
            // custom status:
            //   - max step status
            //   - abort
            //   - the other custom statuses
            TestRunStatus maxStatus = getMaxStepStatus(run);
            return Iterables.toArray(Iterables.concat(Lists.newArrayList(maxStatus,
                    NativeTestRunStatus.ABORTED), nativeStatusesExcept(status)), TestRunStatus.class);
        }
    }

    /**
     * The current status is read before the skip check, but when skip is true it is not used and
     * the answer is always empty.
     */
    private TestRunStatus[] getCucumberStatuses(TestRun run, boolean skip) {
        TestRunStatus status = statusManager.getStatus(run.getStatus());
        if (skip) {
            return new TestRunStatus[0];
        } else {
            ScenarioType scenarioType = getCucumberType2(run);
            // A null scenario type, which happens when the issue or its test version is missing,
            // is treated like a plain scenario.
            if (scenarioType == null || scenarioType == ScenarioType.SCENARIO) {
                return allStatusesExcept(status).toArray(new TestRunStatus[0]);
            } else {
                Iterable<TestExampleResult> steps = testRunManager.getExampleResults(run);
                // Drops the first example result, and every rule below sees only the rest; with
                // three results two are weighed, and with one or none the sequence is empty.
                steps = Iterables.skip(steps, 1);
                // With no remaining examples there is nothing to drive the state machine, so the
                // run may move to any status except its current one.
                if (Iterables.isEmpty(steps)) {
                    return allStatusesExcept(status).toArray(new TestRunStatus[0]);
                } else {
                    if (status.isNative()) {
                        switch ((NativeTestRunStatus) status) {
                            case ABORTED:
                                // allowed statuses:
                                //   - all examples TODO: TODO and FAIL
                                //   - otherwise: max example status
                                //   - custom statuses
                                if (allExamplesTodo(steps)) {
                                    return Iterables.toArray(Iterables.concat(
                                            Lists.newArrayList(NativeTestRunStatus.TODO, NativeTestRunStatus.FAIL), statusManager.getCustomStatuses()), TestRunStatus.class);
                                } else {
                                    // Safe to call here because the sequence is known to be
                                    // non-empty; getMaxExampleStatus itself falls back to PASS on
                                    // an empty input.
                                    TestRunStatus maxExampleStatus = getMaxExampleStatus(steps);
                                    return Iterables.toArray(Iterables.concat(Lists.newArrayList(maxExampleStatus), statusManager.getCustomStatuses()), TestRunStatus.class);
                                }
                            case FAIL:
                                // allowed statuses, only when all examples are TODO:
                                //   - TODO
                                //   - abort
                                //   - custom statuses
                                if (allExamplesTodo(steps)) {
                                    return Iterables.toArray(Iterables.concat(
                                            Lists.newArrayList(NativeTestRunStatus.TODO, NativeTestRunStatus.ABORTED), statusManager.getCustomStatuses()), TestRunStatus.class);
                                }
                                return new TestRunStatus[0];
                            case TODO:
                                // allowed statuses:
                                //   - FAIL, when all examples are TODO
                                //   - abort
                                //   - custom statuses
                                if (allExamplesTodo(steps)) {
                                    return Iterables.toArray(Iterables.concat(
                                            Lists.newArrayList(NativeTestRunStatus.FAIL, NativeTestRunStatus.ABORTED), statusManager.getCustomStatuses()), TestRunStatus.class);
                                } else {
                                    return Iterables.toArray(Iterables.concat(
                                            Lists.newArrayList(NativeTestRunStatus.ABORTED), statusManager.getCustomStatuses()), TestRunStatus.class);
                                }
                            case EXECUTING:
                                //   - abort
                                //   - custom statuses
                                return Iterables.toArray(Iterables.concat(
                                        Lists.newArrayList(NativeTestRunStatus.ABORTED), statusManager.getCustomStatuses()), TestRunStatus.class);
                            // Placing default before PASS changes nothing, since both labels share
                            // the same empty result.
                            default:
                            case PASS:
                                return new TestRunStatus[0];
                        }
                    } else {
                        // custom status:
                        //   - max example status
                        //   - abort
                        //   - the other custom statuses
                        TestRunStatus maxExampleStatus = getMaxExampleStatus(steps);
                        return Iterables.toArray(Iterables.concat(Lists.newArrayList(maxExampleStatus,
                                NativeTestRunStatus.ABORTED), nativeStatusesExcept(status)), TestRunStatus.class);
                    }
                }
            }
        }

    }

    /**
     * Unlike the manual and cucumber rules, the current status and step results play no part
     * beyond excluding the current status.
     */
    private TestRunStatus[] getGenericStatuses(TestRun run, boolean skip) {
        TestRunStatus status = statusManager.getStatus(run.getStatus());
        if (skip) {
            return new TestRunStatus[0];
        } else {
            return allStatusesExcept(status).toArray(new TestRunStatus[0]);
        }
    }

    /**
     * Not gated by skipCucumber, so other and none runs always get every status except the current
     * one.
     */
    private TestRunStatus[] getOtherStatuses(TestRun run) {
        TestRunStatus status = statusManager.getStatus(run.getStatus());
        return allStatusesExcept(status).toArray(new TestRunStatus[0]);
    }

    /**
     * Copies the manager's list so the removal cannot alter it; because the argument is an object,
     * List.remove(Object) is chosen and drops only the first equal entry, leaving the list whole
     * if the status is absent.
     */
    private List<TestRunStatus> allStatusesExcept(TestRunStatus status) {
        List<TestRunStatus> allStatuses = new ArrayList<TestRunStatus>(statusManager.getAllStatuses());
        allStatuses.remove(status);
        return allStatuses;
    }

    /**
     * Starts from the custom statuses only, so removing a native status leaves the list unchanged;
     * only a custom argument actually shrinks it.
     */
    private List<TestRunStatus> nativeStatusesExcept(TestRunStatus status) {
        List<TestRunStatus> allStatuses = new ArrayList<TestRunStatus>(statusManager.getCustomStatuses());
        allStatuses.remove(status);
        return allStatuses;
    }

    private boolean allIterationStepsTodo(TestRun run, Long iterationId) {
        return Iterables.all(testStepResultManager.findByRunAndStatus(run, iterationId), new Predicate<TestStepResult>() {
            @Override
            public boolean apply(@Nullable TestStepResult input) {
                return input.getStatus() == NativeTestRunStatus.TODO.getId();
            }
        });
    }

    /**
     * Same check as allIterationStepsTodo, but over all of the run's step results regardless of
     * iteration.
     */
    private boolean allStepResultsTodo(TestRun run) {
        return Iterables.all(testStepResultManager.findByRun(run), new Predicate<TestStepResult>() {
            @Override
            public boolean apply(@Nullable TestStepResult input) {
                return input.getStatus() == NativeTestRunStatus.TODO.getId();
            }
        });
    }

    /**
     * Operates on the already-skipped sequence, so the first example result never affects the
     * outcome.
     */
    private boolean allExamplesTodo(Iterable<TestExampleResult> steps) {
        return Iterables.all(steps, new Predicate<TestExampleResult>() {
            @Override
            public boolean apply(@Nullable TestExampleResult input) {
                return input.getStatus() == NativeTestRunStatus.TODO.getId();
            }
        });
    }

    /**
     * The running maximum starts at PASS's id, so the result is never lower than PASS's id. For
     * example, with PASS id p and steps holding p, p and some q greater than p, the loop ends at q
     * and the status for q is returned. If every step's id is below p, the result is PASS.
     */
    private TestRunStatus getMaxStepStatus(TestRun run) {
        final List<TestStepResult> stepResults = testStepResultManager.findByRun(run);
        if (stepResults.isEmpty()) {
            return NativeTestRunStatus.TODO;
        } else {
            int max = NativeTestRunStatus.PASS.getId();
            for (TestStepResult stepResult : stepResults) {
                if (stepResult.getStatus() > max) {
                    max = stepResult.getStatus();
                }
            }
            return statusManager.getStatus(max);
        }
    }

    private TestRunStatus getMaxIterationStepStatus(TestRun run, Long iterationId) {
        final List<TestStepResult> stepResults = testStepResultManager.findByRunAndStatus(run, iterationId);
        if (stepResults.isEmpty()) {
            return NativeTestRunStatus.TODO;
        } else {
            int max = NativeTestRunStatus.PASS.getId();
            for (TestStepResult stepResult : stepResults) {
                if (stepResult.getStatus() > max) {
                    max = stepResult.getStatus();
                }
            }
            return statusManager.getStatus(max);
        }
    }

    /**
     * Has no empty check of its own, so an empty sequence yields PASS; both of its callers only
     * reach it after the non-empty test.
     */
    private TestRunStatus getMaxExampleStatus(Iterable<TestExampleResult> steps) {
        //first is already excluded
        int max = NativeTestRunStatus.PASS.getId();
        for (TestExampleResult step : steps) {
            if (step.getStatus() > max) {
                max = step.getStatus();
            }
        }
        return statusManager.getStatus(max);
    }

    /**
     * Prefers the memento stored on the run and parses its legacy type name; otherwise it needs
     * both the issue and the matching test version, and returns null if either is missing, which
     * makes every caller return an empty array.
     */
    private TestType getTestKind(TestRun run) {
        if (run.getTestMemento() != null) {
            return TestType.getKindByLegacyName(run.getTestMemento().getType());
        } else {
            final MutableIssue issue = issueManager.getIssueObject(run.getTestIssueId());
            if (issue == null) {
                return null;
            } else {
                TestVersion testVersion = testVersionManager.getTestVersion(run.getTestVersionId(), run.getTestIssueId());
                if (testVersion == null) {
                    return null;
                }
                return testVersionManager.getTestTypeByVersionId(testVersion.getID());
            }
        }
    }

    /**
     * Resolved the same way as getTestKind; on the memento path Enum.valueOf throws
     * IllegalArgumentException for a name that matches no ScenarioType constant, and
     * NullPointerException for a null name.
     */
    private ScenarioType getCucumberType2(TestRun run) {
        if (run.getTestMemento() != null) {
            return ScenarioType.valueOf(run.getTestMemento().getCucumberType());
        } else {
            final MutableIssue issue = issueManager.getIssueObject(run.getTestIssueId());
            if (issue == null) {
                return null;
            } else {
                TestVersion testVersion = testVersionManager.getTestVersion(run.getTestVersionId(), run.getTestIssueId());
                if (testVersion == null) {
                    return null;
                }
                return scenarioTypeManager.resolveIssueTypeForIterations(issue, testVersion.getID());
            }
        }
    }

}
