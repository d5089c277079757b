// Stand-in for the Jira host API (com.atlassian.jira.security).
package com.atlassian.jira.security;

public final class Permissions {
    public static final int BROWSE = 10;

    private Permissions() {
    }
}
