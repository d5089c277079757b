// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.action.util.navigator;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public enum IssueNavigatorType {
    SIMPLE, ADVANCED;

    public static final String COOKIE_NAME = "jira.issue.navigator.type";

    public static IssueNavigatorType getFromCookie(HttpServletRequest request) {
        Cookie[] cookies = request == null ? null : request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (COOKIE_NAME.equals(cookie.getName()) && "advanced".equalsIgnoreCase(cookie.getValue())) {
                    return ADVANCED;
                }
            }
        }
        return SIMPLE;
    }
}
