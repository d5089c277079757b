package com.soldara.raven.repository;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.testversion.TestVersion;

import java.util.Date;
import java.util.Optional;

/**
 * The versions of the tests.
 */
@RavenComponent
public interface TestVersionRepository {

    TestVersion createTestVersion(String name, long issueId, int rank, String creator, String testType,
            Date createdDate, Date updatedDate, boolean isDefault, boolean isArchived, boolean isDeleted);

    /**
     * The first version of the issue with exactly this name, or empty when there is none.
     */
    Optional<TestVersion> findByName(long issueId, String name);

    void deleteByIssueId(Long issueId);
}
