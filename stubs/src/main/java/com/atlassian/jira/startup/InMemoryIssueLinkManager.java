// Stand-in for the Jira host: in-memory issue links.
package com.atlassian.jira.startup;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Holds the links created through it, each stored with the next id, between issues of the issue manager and of
 * a link type of the link type manager. A source's outward links come in their sequence; one type links two
 * issues once. Linking is enabled.
 */
public class InMemoryIssueLinkManager implements IssueLinkManager {

    private final Map<Long, StoredLink> links = new TreeMap<>();
    private final IssueManager issueManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private long nextId = 10000;

    public InMemoryIssueLinkManager(IssueManager issueManager, IssueLinkTypeManager issueLinkTypeManager) {
        this.issueManager = issueManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
    }

    @Override
    public synchronized List<IssueLink> getOutwardLinks(Long sourceIssueId) {
        return links.values().stream().filter(l -> l.sourceId.equals(sourceIssueId))
                .sorted(Comparator.comparing((StoredLink l) -> l.sequence == null ? Long.MAX_VALUE : l.sequence))
                .collect(Collectors.toList());
    }

    @Override
    public synchronized List<IssueLink> getInwardLinks(Long destinationIssueId) {
        return links.values().stream().filter(l -> l.destinationId.equals(destinationIssueId)).collect(Collectors.toList());
    }

    @Override
    public synchronized IssueLink getIssueLink(Long issueLinkId) {
        return issueLinkId == null ? null : links.get(issueLinkId);
    }

    @Override
    public synchronized IssueLink getIssueLink(Long sourceId, Long destinationId, Long issueLinkTypeId) {
        return links.values().stream().filter(l -> l.sourceId.equals(sourceId) && l.destinationId.equals(destinationId)
                && l.linkTypeId.equals(issueLinkTypeId)).findFirst().orElse(null);
    }

    @Override
    public synchronized void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId, Long sequence,
            ApplicationUser remoteUser) throws CreateException {
        if (issueManager.getIssueObject(sourceIssueId) == null || issueManager.getIssueObject(destinationIssueId) == null) {
            throw new CreateException("No issue with id " + (issueManager.getIssueObject(sourceIssueId) == null
                    ? sourceIssueId : destinationIssueId));
        }
        if (issueLinkTypeManager.getIssueLinkType(issueLinkTypeId) == null) {
            throw new CreateException("No issue link type with id " + issueLinkTypeId);
        }
        if (getIssueLink(sourceIssueId, destinationIssueId, issueLinkTypeId) == null) {
            // No change history is written on either issue in this stub, unlike Jira, which
            // records the new link on both.
            long id = nextId++;
            links.put(id, new StoredLink(id, issueLinkTypeId, sourceIssueId, destinationIssueId, sequence));
            HostTables.write(HostTables.sql("INSERT INTO issuelink (id, linktype, source, destination) VALUES (?, ?, ?, ?)",
                    id, issueLinkTypeId, sourceIssueId, destinationIssueId));
        }
    }

    @Override
    public synchronized void removeIssueLink(IssueLink issueLink, ApplicationUser remoteUser) {
        links.remove(issueLink.getId());
        HostTables.write(HostTables.sql("DELETE FROM issuelink WHERE id = ?", issueLink.getId()));
    }

    @Override
    public boolean isLinkingEnabled() {
        return true;
    }

    private class StoredLink implements IssueLink {

        private final Long id;
        private final Long linkTypeId;
        private final Long sourceId;
        private final Long destinationId;
        private final Long sequence;

        StoredLink(Long id, Long linkTypeId, Long sourceId, Long destinationId, Long sequence) {
            this.id = id;
            this.linkTypeId = linkTypeId;
            this.sourceId = sourceId;
            this.destinationId = destinationId;
            this.sequence = sequence;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public Long getLinkTypeId() {
            return linkTypeId;
        }

        @Override
        public Long getSourceId() {
            return sourceId;
        }

        @Override
        public Long getDestinationId() {
            return destinationId;
        }

        @Override
        public Issue getSourceObject() {
            return issueManager.getIssueObject(sourceId);
        }

        @Override
        public Issue getDestinationObject() {
            return issueManager.getIssueObject(destinationId);
        }

        @Override
        public IssueLinkType getIssueLinkType() {
            return issueLinkTypeManager.getIssueLinkType(linkTypeId);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IssueLink && Objects.equals(id, ((IssueLink) o).getId());
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
}
