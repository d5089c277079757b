package com.soldara.raven.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunRequirement;
import com.soldara.raven.repository.TestRunRequirementRepository;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.service.TestRunRequirementStatusService;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the status each test run gives to its requirements. A result marked for recalculation takes the
 * requirement status of its run's current status when it is read.
 */
public class DefaultTestRunRequirementStatusService implements TestRunRequirementStatusService {

    /**
     * A result marked for recalculation is stored with a marker status until its run's status is
     * resolved.
     */
    private static final Logger logger = LoggerFactory.getLogger(DefaultTestRunRequirementStatusService.class);

    private final ActiveObjects activeObjects;
    private final TestRunRequirementRepository testRunRequirementRepository;
    private final TestStatusManager testStatusManager;

    public DefaultTestRunRequirementStatusService(final ActiveObjects activeObjects,
                                                  final TestRunRequirementRepository testRunRequirementRepository,
                                                  final TestStatusManager testStatusManager) {
        this.activeObjects = activeObjects;
        this.testRunRequirementRepository = testRunRequirementRepository;
        this.testStatusManager = testStatusManager;
    }

    @Override
    public List<TestRunRequirement> getRequirementResults(TestRun testRun) {
        // Reading can write: marked results are resolved and saved before they are returned.
        return testRunRequirementRepository.getByTestRunId(testRun.getID()).stream()
                .map(this::resolve)
                .collect(Collectors.toList());
    }

    @Override
    public TestRunRequirement getRequirementResult(TestRun testRun, Issue requirement) {
        final TestRunRequirement found = find(testRun, requirement);
        return found == null ? null : resolve(found);
    }

    @Override
    public TestRunRequirement updateRequirementResult(TestRun testRun, Issue requirement, RequirementStatus status) {
        final TestRunRequirement found = find(testRun, requirement);
        if (found == null) {
            // The status is stored by enum ordinal, here and on update, so reordering
            // RequirementStatus changes the meaning of stored rows.
            return testRunRequirementRepository.create(testRun.getID(), requirement.getId(), status.ordinal());
        }
        found.setStatus(status.ordinal());
        found.save();
        return found;
    }

    /**
     * Same as {@link #updateRequirementResult}.
     */
    public TestRunRequirement updateStatus(TestRun testRun, Issue requirement, RequirementStatus status) {
        return updateRequirementResult(testRun, requirement, status);
    }

    @Override
    public void deleteRequirementResults(Issue requirement) {
        // Removes the requirement's results in every test run, not only in one.
        activeObjects.delete(activeObjects.find(TestRunRequirement.class,
                Query.select().where("REQUIREMENT_ISSUE = ?", requirement.getId())));
    }

    /**
     * Resolves every result marked for recalculation.
     */
    @Override
    public void initStatuses() {
        // Each result is resolved and saved on its own. Results that cannot be resolved stay
        // marked and are counted in the log anyway.
        final TestRunRequirement[] marked = activeObjects.find(TestRunRequirement.class,
                Query.select().where("STATUS = ?", TestRunRequirementRepository.RECALCULATE_STATUS));
        for (TestRunRequirement result : marked) {
            resolve(result);
        }
        logger.debug("Resolved {} test run requirement results", marked.length);
    }

    /**
     * When several rows match the run and requirement, the first one returned is read and updated,
     * and the others are left alone.
     */
    private TestRunRequirement find(TestRun testRun, Issue requirement) {
        final TestRunRequirement[] found = activeObjects.find(TestRunRequirement.class,
                Query.select().where("TEST_RUN_ID = ? AND REQUIREMENT_ISSUE = ?", testRun.getID(), requirement.getId()));
        return found.length == 0 ? null : found[0];
    }

    /**
     * Only results still holding the recalculation marker are rewritten and saved. A result stays
     * marked when it has no run, when its run's status is unknown to the status manager, or when
     * that status maps to no requirement status. Reads then return the marker as the status.
     */
    private TestRunRequirement resolve(TestRunRequirement result) {
        if (result.getStatus() == TestRunRequirementRepository.RECALCULATE_STATUS && result.getTestRun() != null) {
            final TestRunStatus runStatus = testStatusManager.getStatus(result.getTestRun().getStatus());
            if (runStatus != null && runStatus.getRequirementStatus() != null) {
                result.setStatus(runStatus.getRequirementStatus().ordinal());
                result.save();
            }
        }
        return result;
    }
}
