/*
 * Link creation event built from raw ids, marked AsynchronousPreferred so the event framework may
 * deliver it asynchronously.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;

@AsynchronousPreferred
public class IssueLinkCreatedEventAsync extends AbstractIssueLinkEvent {
    public IssueLinkCreatedEventAsync(long linkTypeId, long sourceId, long destinationId) {
        super(linkTypeId, sourceId, destinationId);
    }

}
