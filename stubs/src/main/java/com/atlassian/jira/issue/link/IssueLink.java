// Stand-in for the Jira host API (com.atlassian.jira.issue.link).
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;

/**
 * A link between two issues.
 */
public interface IssueLink {

    Long getId();

    Long getLinkTypeId();

    Long getSourceId();

    Long getDestinationId();

    Issue getSourceObject();

    Issue getDestinationObject();

    IssueLinkType getIssueLinkType();
}
