// Stand-in for the Atlassian Universal Plugin Manager licensing API (com.atlassian.upm).
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

/**
 * Gives the licence installed for the plug-in.
 */
public interface PluginLicenseManager {

    /** The installed licence, or none. */
    Option<PluginLicense> getLicense();
}
