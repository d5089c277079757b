/*
 * Reads the monitor from the current request's session attribute, creating and storing a new one
 * only in the create phase.
 */
package com.soldara.raven.attachment;

import com.atlassian.jira.web.ExecutingHttpRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RavenTemporaryAttachmentsMonitorLocatorImpl implements RavenTemporaryAttachmentsMonitorLocator {

    private static final Logger LOGGER = LoggerFactory.getLogger(RavenTemporaryAttachmentsMonitorLocatorImpl.class);

    @Override
    public RavenTemporaryAttachmentsMonitor getMonitor(boolean isInCreatePhase) {
        RavenTemporaryAttachmentsMonitor monitor = null;
        HttpSession session = getSession(isInCreatePhase);

        // Null when no request is executing, or when no session exists yet outside the create
        // phase.
        if (session == null)
            return null;

        try {
            monitor = (RavenTemporaryAttachmentsMonitor) session.getAttribute(AttachmentSessionKeys.TEMP_ATTACHMENTS_KEY);
        }
        catch (ClassCastException cce) {
           LOGGER.error(cce.getMessage());
        }

        if (monitor == null && isInCreatePhase) {
            monitor = new RavenTemporaryAttachmentsMonitor();
            session.setAttribute(AttachmentSessionKeys.TEMP_ATTACHMENTS_KEY, monitor);
        }

        return monitor;
    }

    /**
     * getSession(false) does not create a session, so read-only lookups leave none behind.
     */
    private HttpSession getSession(boolean isInCreatePhase) {
        HttpServletRequest req = ExecutingHttpRequest.get();
        return req == null ? null : req.getSession(isInCreatePhase);
    }
}
