package com.soldara.raven.service.document.generator;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;

/**
 * Who may export documents from which issues.
 */
@RavenComponent
public interface ExportPermissionService {
    /**
     * Judges the issue alone; no user is passed in.
     */
    boolean isExportable(Issue issue);
}
