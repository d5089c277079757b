/*
 * Test run event for created runs. Each constructor forwards to the matching parent one, which
 * fills one list and records the current user.
 */
package com.soldara.raven.event;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;

@DoNotObfuscate
public class TestRunCreatedEvent extends AbstractTestRunEvent {

    public TestRunCreatedEvent(TestRun... runs) {
        super(runs);
    }

    public TestRunCreatedEvent(TestRunAdapter... testRunAdapters) {
        super(testRunAdapters);
    }
}
