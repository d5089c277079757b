/*
 * Contract that returns a customer status string for a given user and issue.
 */
package com.soldara.wrapper.api;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface CustomerStatusService {
    String getCustomerStatus(ApplicationUser user, Issue issue);
}
