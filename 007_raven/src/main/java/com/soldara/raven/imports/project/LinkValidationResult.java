package com.soldara.raven.imports.project;

import java.util.Set;
import java.util.TreeSet;

/**
 * The keys of the other projects that links of a backup project point to, for one kind of link.
 */
public class LinkValidationResult {
    /**
     * A TreeSet, so keys come back sorted and each only once.
     */
    private final Set<String> keys = new TreeSet<>();

    public synchronized void addKey(String projectKey) {
        keys.add(projectKey);
    }

    /**
     * Returns a copy, so callers can iterate while keys are still being added.
     */
    public synchronized Set<String> getKeys() {
        return new TreeSet<>(keys);
    }

    public Set<String> getProjectKeys() {
        return getKeys();
    }
}
