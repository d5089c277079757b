package com.soldara.raven.imports.external.project;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The progress of a running import from an external tool, read by the page that polls it.
 */
public class ProgressState {
    private static final Gson GSON = new Gson();

    /**
     * Starts as an empty string, not null, because Gson leaves null fields out of the JSON the
     * page reads.
     */
    private String step = "";
    private long totalTasks;
    private long completedTasks;
    private boolean done;
    private final List<String> successStatistics = new ArrayList<>();
    private final List<String> warningStatistics = new ArrayList<>();
    private final List<String> errorStatistics = new ArrayList<>();

    public synchronized void setStep(String step) {
        this.step = step;
    }

    public synchronized void setTotalTasks(long totalTasks) {
        this.totalTasks = totalTasks;
    }

    public synchronized void completeTask() {
        completeTask(1);
    }

    public synchronized void completeTask(int tasks) {
        // Capped at the total so progress never reads above it: with a total of 10 and 9 done,
        // completing 3 gives 10.
        completedTasks = Math.min(totalTasks, completedTasks + tasks);
    }

    public synchronized void addSuccessStatistic(String message) {
        successStatistics.add(message);
    }

    public synchronized void addWarningStatistic(String message) {
        warningStatistics.add(message);
    }

    public synchronized void addErrorStatistic(String message) {
        errorStatistics.add(message);
    }

    /**
     * Forces completed up to the total, so a finished import reads as full even when fewer tasks
     * were counted.
     */
    public synchronized void finish() {
        completedTasks = totalTasks;
        done = true;
    }

    public synchronized boolean isDone() {
        return done;
    }

    /**
     * Serialized under the same lock as the setters, so the page never sees counts and lists from
     * different moments.
     */
    public synchronized String toJson() {
        return GSON.toJson(this);
    }
}
