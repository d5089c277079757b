/*
 * Backs an admin page for test run archiving that needs no server-side work: doDefault only
 * returns the success result, and getBeamerConfiguration exposes cached Beamer settings for that
 * page.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.ActionSecurityCheck;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class TestRunArchiveAction extends JiraWebActionSupport {

  private static final Logger LOG = LoggerFactory.getLogger(TestRunArchiveAction.class);

  private final BeamerCacheService beamerCacheService;

  public TestRunArchiveAction(BeamerCacheService beamerCacheService) {
    this.beamerCacheService = beamerCacheService;
  }

  @Override
  @ActionSecurityCheck
  public String doDefault() throws Exception {
    // Nothing is read or validated in the body; the result name alone selects the view.
    return "success";
  }

  public BeamerXrayDto getBeamerConfiguration() {
    // Looks the settings up by the archiving admin page constant, so they stay tied to this page.
    return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Admin_Test_Run_Archiving);
  }
}
