// Stand-in for the Jira host: in-memory issue resolutions.
package com.atlassian.jira.startup;

import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.issue.resolution.Resolution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the resolutions created through it, in the order they were created. Removing a resolution hands its
 * issues to the other one named; the issues here hold no resolution, so only the resolution goes.
 */
public class InMemoryResolutionManager implements ResolutionManager {

    private final Map<Long, StoredResolution> resolutions = new TreeMap<>();
    private long nextId = 10000;

    @Override
    public synchronized Resolution createResolution(String name, String description) {
        long id = nextId++;
        StoredResolution resolution = new StoredResolution(String.valueOf(id), name, description, (long) resolutions.size() + 1);
        resolutions.put(id, resolution);
        return resolution;
    }

    @Override
    public synchronized void removeResolution(String resolutionId, String otherResolutionId) {
        resolutions.remove(Long.valueOf(resolutionId));
    }

    @Override
    public synchronized Resolution getResolution(String id) {
        return id == null ? null : resolutions.get(Long.valueOf(id));
    }

    @Override
    public synchronized List<Resolution> getResolutions() {
        return new ArrayList<>(resolutions.values());
    }

    private static class StoredResolution extends StoredIssueConstant implements Resolution {

        StoredResolution(String id, String name, String description, Long sequence) {
            super(id, name, description, null, sequence);
        }
    }
}
