// Stand-in for the Atlassian plug-in system API (com.atlassian.plugin).
package com.atlassian.plugin;

import java.util.List;

/**
 * Looks up the installed plug-ins and their modules.
 */
public interface PluginAccessor {

    Plugin getPlugin(String key);

    Plugin getEnabledPlugin(String key);

    boolean isPluginEnabled(String key);

    <M> List<M> getEnabledModulesByClass(Class<M> moduleClass);

    <D extends ModuleDescriptor<?>> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass);
}
