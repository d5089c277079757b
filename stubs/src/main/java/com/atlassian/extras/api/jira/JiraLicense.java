// Stand-in for the Atlassian licence API (com.atlassian.extras).
package com.atlassian.extras.api.jira;

import com.atlassian.extras.api.LicenseType;

/**
 * The licence of the Jira host.
 */
public interface JiraLicense {

    LicenseType getLicenseType();

    boolean isEvaluation();
}
