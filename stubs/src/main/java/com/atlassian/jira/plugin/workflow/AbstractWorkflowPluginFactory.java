// Stand-in for the Jira host API (com.atlassian.jira.plugin.workflow).
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractWorkflowPluginFactory implements WorkflowPluginFactory
{
    public static final String RESOURCE_NAME_VIEW = "view";
    public static final String RESOURCE_NAME_INPUT_PARAMETERS = "input-parameters";
    public static final String RESOURCE_NAME_EDIT_PARAMETERS = "edit-parameters";

    @Override
    public Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor)
    {
        Map<String, Object> params = new HashMap<>();
        if (RESOURCE_NAME_VIEW.equals(resourceName))
        {
            getVelocityParamsForView(params, descriptor);
        }
        else if (RESOURCE_NAME_INPUT_PARAMETERS.equals(resourceName))
        {
            getVelocityParamsForInput(params);
        }
        else if (RESOURCE_NAME_EDIT_PARAMETERS.equals(resourceName))
        {
            getVelocityParamsForEdit(params, descriptor);
        }
        return params;
    }

    protected abstract void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    protected abstract void getVelocityParamsForInput(Map<String, Object> velocityParams);

    protected abstract void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor);
}
