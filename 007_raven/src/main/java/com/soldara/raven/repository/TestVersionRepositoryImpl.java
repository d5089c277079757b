package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.testversion.TestVersion;

import java.util.Arrays;
import java.util.Date;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class TestVersionRepositoryImpl implements TestVersionRepository {

    private final ActiveObjects activeObjects;

    public TestVersionRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public TestVersion createTestVersion(String name, long issueId, int rank, String creator, String testType,
            Date createdDate, Date updatedDate, boolean isDefault, boolean isArchived, boolean isDeleted) {
        // The issue id is stored as ENTITY_ID, which is the column the lookups and deletes by
        // issue filter on.
        return activeObjects.create(TestVersion.class,
                new DBParam("NAME", name),
                new DBParam("ENTITY_ID", issueId),
                new DBParam("RANK", rank),
                new DBParam("CREATOR", creator),
                new DBParam("TEST_TYPE", testType),
                new DBParam("CREATED_DATE", createdDate),
                new DBParam("UPDATED_DATE", updatedDate),
                new DBParam("IS_DEFAULT", isDefault),
                new DBParam("IS_ARCHIVED", isArchived),
                new DBParam("IS_DELETED", isDeleted));
    }

    @Override
    public Optional<TestVersion> findByName(long issueId, String name) {
        // limit(1) returns at most one row. If an issue has two versions with the same name, which
        // one comes back is not fixed, since no order is given.
        return Arrays.stream(activeObjects.find(TestVersion.class,
                Query.select().where("ENTITY_ID = ? AND NAME = ?", issueId, name).limit(1))).findFirst();
    }

    @Override
    public void deleteByIssueId(Long issueId) {
        // One SQL delete without loading the versions. Every version of the issue goes, including
        // archived and deleted ones.
        activeObjects.deleteWithSQL(TestVersion.class, "ENTITY_ID = ?", issueId);
    }
}
