package com.soldara.raven.license;

import com.soldara.raven.RavenComponent;

/**
 * Reports the instance's licence details to the vendor's store.
 */
@RavenComponent
public interface XrayJiraLicenseDetails extends Runnable
{
    /**
     * Extends Runnable so it can be handed to an executor; run is the entry point.
     */
    void sendLicenseDetails();

    /**
     * Sends the details unless data functions are disabled.
     */
    @Override
    void run();
}
