// Stand-in for the Jira host: the workflow schemes of the projects.
package com.atlassian.jira.startup;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.workflow.WorkflowScheme;
import com.atlassian.jira.workflow.WorkflowSchemeManager;

import java.util.Collections;

/**
 * Every project has the default scheme, which maps every issue type (the default mapping, key null) to the default
 * workflow of {@link InMemoryWorkflowManager}.
 */
public class InMemoryWorkflowSchemeManager implements WorkflowSchemeManager {

    private final WorkflowScheme defaultScheme = () -> Collections.singletonMap(null, InMemoryWorkflowManager.DEFAULT_WORKFLOW);

    @Override
    public WorkflowScheme getDefaultWorkflowScheme() {
        return defaultScheme;
    }

    /**
     * Project ignored; Jira gives the project's own scheme.
     */
    @Override
    public WorkflowScheme getWorkflowSchemeObj(Project project) {
        return defaultScheme;
    }
}
