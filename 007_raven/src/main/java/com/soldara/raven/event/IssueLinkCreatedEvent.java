/*
 * Announces a new issue link using only the raw type, source and destination ids.
 */
package com.soldara.raven.event;

public class IssueLinkCreatedEvent extends AbstractIssueLinkEvent {

    public IssueLinkCreatedEvent(long linkTypeId, long sourceId, long destinationId) {
        super(linkTypeId, sourceId, destinationId);
    }
}
