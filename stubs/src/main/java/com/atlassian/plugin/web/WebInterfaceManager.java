// Stand-in for the Atlassian plug-in system API (com.atlassian.plugin).
package com.atlassian.plugin.web;

/**
 * Gives the web fragments (sections, items, panels) of the installed plug-ins.
 */
public interface WebInterfaceManager {
}
