// Stand-in for the Jira host API (com.atlassian.jira.license).
package com.atlassian.jira.license;

import com.atlassian.application.api.ApplicationKey;

import java.util.Set;

/**
 * The applications a licence covers and their user limits.
 */
public interface LicensedApplications
{
    Set<ApplicationKey> getKeys();

    int getUserLimit(ApplicationKey key);
}
