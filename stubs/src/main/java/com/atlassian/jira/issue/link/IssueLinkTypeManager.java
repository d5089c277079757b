// Stand-in for the Jira host API (com.atlassian.jira.issue.link).
package com.atlassian.jira.issue.link;

import java.util.Collection;

/**
 * Reads issue link types.
 */
public interface IssueLinkTypeManager {

    IssueLinkType getIssueLinkType(Long id);

    IssueLinkType getIssueLinkType(Long id, boolean excludeSystemLinks);

    Collection<IssueLinkType> getIssueLinkTypes();

    Collection<IssueLinkType> getIssueLinkTypesByName(String name);

    Collection<IssueLinkType> getIssueLinkTypesByStyle(String style);

    void createIssueLinkType(String name, String outward, String inward, String style);
}
