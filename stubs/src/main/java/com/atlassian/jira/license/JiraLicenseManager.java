// Stand-in for the Jira host API (com.atlassian.jira.license).
package com.atlassian.jira.license;

import com.atlassian.application.api.ApplicationKey;
import io.atlassian.fugue.Option;

/**
 * Reads the host's licences.
 */
public interface JiraLicenseManager
{
    Option<LicenseDetails> getLicense(ApplicationKey applicationKey);

    String getServerId();
}
