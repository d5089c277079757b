package com.soldara.raven.repository.modulartests;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.model.testversion.TestVersion;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class TestCallRepositoryImpl implements TestCallRepository {

    private static final String PARENT = "PARENT_TEST_ISSUE_ID = ?";

    private final ActiveObjects activeObjects;

    public TestCallRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public Optional<TestCall> create(long parentTestIssueId, long childTestIssueId) {
        return Optional.ofNullable(activeObjects.create(TestCall.class,
                new DBParam(TestCall.COLUMN_PARENT_TEST_ISSUE_ID, parentTestIssueId),
                new DBParam(TestCall.COLUMN_CHILD_TEST_ISSUE_ID, childTestIssueId)));
    }

    @Override
    public Optional<TestCall> findById(long id) {
        // The entity is looked up by an int key. The cast keeps only the low 32 bits, so an id
        // above Integer.MAX_VALUE looks up a different key.
        return Optional.ofNullable(activeObjects.get(TestCall.class, (int) id));
    }

    @Override
    public List<TestCall> findCallsByTestId(long testIssueId) {
        return Arrays.asList(activeObjects.find(TestCall.class, Query.select().where(PARENT, testIssueId)));
    }

    @Override
    public List<TestCall> getDirectTestCalls(long testIssueId) {
        return findCallsByTestId(testIssueId);
    }

    @Override
    public int countTestCalls(long testIssueId) {
        return activeObjects.count(TestCall.class, PARENT, testIssueId);
    }

    @Override
    public List<Long> findCalledTestIds(long testIssueId, Integer testVersionId) {
        Integer versionId = testVersionId;
        // A null version means the test's default version. A test with no default version has no
        // called tests.
        if (versionId == null) {
            TestVersion[] versions = activeObjects.find(TestVersion.class,
                    Query.select().where("ENTITY_ID = ? AND IS_DEFAULT = ?", testIssueId, true).limit(1));
            if (versions.length == 0) {
                return Collections.emptyList();
            }
            versionId = versions[0].getID();
        }
        // Only steps with a call are read, in INDEX order, and a step whose call record is gone is
        // skipped. A test called from two steps appears twice.
        return Arrays.stream(activeObjects.find(TestStep.class, Query.select()
                .where("ISSUE = ? AND TEST_VERSION_ID = ? AND TEST_CALL_ID IS NOT NULL", testIssueId, versionId)
                .order("INDEX ASC")))
                .map(TestStep::getTestCall)
                .filter(Objects::nonNull)
                .map(TestCall::getChildTestIssueId)
                .collect(Collectors.toList());
    }
}
