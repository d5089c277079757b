package com.soldara.atlassian.license.api.config;

/**
 * Supplies fixed license values for the Xray plugin through LicenseConfig.
 */
public class XrayLicenseConfig implements LicenseConfig {

    private String salt = "<LICENSE_SALT>";
    /**
     * No setters exist, so both values stay fixed for every instance.
     */
    private String pluginId = "com.soldara.plugins.xray";

    @Override
    public String getSalt() {
        return this.salt;
    }

    @Override
    public String getPluginId() {
        return this.pluginId;
    }
}
