/*
 * Workflow plugin factory for the issue link validator. The view method insists on a
 * ValidatorDescriptor and reads its "mycurrentvalue" argument. The input and edit methods add no
 * Velocity parameters. getDescriptorParams stores the submitted parameters unchanged as the
 * validator's arguments.
 */
package com.soldara.raven.validator;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Map;

public class IssueLinkValidatorFactory
    extends AbstractWorkflowPluginFactory
    implements WorkflowPluginValidatorFactory
{

    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor)
    {
        // Any other descriptor kind is refused with IllegalArgumentException before the cast
        // below.
        if (!(descriptor instanceof ValidatorDescriptor))
        {
            throw new IllegalArgumentException("Descriptor must be a ValidatorDescriptor.");
        }

        ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
        String myCurrentValue = (String) validatorDescriptor.getArgs().get("mycurrentvalue");
        if (myCurrentValue == null)
        {
            // An absent argument falls back to the literal "Not yet set".
            myCurrentValue = "Not yet set";
        }
    }

    protected void getVelocityParamsForInput(Map velocityParams)
    {
    }

    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor)
    {
        getVelocityParamsForInput(velocityParams);
    }

    public Map getDescriptorParams(Map conditionParams)
    {
        return conditionParams;
    }
}
