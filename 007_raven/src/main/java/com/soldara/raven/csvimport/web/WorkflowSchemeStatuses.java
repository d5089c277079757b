/*
 * Maps a workflow scheme to the statuses of every workflow its mappings name, for use by
 * areIncompatibleWorkflows; each workflow is looked up through the page's workflowManager.
 */
package com.soldara.raven.csvimport.web;

import com.atlassian.jira.workflow.WorkflowScheme;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import javax.annotation.Nullable;

class WorkflowSchemeStatuses implements Function {
    private final XrayValueMappingsPage page;

    WorkflowSchemeStatuses(XrayValueMappingsPage page) {
        this.page = page;
    }


    @Override
    public Object apply(Object input) {
        // Concatenating and then copying into an ImmutableSet keeps one copy of a status shared by
        // several workflows.
        return ImmutableSet.copyOf(Iterables.concat(Iterables.transform(((WorkflowScheme) input).getMappings().values(), new Function() {
            @Override
            public Object apply(@Nullable Object input) {
                return page.workflowManager.getWorkflow((String) input).getLinkedStatusObjects();
            }
        })));
    }
}
