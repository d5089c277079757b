package com.soldara.raven.imports.project;

import com.atlassian.jira.imports.project.core.BackupProject;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data gathered about a backup project before and during its import, by project key: the results
 * of the checks, kept under their keys, and the test runs of the backup.
 */
public class OverviewHandler {

    /**
     * One overview per project key, kept for as long as the class is loaded. Asking for the same
     * key again returns the same data.
     */
    private static final Map<String, OverviewHandler> OVERVIEWS = new ConcurrentHashMap<>();
    /**
     * Volatile so every thread sees the overview last set. Starts as an empty overview, so
     * forInstance never returns null.
     */
    private static volatile OverviewHandler current = new OverviewHandler();

    private final Map<String, Object> data = new ConcurrentHashMap<>();
    private final Map<Long, Long> testExecutionIssueIds = new ConcurrentHashMap<>();
    private final Map<Long, Long> testIssueIds = new ConcurrentHashMap<>();

    /**
     * The overview of the given backup project, which becomes the current one.
     */
    public static OverviewHandler forProject(BackupProject backupProject) {
        // Every call also makes this overview current, so forInstance returns whichever project
        // was asked for last.
        OverviewHandler overview = OVERVIEWS.computeIfAbsent(backupProject.getProject().getKey(), key -> new OverviewHandler());
        current = overview;
        return overview;
    }

    public static OverviewHandler getOverview(BackupProject backupProject) {
        return forProject(backupProject);
    }

    /**
     * The overview of the backup project last asked for.
     */
    public static OverviewHandler forInstance() {
        return current;
    }

    public static OverviewHandler getCurrentOverview() {
        return current;
    }

    /**
     * The value stored under the key, made with the type's no-argument constructor when absent.
     */
    public <T> T get(String key, Class<T> type) {
        // computeIfAbsent creates at most one instance per key, shared by all callers. The type
        // needs an accessible no-argument constructor, or IllegalArgumentException is thrown.
        // Asking for a key under another type than it was stored with fails in the cast.
        return type.cast(data.computeIfAbsent(key, k -> newInstance(type)));
    }

    public <T> T getOrCreate(String key, Class<T> type) {
        return get(key, type);
    }

    /**
     * A later call for the same test run replaces both of its issue ids.
     */
    public void recordTestRun(long testRunId, long testExecutionIssueId, long testIssueId) {
        testExecutionIssueIds.put(testRunId, testExecutionIssueId);
        testIssueIds.put(testRunId, testIssueId);
    }

    public Optional<Long> getTestExecutionIssueId(long testRunId) {
        return Optional.ofNullable(testExecutionIssueIds.get(testRunId));
    }

    public Optional<Long> getTestIssueId(long testRunId) {
        return Optional.ofNullable(testIssueIds.get(testRunId));
    }

    /**
     * The issue the test run belongs to: its test execution.
     */
    public Optional<Long> findTestIssueId(long testRunId) {
        return getTestExecutionIssueId(testRunId);
    }

    /**
     * The other issue of the test run: its test.
     */
    public Optional<Long> findOtherIssueId(long testRunId) {
        return getTestIssueId(testRunId);
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            throw new IllegalArgumentException("Cannot create overview data of type " + type.getName(), e);
        }
    }
}
