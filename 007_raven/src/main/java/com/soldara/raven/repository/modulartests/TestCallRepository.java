package com.soldara.raven.repository.modulartests;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.modulartests.TestCall;

import java.util.List;
import java.util.Optional;

/**
 * The calls from test steps of a test (the parent) to other tests.
 */
@RavenComponent
public interface TestCallRepository {

    /**
     * Records that the parent test calls the child test.
     */
    Optional<TestCall> create(long parentTestIssueId, long childTestIssueId);

    Optional<TestCall> findById(long id);

    /**
     * The calls made by the test.
     */
    List<TestCall> findCallsByTestId(long testIssueId);

    /**
     * Same result as findCallsByTestId.
     */
    List<TestCall> getDirectTestCalls(long testIssueId);

    /**
     * Counts only the calls the test makes as parent.
     */
    int countTestCalls(long testIssueId);

    /**
     * The tests called by the steps of the test version, in step order; a null version is the
     * default version.
     */
    List<Long> findCalledTestIds(long testIssueId, Integer testVersionId);
}
