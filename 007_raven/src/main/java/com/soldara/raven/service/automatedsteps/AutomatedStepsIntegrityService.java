package com.soldara.raven.service.automatedsteps;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;

/**
 * Keeps the automated step library of each project in line with the Gherkin steps of its tests
 * and pre-conditions.
 */
@RavenComponent
public interface AutomatedStepsIntegrityService {
    /**
     * Adds the steps of the issue to the library of its project.
     */
    void ensureAutomatedSteps(Issue issue);

    /**
     * Removes the issue from the library of its project.
     */
    void removeAutomatedSteps(Issue issue);

    /**
     * In AutomatedStepsIntegrityServiceImpl this does the same as removeAutomatedSteps: the issue
     * is unlinked from the library.
     */
    void deleteAutomatedSteps(Issue issue);

    /**
     * Moves the steps of an issue that changed project to the library of the new project.
     */
    void handleProjectChange(Issue issue);

    void migrateSteps(Issue issue);

    /**
     * Reports issues whose steps do not parse, and sets needsFix when parsed steps differ from the
     * linked ones; nothing is written.
     */
    AutomatedStepsIntegrityResult checkTestAutomatedSteps(Project project);

    AutomatedStepsIntegrityResult checkPreconditionAutomatedSteps(Project project);

    /**
     * Rebuilds the library from the tests of the project; the result lists the tests that failed.
     */
    AutomatedStepsIntegrityResult fixTestAutomatedSteps(Project project);

    AutomatedStepsIntegrityResult fixPreconditionAutomatedSteps(Project project);

    boolean hasOrphanSteps(Project project);

    boolean hasOrphanLabels(Project project);

    void fixOrphanSteps(Project project);

    void fixOrphanLabels(Project project);
}
