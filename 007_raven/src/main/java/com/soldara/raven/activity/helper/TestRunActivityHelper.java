package com.soldara.raven.activity.helper;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;

/**
 * The sub element of an activity on a step result: the step's index, preceded by the iteration's position and a
 * hyphen when the step belongs to an iteration ("5", or "2-5" for step 5 of the second iteration).
 */
@RavenComponent
public class TestRunActivityHelper
{
    public String getStepReference(TestStepResult stepResult)
    {
        // The memento's index is used when there is one. Only without a memento is the live step
        // read, and it must then be non-null.
        int stepIndex = stepResult.getTestStepMemento() != null ? stepResult.getTestStepMemento().getIndex()
                : stepResult.getTestStep().getIndex();
        TestRunIteration iteration = stepResult.getTestRunIteration();
        // The rank is zero-based and shown one-based: rank 1 with step 5 gives "2-5".
        return iteration == null ? String.valueOf(stepIndex) : (iteration.getRank() + 1) + "-" + stepIndex;
    }

    /**
     * These accessors all return the same reference as getStepReference.
     */
    public String getStepDescription(TestStepResult stepResult)
    {
        return getStepReference(stepResult);
    }

    public String getActivityInfo(TestStepResult stepResult)
    {
        return getStepReference(stepResult);
    }

    public String createStepActivityContext(TestStepResult stepResult)
    {
        return getStepReference(stepResult);
    }

    public String stepResultLink(TestStepResult stepResult)
    {
        return getStepReference(stepResult);
    }
}
