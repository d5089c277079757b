package com.soldara.atlassian.license.validator;

/**
 * The host application licence the app's licence is checked against.
 */
public class LicenseDetails {

    /**
     * Wraps the host's class of the same simple name, so the full name is written here.
     */
    private final com.atlassian.jira.license.LicenseDetails jiraLicenseDetails;

    public LicenseDetails(com.atlassian.jira.license.LicenseDetails jiraLicenseDetails) {
        this.jiraLicenseDetails = jiraLicenseDetails;
    }

    public com.atlassian.jira.license.LicenseDetails getJiraLicenseDetails() {
        return jiraLicenseDetails;
    }
}
