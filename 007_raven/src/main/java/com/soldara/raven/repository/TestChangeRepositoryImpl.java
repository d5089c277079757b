package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.TestChange;

import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Maps each change history entry of a test to a test version, stored with Active Objects.
 */
public class TestChangeRepositoryImpl implements TestChangeRepository {

    private final ActiveObjects activeObjects;

    public TestChangeRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public TestChange createTestChange(long changeId, long issueId, int testVersionId) {
        return activeObjects.create(TestChange.class, new DBParam("CHANGE_ID", changeId),
                new DBParam("ISSUE_ID", issueId), new DBParam("TEST_VERSION_ID", testVersionId));
    }

    @Override
    public List<TestChange> findByIssueId(Long issueId) {
        // In no set order.
        return Arrays.asList(activeObjects.find(TestChange.class, Query.select().where("ISSUE_ID = ?", issueId)));
    }

    @Override
    public List<TestChange> findByTestVersionId(int testVersionId) {
        return Arrays.asList(activeObjects.find(TestChange.class,
                Query.select().where("TEST_VERSION_ID = ?", testVersionId)));
    }

    @Override
    public void deleteByIssueId(Long issueId) {
        // Deletes with one SQL statement, without loading the entities first.
        activeObjects.deleteWithSQL(TestChange.class, "ISSUE_ID = ?", issueId);
    }
}
