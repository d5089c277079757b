// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util.http;

import javax.servlet.http.HttpServletResponse;

public final class JiraHttpUtils {
    private JiraHttpUtils() {
    }

    public static void setNoCacheHeaders(HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
    }
}
