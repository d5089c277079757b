package com.soldara.raven.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.archiving.services.RavenEntityArchiver;
import com.soldara.raven.dao.JiraEntitiesDAO;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.repository.TestStepResultRepository;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.TestRepositoryIntegrityService;
import com.soldara.raven.service.IntegrityService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStepService;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.java.ao.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds and repairs Raven data left inconsistent by changes made around it (issues, projects or test runs removed
 * without their events, archiving interrupted): each check has its repair, done by the component that owns the
 * data.
 */
public class IntegrityServiceImpl implements IntegrityService {

    private static final Logger LOG = LoggerFactory.getLogger(IntegrityServiceImpl.class);

    private static final String WITHOUT_RUN = "TEST_RUN_ID IS NULL";
    private static final String WITHOUT_MEMENTO = "TEST_STEP_MEMENTO_ID IS NULL";

    private final ActiveObjects activeObjects;
    private final RavenIssueLinkManager ravenIssueLinkManager;
    private final TestRunManager testRunManager;
    private final TestStepService testStepService;
    private final TestStepResultRepository testStepResultRepository;
    private final JiraEntitiesDAO jiraEntitiesDAO;
    private final RavenEntityArchiver ravenEntityArchiver;
    private final TestRepositoryIntegrityService testRepositoryIntegrityService;

    public IntegrityServiceImpl(final ActiveObjects activeObjects, final RavenIssueLinkManager ravenIssueLinkManager,
                                final TestRunManager testRunManager, final TestStepService testStepService,
                                final TestStepResultRepository testStepResultRepository, final JiraEntitiesDAO jiraEntitiesDAO,
                                final RavenEntityArchiver ravenEntityArchiver,
                                final TestRepositoryIntegrityService testRepositoryIntegrityService) {
        this.activeObjects = activeObjects;
        this.ravenIssueLinkManager = ravenIssueLinkManager;
        this.testRunManager = testRunManager;
        this.testStepService = testStepService;
        this.testStepResultRepository = testStepResultRepository;
        this.jiraEntitiesDAO = jiraEntitiesDAO;
        this.ravenEntityArchiver = ravenEntityArchiver;
        this.testRepositoryIntegrityService = testRepositoryIntegrityService;
    }

    /**
     * Runs the checks in the order of the data they touch (links, steps, runs, then screens and archive); a repair
     * that fails is logged and the next check still runs.
     */
    @Override
    public void checkIntegrity() {
        LOG.debug("Checking the integrity of Raven's data");
        checkAndFix("invalid links", this::hasInvalidLinks, this::fixInvalidLinks);
        // Step mementos are fixed before step results, because deleting a memento also deletes its
        // step results. Those results are then no longer checked.
        checkAndFix("invalid steps", this::hasInvalidSteps, this::fixInvalidSteps);
        checkAndFix("invalid step mementos", this::hasInvalidMementosSteps, this::fixMementosSteps);
        checkAndFix("invalid step results", this::hasInvalidStepResults, this::fixInvalidStepResults);
        checkAndFix("duplicated test runs", this::hasDuplicatedTestRuns, this::fixDuplicatedTestRuns);
        checkAndFix("invalid test runs", this::hasInvalidTestRuns, this::fixInvalidTestRuns);
        checkAndFix("screens with duplicated custom fields", this::hasInvalidScreensWithDuplicatedCF,
                this::fixInvalidScreensWithDuplicatedCF);
        checkAndFix("invalid archived test runs", this::hasInvalidArchivedTestRuns, this::fixInvalidArchivedTestRuns);
        checkAndFix("invalid archived leaves", this::hasInvalidArchivedLeaves, this::fixInvalidArchivedLeaves);
        LOG.debug("Integrity of Raven's data checked");
    }

    /**
     * Only RuntimeException is caught. An Error still propagates and stops the checks that follow.
     */
    private void checkAndFix(final String name, final BooleanSupplier check, final Runnable fix) {
        try {
            if (check.getAsBoolean()) {
                LOG.warn("Fixing Raven integrity violation: {}", name);
                fix.run();
            }
        } catch (RuntimeException e) {
            LOG.error("Raven integrity check of {} failed", name, e);
        }
    }

    @Override
    public boolean hasInvalidLinks() {
        return ravenIssueLinkManager.hasInvalidIssueLinks();
    }

    /**
     * Step mementos that belong to no test run.
     */
    @Override
    public boolean hasInvalidMementosSteps() {
        // Uses the same condition as the fix, so a true answer means the fix has rows to delete.
        return activeObjects.count(TestStepMemento.class, Query.select().where(WITHOUT_RUN)) > 0;
    }

    @Override
    public boolean hasInvalidSteps() {
        return testStepService.hasInvalidTestSteps();
    }

    /**
     * Step results that belong to no test run or are tied to no step memento.
     */
    @Override
    public boolean hasInvalidStepResults() {
        // True when either kind is present. The fix handles both kinds.
        return testRunManager.hasOrphanStepResults() || testRunManager.hasStepResultIntegrityIssues();
    }

