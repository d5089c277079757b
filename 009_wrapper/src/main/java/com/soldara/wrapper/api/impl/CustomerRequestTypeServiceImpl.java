/*
 * Looks up the service desk request types linked to one issue, as visible to the given user, and
 * returns their names joined into one string. Jira thread-local setup wraps the lookup.
 */
package com.soldara.wrapper.api.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.servicedesk.api.requesttype.RequestType;
import com.atlassian.servicedesk.api.requesttype.RequestTypeService;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import com.soldara.wrapper.api.CustomerRequestTypeService;

import java.util.stream.Collectors;

public class CustomerRequestTypeServiceImpl implements CustomerRequestTypeService {

    @Override
    public String getCustomerRequestType(ApplicationUser applicationUser, Issue issue) {
        try {
            // preCall prepares Jira's per-thread state before any service lookup. The postCall in
            // the finally block clears it even if a call throws.
            JiraThreadLocalUtils.preCall();
            RequestTypeService requestTypeService = ComponentAccessor.getOSGiComponentInstanceOfType(RequestTypeService.class);
            PagedResponse<RequestType> requestTypes = requestTypeService.getRequestTypes(applicationUser,
                    requestTypeService.newQueryBuilder().issue(issue.getId()).build());

            // Names are joined with a space before each comma, so "Bug" and "Access" become "Bug
            // ,Access". No results give an empty string.
            return requestTypes.getResults().stream().map(RequestType::getName).collect(Collectors.joining(" ,"));

        } finally {
            JiraThreadLocalUtils.postCall();
        }
    }
}
