package com.soldara.raven.service;

import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;

import java.util.List;

/**
 * Revisions (source code revisions) the test executions of a project were run against.
 */
@RavenComponent
public interface RevisionService {
    /**
     * The distinct revisions of the project's test executions.
     */
    List<String> getRevisions(Project project);
}
