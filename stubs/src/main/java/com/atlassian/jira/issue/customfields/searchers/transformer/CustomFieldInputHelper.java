// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.searchers.transformer).
package com.atlassian.jira.issue.customfields.searchers.transformer;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Picks the JQL name of a custom field for a user.
 */
public interface CustomFieldInputHelper {

    String getUniqueClauseName(ApplicationUser user, String primaryName, String fieldName);
}
