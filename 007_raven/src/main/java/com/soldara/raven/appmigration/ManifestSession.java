package com.soldara.raven.appmigration;

import com.soldara.analytics.util.AppPlatform;
import com.soldara.raven.appmigration.beans.ManifestBean;
import com.soldara.raven.appmigration.beans.reports.PreMigrationReport;
import com.soldara.raven.appmigration.beans.reports.ReportBean;
import com.soldara.raven.appmigration.model.ReportSeverity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects, while the migration services run (possibly in parallel), what goes into the migration
 * manifest: labels and entity counts per data type, errors, warnings and service durations.
 */
public class ManifestSession {

    private final String migrationId;
    private final String version;
    private final AppPlatform appPlatform;
    private final Set<String> projects;
    private final PreMigrationReport preMigrationReport;
    /**
     * The start time is fixed when the session is built, so a session belongs to one migration
     * run.
     */
    private final long startTime = System.currentTimeMillis();
    private final Map<String, Integer> labels = new ConcurrentHashMap<>();
    private final Map<String, Long> entityCounts = new ConcurrentHashMap<>();
    private final Map<String, String> errors = new ConcurrentHashMap<>();
    private final Map<String, List<String>> warnings = new ConcurrentHashMap<>();
    private final Map<String, Long> durations = new ConcurrentHashMap<>();

    public ManifestSession(String migrationId, String version, AppPlatform appPlatform, Set<String> projects,
                           PreMigrationReport preMigrationReport) {
        this.migrationId = migrationId;
        this.version = version;
        this.appPlatform = appPlatform;
        // The projects are copied in iteration order, so later changes to the caller's set do not
        // reach the manifest. A null set fails here.
        this.projects = new LinkedHashSet<>(projects);
        this.preMigrationReport = preMigrationReport;
    }

    public String getMigrationId() {
        return migrationId;
    }

    /**
     * The transfer id and the migration id are the same value.
     */
    public String getTransferId() {
        return migrationId;
    }

    /**
     * The manifest as collected so far; the execution time is the sum of the recorded durations.
     */
    public ManifestBean getManifest() {
        // Each warning list is a synchronized list, so it is copied under its own lock. Without
        // the lock, reportProblem could add to a list while it is being copied.
        Map<String, List<String>> warningsCopy = new HashMap<>();
        warnings.forEach((key, list) -> {
            synchronized (list) {
                warningsCopy.put(key, new ArrayList<>(list));
            }
        });
        // This is the sum of service durations, not wall-clock time. Services of 3000 ms and 5000
        // ms give 8000 ms even if they overlapped.
        long executionTime = durations.values().stream().mapToLong(Long::longValue).sum();
        return new ManifestBean(version, new HashMap<>(labels), new HashMap<>(errors), warningsCopy,
                new HashMap<>(entityCounts), Collections.emptyMap(), appPlatform, startTime, executionTime, projects,
                new ReportBean(preMigrationReport));
    }

    /**
     * One more label (exported file) of the given data type.
     */
    public void addLabel(String key) {
        // The merge is atomic on the concurrent map, so parallel callers never lose a count. The
        // first label of a key gives 1.
        labels.merge(key, 1, Integer::sum);
    }

    public void markExported(String key) {
        addLabel(key);
    }

    public void incrementExportedCount(String key, long count) {
        // This adds to any earlier count. reportCount replaces it.
        entityCounts.merge(key, count, Long::sum);
    }

    public void reportCount(String key, long count) {
        // This overwrites whatever was counted or reported before for the key.
        entityCounts.put(key, count);
    }

    public void reportError(String key, String message) {
        // Only one error is kept per key, and the last report wins.
        errors.put(key, message);
    }

    public void addError(String key, String message) {
        reportError(key, message);
    }

    /**
     * A major problem is an error of the key; a minor one is kept as a warning.
     */
    public void reportProblem(String key, String message, ReportSeverity severity) {
        if (severity == ReportSeverity.MAJOR) {
            reportError(key, message);
        } else {
            // computeIfAbsent is atomic, so threads reporting the same key share one list and no
            // warning is dropped.
            List<String> list = warnings.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>()));
            list.add(message);
        }
    }

    public void addElapsedTime(String key, long millis) {
        durations.merge(key, millis, Long::sum);
    }

    public void recordDuration(String key, long millis) {
        addElapsedTime(key, millis);
    }

    public void recordServiceDuration(String key, Long millis) {
        // A null millis fails with a NullPointerException when it is unboxed.
        addElapsedTime(key, millis);
    }
}
