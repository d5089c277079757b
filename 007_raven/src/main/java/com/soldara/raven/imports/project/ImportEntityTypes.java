package com.soldara.raven.imports.project;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a project import must bring along from outside the backup project: the issues that
 * entities of other projects point at, by kind, and the projects on each side of such links.
 */
public class ImportEntityTypes {

    public enum EntityType {
        TEST_RUN,
        TEST_CALL,
        RAVEN_ISSUE_LINK
    }

    public enum LinkDirection {
        INWARD,
        OUTWARD
    }

    /**
     * EnumMap is not thread-safe, so this map is read and written only under the object's lock.
     * The sets are concurrent and need no lock.
     */
    private final Map<EntityType, Set<Long>> entities = new EnumMap<>(EntityType.class);
    private final Set<Long> issues = ConcurrentHashMap.newKeySet();
    private final Set<String> inwardProjects = ConcurrentHashMap.newKeySet();
    private final Set<String> outwardProjects = ConcurrentHashMap.newKeySet();

    /**
     * Makes the set for a kind the first time an id of that kind arrives.
     */
    public synchronized void addEntity(EntityType type, long issueId) {
        entities.computeIfAbsent(type, t -> ConcurrentHashMap.newKeySet()).add(issueId);
    }

    public void trackEntity(EntityType type, long issueId) {
        addEntity(type, issueId);
    }

    public void trackTestRun(long issueId) {
        addEntity(EntityType.TEST_RUN, issueId);
    }

    public void addIssue(long issueId) {
        issues.add(issueId);
    }

    public void addInwardProject(String projectKey) {
        inwardProjects.add(projectKey);
    }

    public void addOutwardProject(String projectKey) {
        outwardProjects.add(projectKey);
    }

    /**
     * False for a kind that has no ids yet.
     */
    public synchronized boolean isReferenced(EntityType type, long issueId) {
        Set<Long> ids = entities.get(type);
        return ids != null && ids.contains(issueId);
    }

    /**
     * True when the issue was added directly or appears under any kind of entity.
     */
    public synchronized boolean isReferenced(long issueId) {
        return issues.contains(issueId) || entities.values().stream().anyMatch(ids -> ids.contains(issueId));
    }

    public boolean isInwardProject(String projectKey) {
        return inwardProjects.contains(projectKey);
    }

    public boolean isOutwardProject(String projectKey) {
        return outwardProjects.contains(projectKey);
    }
}
