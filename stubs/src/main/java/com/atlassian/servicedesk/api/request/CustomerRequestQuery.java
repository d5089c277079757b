// Stand-in for the Jira Service Management API (com.atlassian.servicedesk).
package com.atlassian.servicedesk.api.request;

/**
 * Selects a customer request.
 */
public interface CustomerRequestQuery {

    /**
     * Builds a query.
     */
    interface Builder {

        Builder issue(Long issueId);

        CustomerRequestQuery build();
    }
}
