// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web;

import javax.servlet.http.HttpServletRequest;
import webwork.action.ActionContext;

public final class ExecutingHttpRequest {
    private ExecutingHttpRequest() {
    }

    public static HttpServletRequest get() {
        return ActionContext.getRequest();
    }
}
