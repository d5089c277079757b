// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

public final class ExceptionUtil {
    private ExceptionUtil() {
    }

    public static String getMessage(Throwable throwable) {
        StringBuilder message = new StringBuilder(throwable.getClass().getName());
        if (throwable.getMessage() != null) {
            message.append(": ").append(throwable.getMessage());
        }
        Throwable cause = throwable.getCause();
        if (cause != null && cause != throwable) {
            message.append(" caused by ").append(getMessage(cause));
        }
        return message.toString();
    }
}
