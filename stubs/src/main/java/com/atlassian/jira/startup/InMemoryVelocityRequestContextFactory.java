// Stand-in for the Jira host's request context factory (com.atlassian.jira.util.velocity.VelocityRequestContextFactory).
package com.atlassian.jira.startup;

import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.util.velocity.VelocityRequestSession;
import webwork.action.ActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The request context of the request this thread serves (the action context's request): its parameters and its
 * session; outside a request there are no parameters, and the session keeps nothing.
 */
public class InMemoryVelocityRequestContextFactory implements VelocityRequestContextFactory {

    @Override
    public VelocityRequestContext getJiraVelocityRequestContext() {
        HttpServletRequest request = ActionContext.getRequest();
        return new VelocityRequestContext() {
            @Override
            public String getRequestParameter(String name) {
                return request == null ? null : request.getParameter(name);
            }

            @Override
            public VelocityRequestSession getSession() {
                HttpSession session = request == null ? null : request.getSession(true);
                return new VelocityRequestSession() {
                    @Override
                    public Object getAttribute(String name) {
                        return session == null ? null : session.getAttribute(name);
                    }

                    @Override
                    public void setAttribute(String name, Object value) {
                        if (session != null) {
                            session.setAttribute(name, value);
                        }
                    }

                    @Override
                    public void removeAttribute(String name) {
                        if (session != null) {
                            session.removeAttribute(name);
                        }
                    }
                };
            }
        };
    }
}
