// Stand-in for the Jira host API (com.atlassian.jira.rest.v2.issue).
package com.atlassian.jira.rest.v2.issue;

import java.util.Map;

/**
 * The body of an issue create or update request.
 */
public class IssueUpdateBean
{
    private Map<String, Object> fields;

    public IssueUpdateBean()
    {
    }

    public IssueUpdateBean(Map<String, Object> fields)
    {
        this.fields = fields;
    }

    public Map<String, Object> fields()
    {
        return fields;
    }
}
