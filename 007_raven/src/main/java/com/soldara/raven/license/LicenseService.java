package com.soldara.raven.license;

import com.soldara.raven.RavenComponent;

/**
 * Checks the Raven licence: the one the plug-in manager holds, or else the key installed in Raven's settings.
 * Licensed features run only when the status is valid.
 */
@RavenComponent
public interface LicenseService
{
    /**
     * OK only for an unexpired plug-in manager licence, or for an installed key that decodes,
     * names this server id and is in force today.
     */
    LicenseStatus getLicenseStatus();

    /**
     * The same as {@link #getLicenseStatus()}.
     */
    LicenseStatus checkLicense();

    /**
     * The installed licence, null when there is none.
     */
    EvaluationLicense getLicense();

    /**
     * The installed licence when it is an evaluation one, else null.
     */
    EvaluationLicense getEvaluationLicense();

    /**
     * The installed licence as decoded; one that is not valid when there is none.
     */
    LicenseInfo getLicenseInfo();
}
