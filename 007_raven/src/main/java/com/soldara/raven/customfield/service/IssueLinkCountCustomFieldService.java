package com.soldara.raven.customfield.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.service.RavenIssueLinkType;

import java.util.List;

/**
 * Keeps the count custom field of the issues linked by a Raven link type.
 */
@RavenComponent
public interface IssueLinkCountCustomFieldService {

    /**
     * The number of links of the given type from the source issue.
     */
    long countLinks(Issue srcIssue, RavenIssueLinkType linkType);

    /**
     * Callers pass only links of the named type, so each type's count field changes separately.
     */
    void onLinksCreated(List<RavenIssueLink> createdLinks, RavenIssueLinkType linkType);

    void onLinksDeleted(List<RavenIssueLink> deletedLinks, RavenIssueLinkType linkType);
}
