package com.soldara.raven.document.generator.mapping.helper;

import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.model.TestRun;

public class TestRunHelper {

    /**
     * Counts the steps shown for a run, taken from the memento manager unless the run has no step
     * record at all.
     */
    public static int getStepCount(TestRun testRun, MappingManagerService mappingManagerService) {
        // resolve the test version id for the run's test issue
        int testVersionId = mappingManagerService.getTestVersionManager().getTestVersion(testRun.getTestVersionId(), testRun.getTestIssueId()).getID();

        long testIssueId = testRun.getTestIssueId();

        int memoStepCount = mappingManagerService.getMementoManager().countStepMementos(testRun);

        // countSteps returns a long; toIntExact throws ArithmeticException when the count does not
        // fit in an int.
        return useTestIssueSteps(memoStepCount, testRun, testVersionId, mappingManagerService) ? Math.toIntExact(mappingManagerService.getTestStepRepository().countSteps(testIssueId, testVersionId)) : memoStepCount;
    }

    /**
     * Returns a boolean flag indicating if the template should get the number of steps from the testIssue
     *
     * @param memoCount        the number of steps the memento has
     * @param testRun          the testRun object to look up steps for
     * @param testVersionId    the testVersionId the testRun is based on
     * @param mappingManagerService the {@link MappingManagerService} instance
     * @return true if the steps should be fetched from the testIssue
     */
    private static boolean useTestIssueSteps(int memoCount, TestRun testRun, Integer testVersionId, MappingManagerService mappingManagerService) {
        // The test issue's steps are used only when the memento reports no steps, the run holds no
        // memento, and the test version is manual.
        return memoCount <= 0 && hasNoMemento(testRun) && isManual(testVersionId, mappingManagerService);
    }

    private static boolean hasNoMemento(TestRun testRun) {
        return testRun.getTestMemento() == null;
    }

    private static boolean isManual(Integer testVersionId, MappingManagerService mappingManagerService) {
        return mappingManagerService.getTestVersionService().isManual(testVersionId);
    }

}
