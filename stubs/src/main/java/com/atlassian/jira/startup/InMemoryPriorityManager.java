// Stand-in for the Jira host: in-memory issue priorities.
package com.atlassian.jira.startup;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.issue.priority.Priority;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the priorities created through it, in the order they were created, each with a name no other priority
 * has; the priorities of the constants manager are found too, before them.
 */
public class InMemoryPriorityManager implements PriorityManager {

    private final ConstantsManager constantsManager;
    private final Map<Long, StoredPriority> priorities = new TreeMap<>();
    private long nextId = 10000;

    public InMemoryPriorityManager(ConstantsManager constantsManager) {
        this.constantsManager = constantsManager;
    }

    public synchronized Priority createPriority(String name, String description, String iconUrl, String color) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("A priority must have a name");
        }
        if (getPriorities().stream().anyMatch(priority -> priority.getName().equalsIgnoreCase(name.trim()))) {
            throw new IllegalArgumentException("A priority named " + name.trim() + " exists already");
        }
        long id = nextId++;
        StoredPriority priority = new StoredPriority(String.valueOf(id), name.trim(), description, iconUrl, color,
                (long) priorities.size() + 1);
        priorities.put(id, priority);
        return priority;
    }

    @Override
    public Priority getPriority(String id) {
        if (id == null) {
            return null;
        }
        return getPriorities().stream().filter(priority -> id.equals(priority.getId())).findFirst().orElse(null);
    }

    public synchronized List<Priority> getPriorities() {
        List<Priority> all = new ArrayList<>(constantsManager.getPriorities());
        all.addAll(priorities.values());
        return all;
    }

    private static class StoredPriority extends StoredIssueConstant implements Priority {

        private final String color;

        StoredPriority(String id, String name, String description, String iconUrl, String color, Long sequence) {
            super(id, name, description, iconUrl, sequence);
            this.color = color;
        }

        @Override
        public String getStatusColor() {
            return color;
        }
    }
}
