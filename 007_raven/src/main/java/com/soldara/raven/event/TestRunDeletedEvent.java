/*
 * Test run event for deleted runs. As with the creation event, its state and the logged-in user
 * come wholly from the parent constructor.
 */
package com.soldara.raven.event;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;

@DoNotObfuscate
public class TestRunDeletedEvent extends AbstractTestRunEvent {

    public TestRunDeletedEvent(TestRun... runs) {
        super(runs);
    }

    public TestRunDeletedEvent(TestRunAdapter... testRunAdapters) {
        super(testRunAdapters);
    }

}
