/*
 * Wraps license queries: the Jira license for an application key, and maintenance expiry, expiry
 * and creation dates of a plugin license, each as an Optional that is empty when no value is
 * available.
 */
package com.soldara.wrapper;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Date;
import java.util.Optional;

public interface LicenseManagerProxy {

    public Optional<LicenseDetails> getLicense(ApplicationKey key);

    public Optional<Date> getMaintenanceExpiryDate(PluginLicense rsl);

    public Optional<Date> getExpiryZonedDate(PluginLicense existingLicense);

    public Optional<Date> getCreationZonedDate(PluginLicense existingLicense);
}
