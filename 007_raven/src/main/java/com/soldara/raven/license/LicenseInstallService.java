package com.soldara.raven.license;

import com.soldara.raven.RavenComponent;

/**
 * Installs and removes the licence key kept in Raven's settings.
 */
@RavenComponent
public interface LicenseInstallService
{
    /**
     * Stores the key when it is valid for this instance; the status says why not otherwise.
     */
    LicenseStatus installLicense(String licenseKey);

    /**
     * Removes the installed key only; a licence held by the plug-in manager still applies.
     */
    void clearLicense();
}
