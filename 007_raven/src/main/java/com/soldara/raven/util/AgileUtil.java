/*
 * Finds the issues an epic links to through the link type whose style marks epic-story links. It
 * resolves that link type first, then filters the epic's outward links to that type and returns
 * their destination issues.
 */
package com.soldara.raven.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgileUtil {

    private static final Logger LOG = LoggerFactory.getLogger(AgileUtil.class);
    private static final String JIRA_GH_EPIC_STORY = "jira_gh_epic_story";

    public static List<Issue> getIssuesInEpic(final Issue epic, final IssueLinkManager issueLinkManager,
                                              final IssueLinkTypeManager issueLinkTypeManager) {

        // Several link types can share the style; only the first one the collection yields is
        // used.
        final Collection<IssueLinkType> linkTypes = issueLinkTypeManager.getIssueLinkTypesByStyle(JIRA_GH_EPIC_STORY);

        if (linkTypes.size() > 1) {
            LOG.warn("More than one issue link type with GreenHopper link style -- using first");
        }

        // If no link type has the style, the result is an empty list rather than an error.
        return linkTypes.stream()
                .findFirst()
                .map(issueLinkType -> getLinkedIssues(epic, issueLinkManager, issueLinkType.getId()))
                .orElse(Collections.emptyList());
    }

    private static List<Issue> getLinkedIssues(final Issue epic, final IssueLinkManager issueLinkManager,
                                               final long issueLinkTypeId) {
        // Only outward links are read, so the epic must be the link's source; getLinkTypeId()
        // returns a Long, and equals() with the boxed long argument compares values.
        return issueLinkManager.getOutwardLinks(epic.getId()).stream()
                .filter(issueLink -> issueLink.getLinkTypeId().equals(issueLinkTypeId))
                .map(IssueLink::getDestinationObject)
                .collect(Collectors.toList());
    }
}
