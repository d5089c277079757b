// Stand-in for the Jira host API (com.atlassian.jira.event).
package com.atlassian.jira.event;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractEvent
{
    protected Map<String, Object> params;
    protected final Date time;

    public AbstractEvent()
    {
        this(new HashMap<>());
    }

    public AbstractEvent(Map<String, Object> params)
    {
        this.params = params;
        this.time = new Date();
    }

    public Map<String, Object> getParams()
    {
        return params;
    }

    public Date getTime()
    {
        return time;
    }
}
