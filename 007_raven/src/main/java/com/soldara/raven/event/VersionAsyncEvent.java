/*
 * Wraps a platform version event in an event marked for asynchronous delivery, so listeners can
 * handle it apart from the original dispatch. The wrapped event is stored once and returned as the
 * same reference.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.event.project.AbstractVersionEvent;

@AsynchronousPreferred
public class VersionAsyncEvent extends AbstractEvent
{
    private final AbstractVersionEvent versionEvent;
    
    public VersionAsyncEvent(AbstractVersionEvent abstractVersionEvent)
    {
        this.versionEvent = abstractVersionEvent;
    }
    
    public AbstractVersionEvent getVersionEvent()
    {
        return versionEvent;
    }
}
