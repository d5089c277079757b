package com.soldara.raven.dao.bean;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * For each defect (issue id, or global id of a remote defect), the tests and test executions whose
 * test runs still hold it: a defect link may be removed from an issue no remaining run uses.
 */
public class DefectIdMatcher {

    private final Map<String, Set<Long>> testIdsByDefect;
    private final Map<String, Set<Long>> testExecutionIdsByDefect;

    /**
     * The maps are kept as given, not copied; keys are issue ids as text or remote global ids.
     */
    public DefectIdMatcher(Map<String, Set<Long>> testIdsByDefect, Map<String, Set<Long>> testExecutionIdsByDefect) {
        this.testIdsByDefect = testIdsByDefect;
        this.testExecutionIdsByDefect = testExecutionIdsByDefect;
    }

    /**
     * True only when no run holds any of the defects, so every link may be removed.
     */
    public boolean allRemovable() {
        return testIdsByDefect.isEmpty() && testExecutionIdsByDefect.isEmpty();
    }

    /**
     * A defect missing from the map is held by no test, so it is removable.
     */
    public boolean canRemoveFromTest(String defectId, long testId) {
        return !testIdsByDefect.getOrDefault(defectId, Collections.emptySet()).contains(testId);
    }

    /**
     * Same rule as canRemoveFromTest, for test executions.
     */
    public boolean canRemoveFromTestExecution(String defectId, long testExecutionId) {
        return !testExecutionIdsByDefect.getOrDefault(defectId, Collections.emptySet()).contains(testExecutionId);
    }

    /**
     * Removable only when none of the requirement's tests still holds the defect; an empty set
     * always allows it.
     */
    public boolean canRemoveFromRequirement(String defectId, Set<Long> testIds) {
        return testIdsByDefect.getOrDefault(defectId, Collections.emptySet()).stream()
                .noneMatch(testIds::contains);
    }
}
