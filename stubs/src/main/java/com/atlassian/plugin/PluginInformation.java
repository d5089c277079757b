// Stand-in for the Atlassian plug-in system API (com.atlassian.plugin).
package com.atlassian.plugin;

/**
 * The descriptive data of a plug-in.
 */
public interface PluginInformation {

    String getVersion();
}
