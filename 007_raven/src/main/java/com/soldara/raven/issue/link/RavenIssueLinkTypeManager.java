package com.soldara.raven.issue.link;

import com.soldara.raven.RavenComponent;

/**
 * Sets up the issue link types Raven relates its issues with.
 */
@RavenComponent
public interface RavenIssueLinkTypeManager
{
    /**
     * Creates the link types that do not exist yet.
     */
    void createIssueLinkTypes();
}
