// Stand-in for the Jira host: the temporary attachments of the current session.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.TemporaryAttachmentsMonitorLocator;
import com.atlassian.jira.web.action.issue.TemporaryAttachmentsMonitor;
import webwork.action.ActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Keeps the temporary attachments monitor in the HTTP session of the request being served, made on the first call
 * that asks to create it; without a request or session (and not asked to create one) there is none.
 */
public class InMemoryTemporaryAttachmentsMonitorLocator implements TemporaryAttachmentsMonitorLocator {

    private static final String SESSION_ATTRIBUTE = TemporaryAttachmentsMonitor.class.getName();

    @Override
    public TemporaryAttachmentsMonitor get(boolean create) {
        HttpServletRequest request = ActionContext.getRequest();
        HttpSession session = request == null ? null : request.getSession(create);
        if (session == null) {
            return null;
        }
        TemporaryAttachmentsMonitor monitor = (TemporaryAttachmentsMonitor) session.getAttribute(SESSION_ATTRIBUTE);
        if (monitor == null && create) {
            monitor = new TemporaryAttachmentsMonitor();
            session.setAttribute(SESSION_ATTRIBUTE, monitor);
        }
        return monitor;
    }
}
