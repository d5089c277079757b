/*
 * Event that carries one or more test runs, given as model objects or adapters, each handed
 * unchanged to the shared test-run event base.
 */
package com.soldara.raven.event;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;

@DoNotObfuscate
public class TestRunStatusUpdatedEvent extends AbstractTestRunEvent
{
	public TestRunStatusUpdatedEvent(TestRun... testRun)
	{
		super(testRun);
	}

	public TestRunStatusUpdatedEvent(TestRunAdapter... testRun)
	{
		super(testRun);
	}
}
