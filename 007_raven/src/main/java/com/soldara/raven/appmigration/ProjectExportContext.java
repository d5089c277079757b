package com.soldara.raven.appmigration;

import com.atlassian.jira.project.Project;
import com.soldara.raven.appmigration.export.ManifestStorage;

import java.util.Collections;
import java.util.Set;

/**
 * The export writer of one migrated project.
 */
public class ProjectExportContext extends ExportWriter {

    private final Project project;
    private final Set<Long> issueIds;

    public ProjectExportContext(Project project, String exportId, ManifestStorage storage, ManifestSession manifestSession) {
        // Without ids the project exports with an empty issue id set.
        this(project, exportId, storage, manifestSession, Collections.emptySet());
    }

    /**
     * With the ids of the project's issues to export.
     */
    public ProjectExportContext(Project project, String exportId, ManifestStorage storage, ManifestSession manifestSession,
                                Set<Long> issueIds) {
        super(exportId, storage, manifestSession);
        this.project = project;
        // The id set is kept as given, not copied.
        this.issueIds = issueIds;
    }

    public Project getProject() {
        return project;
    }

    public Set<Long> getIssueIds() {
        return issueIds;
    }
}
