// Stand-in for the Atlassian plug-in system API (com.atlassian.plugin).
package com.atlassian.plugin;

/**
 * One module of a plug-in, as declared in its descriptor.
 *
 * @param <T> the type of the module
 */
public interface ModuleDescriptor<T> {

    String getKey();

    Plugin getPlugin();

    T getModule();
}
