package com.soldara.raven.manager;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.testversion.TestVersion;

import java.util.Optional;

/**
 * Keeps a test's versioned data whole: a test always has a default version.
 */
@RavenComponent
public interface TestIntegrityManager {

    /**
     * The default version of the test, made when the test has none.
     */
    Optional<TestVersion> getTestVersion(Issue issue);
}
