package com.soldara.raven.service.testversion;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;

/**
 * Removes test versions and what belongs to them.
 */
@RavenComponent
public interface VersionCleaner {
    void cleanVersion(Issue issue, int versionId);
}
