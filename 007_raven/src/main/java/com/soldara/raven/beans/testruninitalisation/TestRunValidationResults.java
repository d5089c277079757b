/*
 * Wraps at most one TestCallValidationResult, so a test run's validation outcome is either absent
 * or present. Only empty() stores null; of() rejects null with a NullPointerException.
 */
package com.soldara.raven.beans.testruninitalisation;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class TestRunValidationResults {
    private final TestCallValidationResult testCallValidationResult;

    private TestRunValidationResults(@Nullable TestCallValidationResult testCallValidationResult) {
        this.testCallValidationResult = testCallValidationResult;
    }

    public static TestRunValidationResults empty() {
        return new TestRunValidationResults(null);
    }

    public static TestRunValidationResults of(TestCallValidationResult result) {
        Objects.requireNonNull(result);
        return new TestRunValidationResults(result);
    }

    public Optional<TestCallValidationResult> getTestCallValidationResult() {
        return Optional.ofNullable(testCallValidationResult);
    }

    /**
     * True only for instances built by empty(). A wrapped result that is itself a failure still
     * counts as non-empty.
     */
    public boolean isEmpty() {
        return this.testCallValidationResult == null;
    }
}
