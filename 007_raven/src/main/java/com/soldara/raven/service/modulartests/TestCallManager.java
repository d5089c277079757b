package com.soldara.raven.service.modulartests;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.modulartests.TestCall;

/**
 * Calls of tests from test steps.
 */
@RavenComponent
public interface TestCallManager {
    TestCall getTestCall(long id);
}
