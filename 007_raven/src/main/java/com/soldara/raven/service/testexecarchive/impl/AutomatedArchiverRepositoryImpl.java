package com.soldara.raven.service.testexecarchive.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.testrunarchive.AutomatedArchiving;
import com.soldara.raven.service.testexecarchive.AutomatedArchiverRepository;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AutomatedArchiverRepositoryImpl implements AutomatedArchiverRepository {
    private final ActiveObjects activeObjects;

    public AutomatedArchiverRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public List<AutomatedArchiving> findAll() {
        // find returns an array, so the list is fixed-size and add or remove throws.
        return Arrays.asList(activeObjects.find(AutomatedArchiving.class));
    }

    @Override
    public void updateProgress(int archiverId, Long lastIssueId) {
        update(archiverId, lastIssueId, new Date());
    }

    @Override
    public void markInvalid(int archiverId) {
        // A null cursor is stored, but the updated time is still set to now.
        update(archiverId, null, new Date());
    }

    @Override
    public void markCompleted(int archiverId, Long lastIssueId, long completionTimestamp) {
        // The caller supplies the timestamp, so the row records when the run finished rather than
        // when it was saved.
        update(archiverId, lastIssueId, new Date(completionTimestamp));
    }

    private void update(int archiverId, Long lastIssueId, Date updatedTime) {
        final AutomatedArchiving archiving = activeObjects.get(AutomatedArchiving.class, archiverId);
        // A missing row is ignored silently, so callers cannot tell that nothing was stored.
        if (archiving == null) {
            return;
        }
        archiving.setLastIssueId(lastIssueId);
        archiving.setUpdatedTime(updatedTime);
        archiving.save();
    }
}
