package com.soldara.raven.zephyrimport;

import com.atlassian.jira.plugins.importer.external.beans.ExternalProject;

/**
 * The project whose Zephyr data is imported.
 */
public interface ZephyrProjectSource {
    /**
     * In ImportContext this is null until a key of an existing project is set.
     */
    ExternalProject getExternalProject();
}
