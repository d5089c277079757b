// Stand-in for the Atlassian Seraph security API (com.atlassian.seraph).
package com.atlassian.seraph.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

public final class RedirectUtils {

    private RedirectUtils() {
    }

    /** The login page's URL, which sends the user back to the requested page afterwards. */
    public static String getLoginUrl(HttpServletRequest request) {
        String destination = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo())
                + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
        // Fixed here; Seraph reads it from configuration.
        return request.getContextPath() + "/login.jsp?os_destination=" + URLEncoder.encode(destination, StandardCharsets.UTF_8);
    }
}
