// Stand-in for the Atlassian Universal Plugin Manager licensing API (com.atlassian.upm).
package com.atlassian.upm.api.license.entity;

import io.atlassian.fugue.Option;

import java.time.ZonedDateTime;
import java.util.Optional;

/**
 * A licence installed for a plug-in.
 */
public interface PluginLicense {

    Option<String> getSupportEntitlementNumber();

    ZonedDateTime getCreationZonedDate();

    Optional<ZonedDateTime> getExpiryZonedDate();

    Optional<ZonedDateTime> getMaintenanceExpiryZonedDate();
}
