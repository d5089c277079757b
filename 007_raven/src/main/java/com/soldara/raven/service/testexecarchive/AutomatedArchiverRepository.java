package com.soldara.raven.service.testexecarchive;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.testrunarchive.AutomatedArchiving;

import java.util.List;

/**
 * The stored progress of the automated archiving, one row per project.
 */
@RavenComponent
public interface AutomatedArchiverRepository {
    List<AutomatedArchiving> findAll();

    /**
     * Moves the cursor of the row to the last issue reached.
     */
    void updateProgress(int archiverId, Long lastIssueId);

    /**
     * Clears the cursor of a project that cannot be archived, so it comes after the others.
     */
    void markInvalid(int archiverId);

    /**
     * Unlike updateProgress, the row is stamped with the given completion time rather than the
     * current time.
     */
    void markCompleted(int archiverId, Long lastIssueId, long completionTimestamp);
}
