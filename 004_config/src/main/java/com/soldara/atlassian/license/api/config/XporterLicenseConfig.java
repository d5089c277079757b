/*
 * Supplies a fixed salt and plugin identifier to LicenseConfig callers.
 */
package com.soldara.atlassian.license.api.config;

public class XporterLicenseConfig implements LicenseConfig {

	/**
	 * No setters exist, so both fields keep these initial values.
	 */
	private String salt="SALT_PLACEHOLDER";
	private String pluginId = "com.soldara.plugins.xporter";
	
	@Override
	public String getSalt() {
		return this.salt;
	}
	
	@Override
	public String getPluginId() {
		return pluginId;
	}

}
