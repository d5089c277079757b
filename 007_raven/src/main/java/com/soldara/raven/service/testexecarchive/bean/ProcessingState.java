package com.soldara.raven.service.testexecarchive.bean;

/**
 * Where the archiving of a project stands after a step.
 */
public enum ProcessingState {
    PROJECT_IN_PROGRESS,
    PROJECT_COMPLETED,
    PROJECT_INVALID,
    PROJECT_REMOVED,
    /**
     * Unlike the other values, this one is not tied to a single project.
     */
    ALL_PROJECTS_PROCESSED
}
