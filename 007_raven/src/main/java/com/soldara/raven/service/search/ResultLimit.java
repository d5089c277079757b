package com.soldara.raven.service.search;

/**
 * Result limits of issue searches; UNLIMITED is the host's page size for "all results".
 */
public enum ResultLimit {
    /**
     * -1 is a marker for no limit, not a count of results.
     */
    UNLIMITED(-1);

    private final int value;

    ResultLimit(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
