/*
 * Event that carries one or more test runs, given either as model objects or as adapters, each
 * handed unchanged to the shared test-run event base.
 */
package com.soldara.raven.event;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;

@DoNotObfuscate
public class TestRunRequirementStatusUpdatedEvent extends AbstractTestRunEvent
{
	public TestRunRequirementStatusUpdatedEvent(TestRun... testRun)
	{
		super(testRun);
	}

	public TestRunRequirementStatusUpdatedEvent(TestRunAdapter... testRun)
	{
		super(testRun);
	}
}
