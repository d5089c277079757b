// Stand-in for the Atlassian application links API (com.atlassian.applinks).
package com.atlassian.applinks.api.application.jira;

import com.atlassian.applinks.api.ApplicationType;

/**
 * The type of links to other Jira instances.
 */
public interface JiraApplicationType extends ApplicationType {
}
