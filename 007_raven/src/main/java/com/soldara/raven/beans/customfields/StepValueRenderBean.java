package com.soldara.raven.beans.customfields;

import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;

/**
 * A value to render for a step, together with its render context.
 */
public class StepValueRenderBean extends ValueRenderBean {
    private IssueRenderContext renderContext;

    public IssueRenderContext getRenderContext() {
        return renderContext;
    }

    public StepValueRenderBean(CustomFieldValueBean value, IssueRenderContext renderContext) {
        super(value);
        this.renderContext = renderContext;
    }
}
