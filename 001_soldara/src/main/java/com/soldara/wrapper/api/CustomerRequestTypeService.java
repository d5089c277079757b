/*
 * Contract that returns a customer request type string for a given user and issue.
 */
package com.soldara.wrapper.api;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface CustomerRequestTypeService {
    String getCustomerRequestType(ApplicationUser user, Issue issue);
}
