/*
 * Announces a removed issue link and also records the issue type id of each end beside the three
 * link ids.
 */
package com.soldara.raven.event;

import com.atlassian.jira.issue.link.IssueLink;

public class IssueLinkDeletedEvent extends AbstractIssueLinkEvent {

    private final String sourceIssueTypeId;
    private final String destinationIssueTypeId;

    public IssueLinkDeletedEvent(long linkTypeId, long sourceId, long destinationId, String sourceIssueTypeId, String destinationIssueTypeId) {
        super(linkTypeId, sourceId, destinationId);

        this.sourceIssueTypeId = sourceIssueTypeId;
        this.destinationIssueTypeId = destinationIssueTypeId;
    }

    /**
     * Reads the ids and both issue type ids from the link here, so the link's source and
     * destination issue objects must be loadable when this runs.
     */
    public IssueLinkDeletedEvent(IssueLink link) {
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
