// Stand-in for the Jira host API (com.atlassian.jira.security).
package com.atlassian.jira.security.xsrf;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks the XSRF token of a request.
 */
public interface XsrfInvocationChecker {
    XsrfCheckResult checkWebRequestInvocation(HttpServletRequest request);
}
