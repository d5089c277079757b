// Stand-in for the Jira host: in-memory issue resolutions.
package com.atlassian.jira.startup;

import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.util.I18nHelper;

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

    private static class StoredResolution implements Resolution {

        private final String id;
        private final String name;
        private final String description;
        private final Long sequence;

        StoredResolution(String id, String name, String description, Long sequence) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.sequence = sequence;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getIconUrl() {
            return null;
        }

        @Override
        public String getNameTranslation() {
            return name;
        }

        @Override
        public String getNameTranslation(I18nHelper i18n) {
            return name;
        }

        @Override
        public String getCompleteIconUrl() {
            return null;
        }

        @Override
        public String getDescTranslation() {
            return description;
        }

        @Override
        public Long getSequence() {
            return sequence;
        }
    }
}
