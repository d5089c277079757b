// Stand-in for the Atlassian plug-in system API (com.atlassian.plugin.web).
package com.atlassian.plugin.web;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

/**
 * Adds values to the context a web fragment is rendered with.
 */
public interface ContextProvider
{
    void init(Map<String, String> params) throws PluginParseException;

    Map<String, Object> getContextMap(Map<String, Object> context);
}
