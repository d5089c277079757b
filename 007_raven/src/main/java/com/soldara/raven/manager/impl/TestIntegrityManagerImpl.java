package com.soldara.raven.manager.impl;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.manager.TestIntegrityManager;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.service.testversion.TestVersionManager;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives a test its default version: the stored one, or a new one (named after the test type) made
 * by the version manager when the test has none.
 */
public class TestIntegrityManagerImpl implements TestIntegrityManager {

    private static final Logger LOG = LoggerFactory.getLogger(TestIntegrityManagerImpl.class);

    private final TestVersionManager testVersionManager;

    public TestIntegrityManagerImpl(TestVersionManager testVersionManager) {
        this.testVersionManager = testVersionManager;
    }

    @Override
    public Optional<TestVersion> getTestVersion(Issue issue) {
        // A null issue, or one without an id, gives empty and creates no version.
        if (issue == null || issue.getId() == null) {
            return Optional.empty();
        }
        // Looks up the default version first so that an existing one is never made again.
        Optional<TestVersion> defaultVersion = testVersionManager.findDefaultVersion(issue.getId());
        if (defaultVersion.isPresent()) {
            return defaultVersion;
        }
        // resolveVersionId makes the default version when the issue has none, and returns its id.
        int versionId = testVersionManager.resolveVersionId(issue.getId());
        LOG.debug("Test {} had no version; made default version {}", issue.getKey(), versionId);
        // Re-read by id so the caller gets the stored entity of the version just made.
        return testVersionManager.findById(versionId);
    }
}
