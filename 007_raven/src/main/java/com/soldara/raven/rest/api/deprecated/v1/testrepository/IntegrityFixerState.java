package com.soldara.raven.rest.api.deprecated.v1.testrepository;

import java.util.stream.Stream;

/**
 * Whether an integrity fixer is working on a test repository.
 */
public enum IntegrityFixerState {
    RUNNING("RUNNING"),
    IDLE("IDLE");

    private final String value;

    IntegrityFixerState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The state with the value (compared without case); IDLE for any other text, so only a fixer
     * that is known to run reads as running.
     */
    public static IntegrityFixerState ofState(String state) {
        // The text is trimmed before matching and null matches as empty, so " running " reads as
        // RUNNING and null falls through to IDLE.
        return Stream.of(values())
                .filter(fixerState -> fixerState.value.equalsIgnoreCase(state == null ? "" : state.trim()))
                .findFirst()
                .orElse(IDLE);
    }
}
