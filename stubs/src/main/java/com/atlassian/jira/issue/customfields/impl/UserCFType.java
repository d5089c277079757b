// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.impl).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.user.ApplicationUser;

/**
 * A single user picker field.
 */
public abstract class UserCFType extends AbstractCustomFieldType<ApplicationUser, ApplicationUser> {
}
