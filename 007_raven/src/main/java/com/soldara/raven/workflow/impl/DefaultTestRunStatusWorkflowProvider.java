package com.soldara.raven.workflow.impl;

import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.service.ScenarioTypeManager;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStepResultManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.workflow.TestRunStatusWorkflow;
import com.soldara.raven.workflow.TestRunStatusWorkflowProvider;

/**
 * Gives the {@link PossibleStatusResolver} over the plug-in's managers, for runs of every test type.
 */
public class DefaultTestRunStatusWorkflowProvider implements TestRunStatusWorkflowProvider
{
    /**
     * Built once and returned on every call, so it is shared by all callers and runs of every test
     * type.
     */
    private final TestRunStatusWorkflow workflow;

    public DefaultTestRunStatusWorkflowProvider(TestRunManager testRunManager, IssueManager issueManager,
            TestStatusManager statusManager, TestStepResultManager testStepResultManager,
            TestVersionManager testVersionManager, ScenarioTypeManager scenarioTypeManager)
    {
        // One resolver serves every test run; the managers passed in are the ones it reads run,
        // step and status data through.
        this.workflow = new PossibleStatusResolver(testRunManager, issueManager, statusManager, testStepResultManager,
                false, testVersionManager, scenarioTypeManager);
    }

    @Override
    public TestRunStatusWorkflow getWorkflow()
    {
        return workflow;
    }
}
