// Stand-in for the Jira host API (com.atlassian.jira.plugin.webfragment.model).
package com.atlassian.jira.plugin.webfragment.model;

import com.atlassian.jira.project.Project;

import javax.servlet.http.HttpServletRequest;
import java.util.HashMap;
import java.util.Map;

public class JiraHelper
{
    private final HttpServletRequest request;
    private final Project project;
    private final Map<String, Object> params;

    public JiraHelper(HttpServletRequest request, Project project, Map<String, Object> params)
    {
        this.request = request;
        this.project = project;
        this.params = params != null ? params : new HashMap<>();
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public Project getProject()
    {
        return project;
    }

    public Project getProjectObject()
    {
        return project;
    }

    public Map<String, Object> getContextParams()
    {
        return params;
    }
}
