/*
 * Jira web action for a Get Started page: doExecute sends anonymous users to the login page and
 * otherwise renders the success view, which reads getBeamerConfiguration for the Get_Started
 * settings held by the Beamer cache service.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class GetStartAction extends JiraWebActionSupport {

    private final BeamerCacheService beamerCacheService;

    public GetStartAction(BeamerCacheService beamerCacheService) {
        this.beamerCacheService = beamerCacheService;
    }

    // Called from the view. Each call asks the cache service again, because the action keeps no
    // copy.
    public BeamerXrayDto getBeamerConfiguration() {
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Get_Started);
    }

    @Override
    protected String doExecute() {
        if (getLoggedInApplicationUser() == null) {
            return getRedirect("/login.jsp");
        }
        return "success";
    }
}