    @Override
    public boolean hasDuplicatedTestRuns() {
        return testRunManager.hasDuplicateTestRuns();
    }

    @Override
    public boolean hasInvalidTestRuns() {
        return testRunManager.hasInvalidTestRuns();
    }

    @Override
    public boolean hasInvalidScreensWithDuplicatedCF() {
        return !jiraEntitiesDAO.findDuplicatedCustomFields().isEmpty();
    }

    @Override
    public boolean hasInvalidArchivedTestRuns() {
        return testRunManager.hasInvalidArchivedTestRuns();
    }

    @Override
    public boolean hasInvalidArchivedLeaves() {
        // Either inconsistency, archived or restored, triggers the fix, which always handles both.
        return !ravenEntityArchiver.findInconsistentArchivedLeafIds().isEmpty()
                || !ravenEntityArchiver.findInconsistentRestoredLeafIds().isEmpty();
    }

    @Override
    public void fixInvalidLinks() {
        final int deleted = ravenIssueLinkManager.deleteInvalidIssueLinks();
        LOG.info("Deleted {} invalid issue links", deleted);
    }

    /**
     * Deletes the step mementos that belong to no test run, with their step results.
     */
    @Override
    public void fixMementosSteps() {
        // Collected before deleting, so the logged count is the number of mementos found.
        final Set<Integer> mementoIds = Arrays.stream(activeObjects.find(TestStepMemento.class, Query.select().where(WITHOUT_RUN)))
                .map(TestStepMemento::getID)
                .collect(Collectors.toSet());
        testStepResultRepository.deleteStepMementos(mementoIds);
        LOG.info("Deleted {} step mementos without test run", mementoIds.size());
    }

    @Override
    public void fixInvalidSteps() {
        final int deleted = testStepService.deleteInvalidTestSteps();
        LOG.info("Deleted {} invalid test steps", deleted);
    }

    /**
     * Deletes the step results of no test run; a result tied to no step memento is tied to the memento of its step
     * in its run (made when the run has none), and deleted when it has no step either.
     */
    @Override
    public void fixInvalidStepResults() {
        int deleted = 0;
        int fixed = 0;
        // Results with no run are deleted even when they also have no memento.
        for (TestStepResult result : activeObjects.find(TestStepResult.class, Query.select().where(WITHOUT_RUN))) {
            testStepResultRepository.deleteStepResult(result.getID());
            deleted++;
        }
        for (TestStepResult result : activeObjects.find(TestStepResult.class, Query.select().where(WITHOUT_MEMENTO))) {
            // Without both a step and a run, no memento can be found or created, so the result is
            // deleted.
            if (result.getTestStep() == null || result.getTestRun() == null) {
                testStepResultRepository.deleteStepResult(result.getID());
                deleted++;
                continue;
            }
            // An existing memento for the run and step is reused, and one is created only when
            // none exists, so repeated checks never add a second memento for the same pair.
            final Optional<TestStepMemento> memento = Optional.ofNullable(testStepResultRepository
                    .findStepMemento(result.getTestRun().getID(), result.getTestStep().getID())
                    .orElseGet(() -> testStepResultRepository.createStepMemento(result.getTestStep(), result.getTestRun()).orElse(null)));
            // When creation yields nothing, the result stays untied and is counted neither deleted
            // nor fixed. The next check finds it again.
            if (memento.isPresent()) {
                result.setTestStepMemento(memento.get());
                testStepResultRepository.updateStepResult(result);
                fixed++;
            }
        }
        LOG.info("Deleted {} and fixed {} invalid step results", deleted, fixed);
    }

    @Override
    public void fixDuplicatedTestRuns() {
        final int deleted = testRunManager.fixDuplicateTestRuns();
        LOG.info("Deleted {} duplicated test runs", deleted);
    }

    @Override
    public void fixInvalidTestRuns() {
        final int deleted = testRunManager.deleteInvalidTestRuns();
        LOG.info("Deleted {} invalid test runs", deleted);
    }

    @Override
    public void fixInvalidScreensWithDuplicatedCF() {
        jiraEntitiesDAO.deleteDuplicatedCustomFields();
    }

    @Override
    public void fixInvalidArchivedTestRuns() {
        testRunManager.fixArchivedTestRuns();
    }

    /**
     * Restores the leaves archived while their tests are not, then archives the leaves of archived tests.
     */
    @Override
    public void fixInvalidArchivedLeaves() {
        ravenEntityArchiver.restoreInconsistentLeaves();
        ravenEntityArchiver.archiveInconsistentLeaves();
    }

    @Override
    public void fixTestRepository() {
        LOG.info("Fixing the test repositories: {}", testRepositoryIntegrityService.fixAllTests().getMessage());
    }

    @Override
    public void fixTestPlanBoard() {
        LOG.info("Fixing the test plan boards: {}", testRepositoryIntegrityService.fixAllTestPlans().getMessage());
    }
}
