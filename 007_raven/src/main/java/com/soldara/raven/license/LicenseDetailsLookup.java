package com.soldara.raven.license;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.license.LicenseDetails;

/**
 * A host application licence with the application it was found for.
 */
public final class LicenseDetailsLookup
{
    private final ApplicationKey applicationKey;

    private final LicenseDetails licenseDetails;

    /**
     * Built only through of(); both values are kept as given, with no null check.
     */
    private LicenseDetailsLookup(ApplicationKey applicationKey, LicenseDetails licenseDetails)
    {
        this.applicationKey = applicationKey;
        this.licenseDetails = licenseDetails;
    }

    /**
     * Pairs a licence with the application it was found for, so callers can tell which application
     * licensed the host.
     */
    public static LicenseDetailsLookup of(ApplicationKey applicationKey, LicenseDetails licenseDetails)
    {
        return new LicenseDetailsLookup(applicationKey, licenseDetails);
    }

    public ApplicationKey getApplicationKey()
    {
        return applicationKey;
    }

    public LicenseDetails getLicenseDetails()
    {
        return licenseDetails;
    }
}
