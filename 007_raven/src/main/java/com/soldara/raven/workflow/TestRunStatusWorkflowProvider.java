package com.soldara.raven.workflow;

import com.soldara.raven.RavenComponent;

/**
 * Gives the test run status workflow.
 */
@RavenComponent
public interface TestRunStatusWorkflowProvider
{
    /**
     * An implementation may hand out the same workflow on every call.
     */
    TestRunStatusWorkflow getWorkflow();
}
