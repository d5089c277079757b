/*
 * Feeds a Jira web fragment's context map from the Pendo cache service, keyed by the viewing
 * user's key, and returns the service's map for that key directly.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.pendo.XrayPendoCacheService;

import java.util.Map;

public class XrayPendoContextProvider extends AbstractJiraContextProvider {

  private final XrayPendoCacheService xrayPendoCacheService;

  public XrayPendoContextProvider(XrayPendoCacheService xrayPendoCacheService) {
    this.xrayPendoCacheService = xrayPendoCacheService;
  }

  @Override
  public Map getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
    // Needs a non-null user, since getKey is called on it directly.
    return xrayPendoCacheService.getPendoConfiguration(user.getKey());
  }
}
