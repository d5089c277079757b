/*
 * Serves the global column layout settings page on top of a shared base action that holds the
 * layout managers. A view request, through doDefault or doExecute, loads the settings for the
 * global context and works out whether the feedback message should be dismissed. doSave writes the
 * submitted settings back for that same global context, asks for a feedback message and redirects
 * to the view with a save-success flag. If the save fails, the error is logged, a localised error
 * message is added and the error result is returned instead of a redirect. The page is always
 * editable, and its scope is always reported as global.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.ActionSecurityCheck;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.layout.columns.project.test.ProjectTestColumnLayoutManager;
import com.soldara.raven.layout.columns.project.testexecution.ProjectTestExecColumnLayoutManager;
import com.soldara.raven.layout.columns.project.testplan.ProjectTestPlanColumnLayoutManager;
import com.soldara.raven.layout.columns.project.testset.ProjectTestSetColumnLayoutManager;
import com.soldara.raven.layout.columns.requirement.TestCoverageColumnLayoutManager;
import com.soldara.raven.layout.columns.test.TestPlanTestColumnLayoutManager;
import com.soldara.raven.layout.columns.test.TestPreConditionColumnLayoutManager;
import com.soldara.raven.layout.columns.test.TestTestPlanColumnLayoutManager;
import com.soldara.raven.layout.columns.test.TestTestRunColumnLayoutManager;
import com.soldara.raven.layout.columns.test.TestTestSetColumnLayoutManager;
import com.soldara.raven.layout.columns.testplan.TestPlanTestExecColumnLayoutManager;
import com.soldara.raven.layout.columns.testrun.TestRunColumnLayoutManager;
import com.soldara.raven.layout.columns.testset.TestSetTestColumnLayoutManager;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.webwork.FeedbackParams;
import com.soldara.raven.webwork.XrayBaseColumnLayoutConfigurationAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GET, POST and DELETE are accepted; doSave also carries an XSRF check annotation.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayGlobalColumnLayoutConfigurationAction
    extends XrayBaseColumnLayoutConfigurationAction {

  private static final Logger LOG =
      LoggerFactory.getLogger(XrayGlobalColumnLayoutConfigurationAction.class);

  private final BeamerCacheService beamerCacheService;
  private final I18nHelper i18n;
  // Null until a save finishes; this class only ever sets it to true, never to false.
  private Boolean success = null;

  // All layout managers and the event publisher go straight to the base class; only the i18n
  // helper and the Beamer cache are kept here.
  public XrayGlobalColumnLayoutConfigurationAction(
      RavenConfigurationService ravenConfigurationService,
      TestRunColumnLayoutManager testRunColumnLayoutManager,
      TestTestRunColumnLayoutManager testTestRunColumnLayoutManager,
      TestTestSetColumnLayoutManager testTestSetColumnLayoutManager,
      TestSetTestColumnLayoutManager testSetTestColumnLayoutManager,
      TestPlanTestColumnLayoutManager testPlanTestColumnLayoutManager,
      TestPlanTestExecColumnLayoutManager testPlanTestExecColumnLayoutManager,
      ProjectTestColumnLayoutManager projectTestColumnLayoutManager,
      ProjectTestSetColumnLayoutManager projectTestSetColumnLayoutManager,
      ProjectTestExecColumnLayoutManager projectTestExecColumnLayoutManager,
      ProjectTestPlanColumnLayoutManager projectTestPlanColumnLayoutManager,
      TestPreConditionColumnLayoutManager testPreConditionColumnLayoutManager,
      TestTestPlanColumnLayoutManager testTestPlanColumnLayoutManager,
      TestCoverageColumnLayoutManager testCoverageColumnLayoutManager,
      I18nHelper i18n,
      XrayEventPublisherService xrayEventPublisherService,
      BeamerCacheService beamerCacheService) {
    super(
        ravenConfigurationService,
        testRunColumnLayoutManager,
        testTestRunColumnLayoutManager,
        testTestSetColumnLayoutManager,
        testSetTestColumnLayoutManager,
        testPlanTestColumnLayoutManager,
        testPlanTestExecColumnLayoutManager,
        projectTestColumnLayoutManager,
        projectTestSetColumnLayoutManager,
        projectTestExecColumnLayoutManager,
        projectTestPlanColumnLayoutManager,
        testPreConditionColumnLayoutManager,
        testTestPlanColumnLayoutManager,
        testCoverageColumnLayoutManager,
        xrayEventPublisherService);
    this.i18n = i18n;
    this.beamerCacheService = beamerCacheService;
  }

  @Override
  @ActionSecurityCheck
  public String doDefault() {
    initGeneralContext();

    // The flag is a field inherited from the base action, and it is refreshed from the helper on
    // each view.
    dismissFeedback = this.messageDismissalHelper.shouldDismissFeedbackMessage();

    return "success";
  }

  // Fixes the base initialiser to the global context, so callers in this class cannot pick another
  // scope.
  private void initGeneralContext() {
    super.initGeneralContext(getGlobalContext());
  }

  @RequiresXsrfCheck
  public String doSave() throws Exception {
    try {
      // Any exception from the base save, checked or unchecked, lands in the catch below and
      // becomes the error result.
      super.saveGeneralContext(getGlobalContext());
      success = true;
    } catch (Exception e) {
      LOG.error("Error saving general settings", e);
      // The exception message is passed to the localised text as its argument.
      addErrorMessage(
          i18n.getText("general-action-config.error.saving-general-settings", e.getMessage()));
      return "error";
    }
    // Requested only after a successful save, so a failed save never flags feedback.
    messageDismissalHelper.requireFeedbackMessage();
    // Redirect after the POST; with the alias below, this gives
    // /secure/admin/views/XrayColumnLayoutConfiguration.jspa?<save-success key>=true.
    return getRedirect(
        "/secure/admin/views/"
            + this.getActionAlias()
            + ".jspa?"
            + FeedbackParams.SAVE_SUCCESS.getKey()
            + "=true");
  }

  @Override
  @ActionSecurityCheck
  protected String doExecute() throws Exception {
    // Runs the same view logic as doDefault, so a plain execute shows the page.
    return doDefault();
  }

  @Override
  public String getActionAlias() {
    // Used to build the redirect URL in doSave, so it has to match the alias the action is reached
    // by.
    return "XrayColumnLayoutConfiguration";
  }

  private ActiveContext getGlobalContext() {
    return ActiveContext.global();
  }

  // Global settings are never locked here, unlike the project variant, whose inputs depend on a
  // per-project toggle.
  public boolean userInputIsDisabled() {
    return false;
  }

  public ActiveContext.ConfigurationScope getCurrentContext() {
    return ActiveContext.ConfigurationScope.GLOBAL;
  }

  public Boolean getSuccess() {
    return success;
  }

  public BeamerXrayDto getBeamerConfiguration() {
    return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Admin_Column_Layouts);
  }
}
