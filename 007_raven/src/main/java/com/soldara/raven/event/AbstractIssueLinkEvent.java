/*
 * Immutable payload naming an issue link by its type id and the ids of its source and destination
 * issues, shared by the link creation and deletion events. Subclasses fill it either from raw ids
 * or from an IssueLink.
 */
package com.soldara.raven.event;

import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.issue.link.IssueLink;

public abstract class AbstractIssueLinkEvent extends AbstractEvent {

    private final long linkTypeId;
    private final long sourceId;
    private final long destinationId;

    public AbstractIssueLinkEvent(long linkTypeId, long sourceId, long destinationId) {
        this.linkTypeId = linkTypeId;
        this.sourceId = sourceId;
        this.destinationId = destinationId;
    }

    /**
     * Copies the three ids out of the link once, so the event holds no reference to the link
     * itself.
     */
    public AbstractIssueLinkEvent(IssueLink link) {
        this.linkTypeId = link.getLinkTypeId();
        this.sourceId = link.getSourceId();
        this.destinationId = link.getDestinationId();
    }

    public long getLinkTypeId() {
        return linkTypeId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getDestinationId() {
        return destinationId;
    }

    @Override
    public String toString() {
        // The label is fixed text, so every subclass also prints as AbstractIssueLinkEvent.
        return "AbstractIssueLinkEvent{" +
                "linkTypeId=" + linkTypeId +
                ", sourceId=" + sourceId +
                ", destinationId=" + destinationId +
                '}';
    }
}
