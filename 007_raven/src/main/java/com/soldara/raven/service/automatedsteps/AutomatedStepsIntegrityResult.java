package com.soldara.raven.service.automatedsteps;

import com.soldara.raven.util.RavenError;

import java.util.Collections;
import java.util.Map;

/**
 * Outcome of checking the automated steps of a project: the issues whose steps cannot be read,
 * by issue key, and whether the step library must be rebuilt from the issues.
 */
public class AutomatedStepsIntegrityResult {
    private final Map<String, RavenError<String>> invalidIssues;
    private final boolean needsFix;

    public AutomatedStepsIntegrityResult(Map<String, RavenError<String>> invalidIssues, boolean needsFix) {
        // A null map becomes an empty one, so callers can iterate the invalid issues without a
        // null check.
        this.invalidIssues = invalidIssues == null ? Collections.emptyMap() : invalidIssues;
        this.needsFix = needsFix;
    }

    public Map<String, RavenError<String>> getInvalidIssues() {
        return invalidIssues;
    }

    public boolean needsFix() {
        return needsFix;
    }
}
