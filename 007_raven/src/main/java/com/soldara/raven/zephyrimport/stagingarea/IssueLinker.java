package com.soldara.raven.zephyrimport.stagingarea;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;

import java.util.Collection;

/**
 * Stages the attachments of Zephyr schedules and step results for a Test Execution issue and
 * moves their files.
 */
@RavenComponent
public interface IssueLinker {

    /**
     * Stages the attachments of the step results of the given schedules.
     */
    void extractStepResultAttachments(Collection<Long> schedules, Issue issue);

    /**
     * Stages the attachments of the given schedules themselves.
     */
    void extractExecutionAttachments(Collection<Long> schedules, Issue issue);
}
