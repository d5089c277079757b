/*
 * Returns the current status text of the customer request behind one issue, fetched on behalf of
 * the given user. Uses the same thread-local setup and teardown as the request type lookup.
 */
package com.soldara.wrapper.api.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.servicedesk.api.request.CustomerRequest;
import com.atlassian.servicedesk.api.request.ServiceDeskCustomerRequestService;
import com.soldara.wrapper.api.CustomerStatusService;

public class CustomerStatusServiceImpl implements CustomerStatusService {

    @Override
    public String getCustomerStatus(ApplicationUser applicationUser, Issue issue) {

        try {
            JiraThreadLocalUtils.preCall();
            ServiceDeskCustomerRequestService customerRequestService = ComponentAccessor.getOSGiComponentInstanceOfType(ServiceDeskCustomerRequestService.class);

            // The request is found by the issue's id and fetched as the given user.
            CustomerRequest customerRequest =
                    customerRequestService.getCustomerRequest(applicationUser, customerRequestService.newIssueQueryBuilder().issue(issue.getId()).build());


            // Only the text of the current status is returned.
            return customerRequest.currentStatus().status();
        } finally {
            // Runs even when the lookup throws, so the state set by preCall is cleared.
            JiraThreadLocalUtils.postCall();
        }
    }
}
