package com.soldara.raven.beans;

import com.atlassian.jira.project.version.Version;
import com.soldara.raven.statuses.TestRunStatus;

public class TestRunStatusBean {
    private int id;
    private String name;
    private String description;
    private String color;
    private boolean finalStatus;
    private String version;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getColor() {
        return color;
    }

    public boolean isFinalStatus() {
        return finalStatus;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Leaves id at 0, finalStatus false and every string null.
     */
    public TestRunStatusBean() {
    }

    public TestRunStatusBean(TestRunStatus status) {
        this(status, null);
    }

    public TestRunStatusBean(TestRunStatus status, Version version) {
        this.id = status.getId();
        this.name = status.getName();
        this.description = status.getDescription();
        this.color = status.getColor();
        this.finalStatus = status.isFinal();
        // Stores only the version's name, or null when no version is given.
        this.version = version == null ? null : version.getName();
    }

    public static TestRunStatusBean createBean(TestRunStatus status) {
        return new TestRunStatusBean(status);
    }

    /**
     * Returns only the name, which is null for a bean made with the no-argument constructor.
     */
    @Override
    public String toString() {
        return name;
    }
}
