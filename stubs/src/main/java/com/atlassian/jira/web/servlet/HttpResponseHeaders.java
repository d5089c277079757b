// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.servlet;

import javax.servlet.http.HttpServletResponse;

public final class HttpResponseHeaders {
    private static final long ONE_YEAR_SECONDS = 365L * 24 * 60 * 60;

    private HttpResponseHeaders() {
    }

    public static void cachePrivatelyForAboutOneYear(HttpServletResponse response) {
        response.setHeader("Cache-Control", "private, max-age=" + ONE_YEAR_SECONDS);
        response.setDateHeader("Expires", System.currentTimeMillis() + ONE_YEAR_SECONDS * 1000);
    }
}
