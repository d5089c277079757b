// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.exception;

import java.io.IOException;

public final class WebExceptionChecker {
    private WebExceptionChecker() {
    }

    public static boolean canBeSafelyIgnored(Exception exception) {
        for (Throwable t = exception; t != null; t = t.getCause()) {
            String name = t.getClass().getSimpleName();
            if (name.equals("ClientAbortException") || name.equals("EofException")) {
                return true;
            }
            String message = t.getMessage();
            if (t instanceof IOException && message != null
                    && (message.contains("Broken pipe") || message.contains("Connection reset by peer"))) {
                return true;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }
}
