// Stand-in for the Jira host API (com.atlassian.jira.bc.issue.link).
package com.atlassian.jira.bc.issue.link;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

/**
 * Lists the issue link types.
 */
public interface IssueLinkTypeService
{
    ServiceOutcome<Collection<IssueLinkType>> getIssueLinkTypes(ApplicationUser user);
}
