/*
 * Supplies fixed license settings, a salt and a plugin identifier, through the LicenseConfig
 * getters.
 */
package com.soldara.atlassian.license.api.config;

public class LinkPreviewLicenseConfig implements LicenseConfig {

	/**
	 * No setter exists, so getters always return these initial values.
	 */
	private String salt = "LICENSE_SALT_PLACEHOLDER";
	
	public String getSalt() {
		return salt;
	}
	
	private String pluginId = "com.soldara.plugins.linkpreview-confluence";
	
	public String getPluginId() {
		return pluginId;
	}
	
}
