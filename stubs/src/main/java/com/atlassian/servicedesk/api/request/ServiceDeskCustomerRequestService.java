// Stand-in for the Jira Service Management API (com.atlassian.servicedesk).
package com.atlassian.servicedesk.api.request;

import com.atlassian.jira.user.ApplicationUser;

/**
 * Looks up customer requests.
 */
public interface ServiceDeskCustomerRequestService {

    CustomerRequestQuery.Builder newIssueQueryBuilder();

    CustomerRequest getCustomerRequest(ApplicationUser user, CustomerRequestQuery query);
}
