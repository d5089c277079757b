// Stand-in for the Jira Service Management API (com.atlassian.servicedesk).
package com.atlassian.servicedesk.api.request;

/**
 * A request raised by a customer of a service desk.
 */
public interface CustomerRequest {

    CustomerRequestStatus currentStatus();
}
