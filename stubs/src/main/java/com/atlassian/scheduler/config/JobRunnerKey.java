// Stand-in for the Atlassian scheduler API (com.atlassian.scheduler.config).
package com.atlassian.scheduler.config;

import java.util.Objects;

/**
 * A name that identifies a job runner, compared by value.
 */
public final class JobRunnerKey {

    private final String value;

    private JobRunnerKey(String value) {
        this.value = Objects.requireNonNull(value);
    }

    public static JobRunnerKey of(String value) {
        return new JobRunnerKey(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobRunnerKey && value.equals(((JobRunnerKey) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
