/*
 * Backs a migration admin page that does no checks. doDefault returns "success" directly, and the
 * view reads its Beamer configuration through getBeamerConfiguration.
 */
package com.soldara.raven.webwork.preferences.migration;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayPreFlightCheckAction extends JiraWebActionSupport {

    private static final Logger LOG = LoggerFactory.getLogger(XrayPreFlightCheckAction.class);
    private final BeamerCacheService beamerCacheService;

    public XrayPreFlightCheckAction(BeamerCacheService beamerCacheService) {
        this.beamerCacheService = beamerCacheService;
    }

    @Override
    @RuntimeMethodFlag
    public String doDefault() {
        return "success";
    }

    public BeamerXrayDto getBeamerConfiguration() {
        // Each call asks the cache service for the configuration keyed by the
        // Admin_Cloud_Migration page value.
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Admin_Cloud_Migration);
    }
}
