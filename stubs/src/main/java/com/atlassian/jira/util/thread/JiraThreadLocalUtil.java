// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util.thread;

import org.apache.log4j.Logger;

/**
 * Sets up and cleans the thread state around work on a background thread.
 */
public interface JiraThreadLocalUtil {
    void preCall();

    void postCall(Logger log);
}
