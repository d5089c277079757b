// Stand-in for the Jira Service Management API (com.atlassian.servicedesk).
package com.atlassian.servicedesk.api.requesttype;

/**
 * Selects request types.
 */
public interface RequestTypeQuery {

    /**
     * Builds a query.
     */
    interface Builder {

        Builder issue(Long issueId);

        RequestTypeQuery build();
    }
}
