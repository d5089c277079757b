// Stand-in for the Jira host API: the temporary attachments of the in-memory host's sessions.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.TemporaryAttachmentsMonitorLocator;
import com.atlassian.jira.web.action.issue.TemporaryAttachmentsMonitor;
import webwork.action.ActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Keeps the temporary attachments (files uploaded before an issue or import takes them) in the session of the
 * current request, as the host does; without a request or, unless asked to create it, without a session or monitor
 * there is none.
 */
public class InMemoryTemporaryAttachmentsMonitorLocator implements TemporaryAttachmentsMonitorLocator {

    static final String MONITOR = TemporaryAttachmentsMonitor.class.getName();

    @Override
    public TemporaryAttachmentsMonitor get(boolean create) {
        HttpServletRequest request = ActionContext.getRequest();
        HttpSession session = request == null ? null : request.getSession(create);
        if (session == null) {
            return null;
        }
        TemporaryAttachmentsMonitor monitor = (TemporaryAttachmentsMonitor) session.getAttribute(MONITOR);
        if (monitor == null && create) {
            monitor = new TemporaryAttachmentsMonitor();
            session.setAttribute(MONITOR, monitor);
        }
        return monitor;
    }
}
