/*
 * Exposes Jira and plugin license details through java.util types, converting fugue Option to
 * Optional and zoned dates to Date.
 */
package com.soldara.wrapper;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

import java.util.Date;
import java.util.Optional;

public class LicenseManagerProxyImpl implements LicenseManagerProxy {

    private final JiraLicenseManager jiraLicenseManager;

    public LicenseManagerProxyImpl(JiraLicenseManager jiraLicenseManager)
    {
        this.jiraLicenseManager = jiraLicenseManager;
    }

    @Override
    public Optional<LicenseDetails> getLicense(ApplicationKey applicationKey) {
        Option<LicenseDetails> license = jiraLicenseManager.getLicense(applicationKey);
        // Bridges fugue Option to Optional; when there is no license for the key, the result is an
        // empty Optional.
        return license.isEmpty() ? Optional.empty() : Optional.of(license.get());
    }

    @Override
    public Optional<Date> getMaintenanceExpiryDate(PluginLicense pluginLicense) {
        // Converting through the instant keeps the moment in time but drops the zone.
        return pluginLicense.getMaintenanceExpiryZonedDate().map(date -> Date.from(date.toInstant()));
    }

    @Override
    public Optional<Date> getExpiryZonedDate(PluginLicense pluginLicense) {
        return pluginLicense.getExpiryZonedDate().map(date -> Date.from(date.toInstant()));
    }

    @Override
    public Optional<Date> getCreationZonedDate(PluginLicense pluginLicense) {
        // The creation date is wrapped with ofNullable because it arrives as a plain value, not an
        // Optional; null gives an empty result.
        return Optional.ofNullable(pluginLicense.getCreationZonedDate()).map(date -> Date.from(date.toInstant()));
    }
}
