package com.soldara.raven.email.model;

/**
 * One changed field of a test step, with its text before and after the change.
 */
public class StepChange {

    private final String name;
    private final String before;
    private final String after;

    /**
     * Values are kept as given, with no null check; before or after may be null.
     */
    public StepChange(String name, String before, String after) {
        this.name = name;
        this.before = before;
        this.after = after;
    }

    public String getName() {
        return name;
    }

    public String getBefore() {
        return before;
    }

    public String getAfter() {
        return after;
    }
}
