/*
 * Pairs an issue with a collection of labels named links, handed to listeners as passed. Neither
 * reference is copied, so later changes to the caller's collection show through getLinks.
 */
package com.soldara.raven.event;

import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.label.Label;

import java.util.Collection;

public class AbstractTestEnvironmentEvent extends AbstractEvent {

    private final Issue issue;
    private final Collection<Label> links;

    public AbstractTestEnvironmentEvent(Issue issue, Collection<Label> links) {
        this.issue = issue;
        this.links = links;
    }

    public Issue getIssue() {
        return issue;
    }

    public Collection<Label> getLinks() {
        return links;
    }
}
