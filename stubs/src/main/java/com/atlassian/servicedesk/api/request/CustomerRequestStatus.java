// Stand-in for the Jira Service Management API (com.atlassian.servicedesk).
package com.atlassian.servicedesk.api.request;

/**
 * The status of a customer request as the customer sees it.
 */
public interface CustomerRequestStatus {

    String status();
}
