// Stand-in for the Jira host API (com.atlassian.jira.security).
package com.atlassian.jira.security.request;

public enum RequestMethod {
    GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH
}
