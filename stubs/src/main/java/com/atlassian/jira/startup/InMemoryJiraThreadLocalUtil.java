// Stand-in for the Jira host: the thread set-up of work run outside a request.
package com.atlassian.jira.startup;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import org.apache.log4j.Logger;

/**
 * The thread state the stand-in host keeps is the logged-in user of the authentication context: a call on a
 * worker thread starts with no user and leaves none behind for the next task of that thread.
 */
public class InMemoryJiraThreadLocalUtil implements JiraThreadLocalUtil {

    private final JiraAuthenticationContext authenticationContext;

    public InMemoryJiraThreadLocalUtil(JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    @Override
    public void preCall() {
        authenticationContext.setLoggedInUser(null);
    }

    /**
     * Only the logged-in user is reset here; Jira's own postCall also clears other thread state,
     * such as request caches.
     */
    @Override
    public void postCall(Logger log) {
        if (authenticationContext.getLoggedInUser() != null) {
            log.debug("Clearing the user " + authenticationContext.getLoggedInUser().getName() + " left on the thread");
        }
        authenticationContext.setLoggedInUser(null);
    }
}
