package com.soldara.raven.appmigration.model;

/**
 * One step of a Cucumber example result of a migrated test run.
 */
public class ExampleStepRecord {

    private final int id;
    private final int rank;
    private final String type;
    private final String keyword;
    private final String name;
    private final long duration;
    private final String logError;
    private final int status;

    /**
     * Values are kept as given, with no checks or defaults. id and rank are adjacent ints, so
     * swapping them still compiles.
     */
    public ExampleStepRecord(int id, int rank, String type, String keyword, String name, long duration, String logError, int status) {
        this.id = id;
        this.rank = rank;
        this.type = type;
        this.keyword = keyword;
        this.name = name;
        this.duration = duration;
        this.logError = logError;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public int getRank() {
        return rank;
    }

    public String getType() {
        return type;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getName() {
        return name;
    }

    public long getDuration() {
        return duration;
    }

    public String getLogError() {
        return logError;
    }

    public int getStatus() {
        return status;
    }
}
