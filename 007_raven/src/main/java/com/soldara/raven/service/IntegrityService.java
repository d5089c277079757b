package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;

/**
 * Finds and repairs inconsistent Raven data (links, steps, test runs, mementos, screens, archive, repository).
 */
@RavenComponent
public interface IntegrityService {
    /**
     * Runs every check and repairs what it finds.
     */
    void checkIntegrity();

    /**
     * Each has-method below reports one kind of problem and pairs with the fix-method of the same
     * subject further down.
     */
    boolean hasInvalidLinks();

    boolean hasInvalidMementosSteps();

    boolean hasInvalidSteps();

    boolean hasInvalidStepResults();

    boolean hasDuplicatedTestRuns();

    boolean hasInvalidTestRuns();

    boolean hasInvalidScreensWithDuplicatedCF();

    boolean hasInvalidArchivedTestRuns();

    boolean hasInvalidArchivedLeaves();

    void fixInvalidLinks();

    void fixMementosSteps();

    void fixInvalidSteps();

    void fixInvalidStepResults();

    void fixDuplicatedTestRuns();

    void fixInvalidTestRuns();

    void fixInvalidScreensWithDuplicatedCF();

    void fixInvalidArchivedTestRuns();

    void fixInvalidArchivedLeaves();

    /**
     * This and fixTestPlanBoard have no has-method to ask first.
     */
    void fixTestRepository();

    void fixTestPlanBoard();
}
