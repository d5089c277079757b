/*
 * Builds a beamer configuration for a user key and page name, and names a notification property
 * key.
 */
package com.soldara.raven.beamer;

import com.soldara.raven.RavenComponent;

@RavenComponent
public interface BeamerXrayService {

    BeamerXrayDto getBeamerConfiguration(String userId, String beamerXrayPageEnum);

    String getBeamerNotificationUrl();
}
