package com.soldara.raven.service.document.generator.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of validating a request: valid when no validator reported an error. The errors are
 * translated messages, in the order of the validators that reported them.
 */
public final class ValidationResult {

    private final List<String> errors;

    ValidationResult(List<String> errors) {
        // The errors are copied before being made read-only. Later changes to the caller's list do
        // not show here, and getErrors cannot be changed.
        this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
    }

    public boolean isValid() {
        return errors.isEmpty();
    }

    public List<String> getErrors() {
        return errors;
    }
}
