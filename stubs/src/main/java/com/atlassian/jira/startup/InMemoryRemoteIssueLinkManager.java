// Stand-in for the Jira host: in-memory remote issue links.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the remote links created through it by the id of their issue, in the order they were created; each
 * created link gets the next id.
 */
public class InMemoryRemoteIssueLinkManager implements RemoteIssueLinkManager {

    private final Map<Long, List<RemoteIssueLink>> linksByIssueId = new HashMap<>();
    private long nextId = 10000;

    /** Stores a copy of the link under the next id and answers it. */
    public synchronized RemoteIssueLink createRemoteIssueLink(RemoteIssueLink link) {
        RemoteIssueLink created = new RemoteIssueLink(nextId++, link.getIssueId(), link.getGlobalId(), link.getTitle(),
                link.getSummary(), link.getUrl(), link.getIconUrl(), link.getIconTitle(), link.getRelationship(),
                link.getApplicationType(), link.getApplicationName());
        linksByIssueId.computeIfAbsent(created.getIssueId(), id -> new ArrayList<>()).add(created);
        return created;
    }

    /** The link with the id, null when there is none. */
    public synchronized RemoteIssueLink getRemoteIssueLink(Long id) {
        return linksByIssueId.values().stream().flatMap(List::stream).filter(link -> link.getId().equals(id))
                .findFirst().orElse(null);
    }

    /** The issue's link with the global id, null when there is none. */
    public synchronized RemoteIssueLink getRemoteIssueLinkByGlobalId(Issue issue, String globalId) {
        return issue == null || globalId == null ? null
                : linksByIssueId.getOrDefault(issue.getId(), List.of()).stream()
                        .filter(link -> globalId.equals(link.getGlobalId())).findFirst().orElse(null);
    }

    /** Removes the link with the id, if there is one. */
    public synchronized void removeRemoteIssueLink(Long id) {
        linksByIssueId.values().forEach(links -> links.removeIf(link -> Objects.equals(link.getId(), id)));
        linksByIssueId.values().removeIf(List::isEmpty);
    }

    @Override
    public synchronized List<RemoteIssueLink> getRemoteIssueLinksForIssue(Issue issue) {
        return issue == null ? new ArrayList<>() : new ArrayList<>(linksByIssueId.getOrDefault(issue.getId(), List.of()));
    }
}
