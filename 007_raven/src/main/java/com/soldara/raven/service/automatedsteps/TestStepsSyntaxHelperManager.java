package com.soldara.raven.service.automatedsteps;

import com.soldara.raven.RavenComponent;

/**
 * Gives the syntax helper of automated steps when it is needed, so the step library does not
 * depend on it at creation.
 */
@RavenComponent
public interface TestStepsSyntaxHelperManager {
    /**
     * Looked up on each call rather than held by the caller.
     */
    TestStepsSyntaxHelper getSyntaxHelper();
}
