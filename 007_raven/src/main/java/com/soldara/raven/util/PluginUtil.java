/*
 * Reads this plugin's installed version through the Jira plugin accessor, and checks the running
 * Jira version against fixed thresholds.
 */
package com.soldara.raven.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.atlassian.jira.util.system.VersionNumber;

public class PluginUtil {

    public static final String PLUGIN_KEY = "com.soldara.plugins.xray";
    public static final String PLUGIN_NAME = "Xray";

    public static String getRavenVersion() {
        // The plugin is looked up by PLUGIN_KEY on every call, so the value follows the plugin
        // currently installed.
        return ComponentAccessor.getPluginAccessor().getPlugin(PLUGIN_KEY).getPluginInformation().getVersion();
    }

    public static boolean requiresExperimentalDialog2() {
        // True only when the running Jira version is below 7.2.
        return new VersionNumber(new BuildUtilsInfoImpl().getVersion())
                .isLessThan(new VersionNumber("7.2"));
    }

    public static boolean requiresArrowIcon() {
        // True from Jira 7.10 upward. VersionNumber compares each segment as a number, so 7.9 does
        // not qualify even though "7.9" sorts after "7.10" as text.
        return new VersionNumber(new BuildUtilsInfoImpl().getVersion())
                .isGreaterThanOrEquals(new VersionNumber("7.10"));
    }
}
