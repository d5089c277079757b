// Stand-in for the Jira host API (com.atlassian.jira.plugin.workflow).
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Map;

/**
 * Gives the view parameters and the stored parameters of a workflow plug-in module.
 */
public interface WorkflowPluginFactory
{
    Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor);

    Map<String, ?> getDescriptorParams(Map<String, Object> formParams);
}
