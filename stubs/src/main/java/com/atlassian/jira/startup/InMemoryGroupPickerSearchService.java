// Stand-in for the Jira host: the group picker search of the in-memory host.
package com.atlassian.jira.startup;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Finds the host's groups whose names hold the query (ignoring case; an empty query finds all), by name.
 */
public class InMemoryGroupPickerSearchService implements GroupPickerSearchService {

    private final InMemoryGroupManager groupManager;

    public InMemoryGroupPickerSearchService(InMemoryGroupManager groupManager) {
        this.groupManager = groupManager;
    }

    @Override
    public List<Group> findGroups(String query) {
        String wanted = query == null ? "" : query.toLowerCase(Locale.ROOT);
        return groupManager.getAllGroups().stream().filter(group -> group.getName().toLowerCase(Locale.ROOT).contains(wanted))
                .collect(Collectors.toList());
    }
}
