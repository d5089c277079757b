// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util.thread;

public final class JiraThreadLocalUtils {
    private JiraThreadLocalUtils() {
    }

    /**
     * Empty in this stub, unlike Jira, which sets up the thread's state here.
     */
    public static void preCall() {
    }

    public static void postCall() {
    }
}
