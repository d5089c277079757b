// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

public class PathTraversalException extends Exception {
    public PathTraversalException() {
    }
}
