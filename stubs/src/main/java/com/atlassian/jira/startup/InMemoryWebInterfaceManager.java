// Stand-in for the Atlassian plug-in system: the web fragments of the installed plug-ins.
package com.atlassian.jira.startup;

import com.atlassian.plugin.web.WebInterfaceManager;

/**
 * The host's web fragment manager; the plug-in's pages only hand it on to the importer pages, which ask it nothing.
 */
public class InMemoryWebInterfaceManager implements WebInterfaceManager {
}
