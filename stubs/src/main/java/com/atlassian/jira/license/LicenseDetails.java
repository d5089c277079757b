// Stand-in for the Jira host API (com.atlassian.jira.license).
package com.atlassian.jira.license;

import com.atlassian.extras.api.jira.JiraLicense;
import com.atlassian.jira.web.util.OutlookDate;

/**
 * The details of a host licence.
 */
public interface LicenseDetails
{
    JiraLicense getJiraLicense();

    LicensedApplications getLicensedApplications();

    String getDescription();

    String getOrganisation();

    String getSupportEntitlementNumber();

    String getPurchaseDate(OutlookDate outlookDate);

    String getMaintenanceEndString(OutlookDate outlookDate);

    boolean isCommercial();

    boolean isCommunity();

    boolean isDemonstration();

    boolean isDeveloper();

    boolean isNonProfit();

    boolean isOpenSource();

    boolean isPersonalLicense();

    boolean isStarter();

    boolean isDataCenter();
}
