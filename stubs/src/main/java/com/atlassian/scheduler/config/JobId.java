// Stand-in for the Atlassian scheduler API (com.atlassian.scheduler.config).
package com.atlassian.scheduler.config;

import java.util.Objects;

/**
 * A name that identifies a job, compared by value.
 */
public final class JobId {

    private final String value;

    private JobId(String value) {
        this.value = Objects.requireNonNull(value);
    }

    public static JobId of(String value) {
        return new JobId(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobId && value.equals(((JobId) o).value);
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
