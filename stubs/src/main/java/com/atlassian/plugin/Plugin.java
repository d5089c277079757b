// Stand-in for the Atlassian plug-in system API (com.atlassian.plugin).
package com.atlassian.plugin;

/**
 * A plug-in installed in the host.
 */
public interface Plugin {

    String getKey();

    String getName();

    PluginInformation getPluginInformation();

    ModuleDescriptor<?> getModuleDescriptor(String key);

    void disable();
}
