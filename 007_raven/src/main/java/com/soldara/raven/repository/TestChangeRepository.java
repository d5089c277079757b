package com.soldara.raven.repository;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestChange;

import java.util.List;

/**
 * The test version each change history entry of a test belongs to.
 */
@RavenComponent
public interface TestChangeRepository {

    /**
     * Records that the change history entry of the issue belongs to the test version.
     */
    TestChange createTestChange(long changeId, long issueId, int testVersionId);

    List<TestChange> findByIssueId(Long issueId);

    List<TestChange> findByTestVersionId(int testVersionId);

    /**
     * Removes all entries of the issue.
     */
    void deleteByIssueId(Long issueId);
}
