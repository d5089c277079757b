/*
 * Link deletion event that carries the link ids plus the issue type ids of both ends. It is marked
 * AsynchronousPreferred, so the event framework may process it off the publishing thread.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.issue.link.IssueLink;

@AsynchronousPreferred
public class IssueLinkDeletedEventAsync extends AbstractIssueLinkEvent {

    private final String sourceIssueTypeId;
    private final String destinationIssueTypeId;

    public IssueLinkDeletedEventAsync(long linkTypeId, long sourceId, long destinationId, String sourceIssueTypeId, String destinationIssueTypeId) {
        super(linkTypeId, sourceId, destinationId);

        this.sourceIssueTypeId = sourceIssueTypeId;
        this.destinationIssueTypeId = destinationIssueTypeId;
    }

    /**
     * Copies every value out of the link at construction, so a later asynchronous listener can
     * read them without the IssueLink.
     */
    public IssueLinkDeletedEventAsync(IssueLink link) {
        super(link);
        sourceIssueTypeId = link.getSourceObject().getIssueTypeId();
        destinationIssueTypeId = link.getDestinationObject().getIssueTypeId();
    }

    public String getSourceIssueTypeId() {
        return sourceIssueTypeId;
    }

    public String getDestinationIssueTypeId() {
        return destinationIssueTypeId;
    }
}
