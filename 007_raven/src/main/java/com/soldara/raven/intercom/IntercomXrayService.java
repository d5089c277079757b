package com.soldara.raven.intercom;

import com.soldara.raven.RavenComponent;

/**
 * Supplies the licence facts of the in-app support chat.
 */
@RavenComponent
public interface IntercomXrayService {

    /**
     * Read from the installed licence; every value is null when no licence is installed.
     */
    IntercomXrayDto getIntercomConfiguration();
}
