// Stand-in for the Jira host API (com.atlassian.jira.bc.group.search).
package com.atlassian.jira.bc.group.search;

import com.atlassian.crowd.embedded.api.Group;

import java.util.List;

/**
 * Finds groups by name.
 */
public interface GroupPickerSearchService
{
    List<Group> findGroups(String query);
}
