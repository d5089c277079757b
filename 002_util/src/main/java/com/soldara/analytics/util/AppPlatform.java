package com.soldara.analytics.util;

/**
 * The kind of host installation the app runs on.
 */
public enum AppPlatform {
	/**
	 * Unlike HostingType, there is no not-applicable value here.
	 */
	SERVER,
	DATA_CENTER
}
