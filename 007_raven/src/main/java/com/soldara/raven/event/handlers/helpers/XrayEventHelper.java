package com.soldara.raven.event.handlers.helpers;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;

import java.util.Optional;

/**
 * Reads previous values out of an issue event's change log.
 */
@RavenComponent
public interface XrayEventHelper {

    /**
     * Checks if issue project changed and return the old project.
     *
     * @param event issue event
     * @return if the project was changed, the old project
     */
    Optional<Project> getSourceProjectFromEvent(IssueEvent event);

    /**
     * Checks if issue to Move changed and return the old issue key.
     *
     * @param event issue event
     * @return if the issue key was changed, the old issue key
     */
    Optional<String> getSourceIssueKeyFromEvent(IssueEvent event);

}
