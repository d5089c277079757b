package com.soldara.raven.zephyrimport.service;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;

/**
 * Creates the issue links of the Zephyr import.
 */
@RavenComponent
public interface IssueLinkCreator {

    /**
     * Links the source issue to the destination issue with the given link type.
     */
    void createLink(long sourceId, long destinationId, long linkTypeId, Long sequence, ApplicationUser user) throws CreateException;

    /**
     * Handles a link between a test and a defect made by Zephyr, which exists before the import.
     */
    void handleExistingLink(IssueLink issueLink, ApplicationUser user);
}
