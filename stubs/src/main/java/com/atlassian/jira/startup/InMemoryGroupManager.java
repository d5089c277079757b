// Stand-in for the Jira host: in-memory user groups.
package com.atlassian.jira.startup;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

/**
 * Holds the groups added and their members (by user key); the host starts with none.
 */
public class InMemoryGroupManager implements GroupManager {

    private final Map<String, Set<String>> members = new ConcurrentSkipListMap<>();

    /** Adds the group if it is not there yet. */
    public Group addGroup(String groupName) {
        members.computeIfAbsent(groupName, name -> ConcurrentHashMap.newKeySet());
        return () -> groupName;
    }

    /** Makes the user a member of the group, adding the group if needed. */
    public void addUserToGroup(ApplicationUser user, String groupName) {
        addGroup(groupName);
        members.get(groupName).add(user.getKey());
    }

    /** The groups of the host, by name. */
    public Collection<Group> getAllGroups() {
        return members.keySet().stream().map(name -> (Group) () -> name).collect(Collectors.toList());
    }

    @Override
    public Collection<String> getGroupNamesForUser(ApplicationUser user) {
        return members.entrySet().stream()
                .filter(entry -> user != null && entry.getValue().contains(user.getKey()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Override
    public Group getGroup(String groupName) {
        return groupName != null && members.containsKey(groupName) ? () -> groupName : null;
    }
}
