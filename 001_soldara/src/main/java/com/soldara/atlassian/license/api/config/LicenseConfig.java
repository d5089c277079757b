package com.soldara.atlassian.license.api.config;

/**
 * Fixed licence settings of one plug-in: the salt its licences are checked with and its plug-in
 * key.
 */
public interface LicenseConfig {

    /**
     * Fixed for each plug-in, and the licence checks depend on this value.
     */
    String getSalt();

    String getPluginId();
}
