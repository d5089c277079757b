/*
 * Serves the per-project column layout settings page for the project named by the request's
 * project parameter. Every handler first runs checkLoggedInAdmin, which sends anonymous users to
 * the login page and rejects users who are not admins of that project. The project key is turned
 * into a project and its id through the ProjectManager. doDefault loads the project's settings and
 * its enable toggle, doEnable and doDisable switch that toggle, and doSave writes settings only
 * while the toggle is on. Each change ends in a redirect back to the !default view with a feedback
 * flag, and the toggle also drives userInputIsDisabled and the ProjectSettingEnabler accessors.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.URLCodec;
import com.soldara.raven.ActionSecurityCheck;
import com.soldara.raven.configuration.RavenConfiguration;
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
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.webwork.FeedbackParams;
import com.soldara.raven.webwork.ProjectSettingEnabler;
import com.soldara.raven.webwork.XrayBaseColumnLayoutConfigurationAction;
import com.soldara.raven.webwork.XrayBaseMiscConfigurationAction;

import java.io.UnsupportedEncodingException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayProjectColumnLayoutConfigurationAction
    extends XrayBaseColumnLayoutConfigurationAction implements ProjectSettingEnabler {
  private static final Logger logger =
      LoggerFactory.getLogger(XrayProjectColumnLayoutConfigurationAction.class);
  private final RavenConfiguration ravenConfiguration;
  private final ProjectManager projectManager;
  private final I18nHelper i18n;
  private final PermissionService permissionService;
  // Filled by doDefault or the enabler setter; on other paths it stays false, which makes
  // userInputIsDisabled return true.
  private boolean projectColumnLayoutEnabled;
  private Boolean success = null;
  private String projectKey;

  public XrayProjectColumnLayoutConfigurationAction(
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
      ProjectManager projectManager,
      RavenConfiguration ravenConfiguration,
      PermissionService permissionService) {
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
    this.ravenConfiguration = ravenConfiguration;
    this.projectManager = projectManager;
    this.i18n = i18n;
    this.permissionService = permissionService;
    // Read once at construction, so the whole action works on the project named by the request's
    // project parameter; the value is null if the parameter is absent.
    projectKey = getHttpRequest().getParameter("project");
  }

  @Override
  @ActionSecurityCheck
  public String doDefault() {
    // Must come first, because it can return a login redirect or the error result before any
    // project data is loaded. For a logged-in user with a missing or unknown key, it throws
    // IllegalStateException instead.
    Optional<String> loggedInAdmin = checkLoggedInAdmin();
    if (loggedInAdmin.isPresent()) {
      return loggedInAdmin.get();
    }

    // Loads the settings for the project scope; each getProjectId call looks the project up again
    // by its key.
    initGeneralContext(getProjectContext());
    // Kept for the view and for userInputIsDisabled.
    projectColumnLayoutEnabled = ravenConfiguration.isProjectColumnLayoutEnabled(getProjectId());

    dismissFeedback = this.messageDismissalHelper.shouldDismissFeedbackMessage();

    return "success";
  }

  @Override
  @ActionSecurityCheck
  @RequiresXsrfCheck
  public String doEnable() {
    Optional<String> loggedInAdmin = checkLoggedInAdmin();
    if (loggedInAdmin.isPresent()) {
      return loggedInAdmin.get();
    }

    // This local shadows the success field, so the field stays null on this path.
    boolean success = ravenConfiguration.setProjectColumnLayoutEnabled(getProjectId(), true);
    messageDismissalHelper.requireFeedbackMessage();
    // Picks the toggle-on success key or error key; for example, a failed store gives
    // <SHOW_TOGGLE_ON_ERROR key>=true.
    final String redirectParam =
        (success ? FeedbackParams.SHOW_TOGGLE_ON_SUCCESS : FeedbackParams.SHOW_TOGGLE_ON_ERROR)
                .getKey()
            + "=true";
    // For project ABC this yields
    // /secure/project/XrayProjectColumnLayoutConfiguration!default.jspa?project=ABC&<key>=true,
    // with the key appended as it was read from the request.
    return getRedirect(
        "/secure/project/"
            + getActionAlias()
            + "!default.jspa?project="
            + projectKey
            + "&"
            + redirectParam);
  }

  @Override
  @ActionSecurityCheck
  @RequiresXsrfCheck
  public String doDisable() {
    Optional<String> loggedInAdmin = checkLoggedInAdmin();
    if (loggedInAdmin.isPresent()) {
      return loggedInAdmin.get();
    }

    // The store's result is not checked, so this path always redirects with the toggle-off success
    // key.
    ravenConfiguration.setProjectColumnLayoutEnabled(getProjectId(), false);
    messageDismissalHelper.requireFeedbackMessage();
    return getRedirect(
        "/secure/project/"
            + getActionAlias()
            + "!default.jspa?project="
            + projectKey
            + "&"
            + FeedbackParams.SHOW_TOGGLE_OFF_SUCCESS.getKey()
            + "=true");
  }

  @RequiresXsrfCheck
  public String doSave() throws Exception {
    try {
      // The check runs inside the try, so here an IllegalStateException for a missing project is
      // logged and shown as a save error, unlike in the other handlers.
      Optional<String> loggedInAdmin = checkLoggedInAdmin();
      if (loggedInAdmin.isPresent()) {
        return loggedInAdmin.get();
      }
      // Saving is refused while the project toggle is off, and the error result is returned
      // without adding a message.
      if (!ravenConfiguration.isProjectColumnLayoutEnabled(getProjectId())) {
        return "error";
      }
      super.saveGeneralContext(getProjectContext());
      success = true;

    } catch (Exception e) {
      logger.error("Error saving Project Column Layout Configurations", e);
      // The exception text is the argument of the localised error message.
      addErrorMessage(i18n.getText("raven-project-column-layout-config.error", e.getMessage()));
      return "error";
    }
    // Reached only after a successful save.
    messageDismissalHelper.requireFeedbackMessage();
    // Takes the save-success key from the misc configuration base action's feedback enum rather
    // than from FeedbackParams.
    return getRedirect(
        "/secure/project/"
            + getActionAlias()
            + "!default.jspa?project="
            + projectKey
            + "&"
            + XrayBaseMiscConfigurationAction.FEEDBACK_PARAM.SAVE_SUCCESS.getKey()
            + "=true");
  }

  @Override
  @ActionSecurityCheck
  protected String doExecute() throws Exception {
    return doDefault();
  }

  public ActiveContext.ConfigurationScope getCurrentContext() {
    return ActiveContext.ConfigurationScope.PROJECT;
  }

  public String getProjectKey() {
    return projectKey;
  }

  public boolean getProjectColumnLayoutEnabled() {
    return projectColumnLayoutEnabled;
  }

  // Builds a login redirect that passes the current request as os_destination; if encoding fails,
  // it logs through the given logger and returns the error result.
  private String userNotLoggedIn(final Logger log) {
    try {
      return getRedirect("/login.jsp?permissionViolation=true&os_destination=" + getFWDRequestURI());
    } catch (UnsupportedEncodingException e) {
      log.error("Error redirecting user not logged in", e);
      return "error";
    }
  }

  // Joins the servlet path and query and URL-encodes them as one value: path
  // /secure/project/X.jspa with query project=ABC becomes the encoded form of
  // /secure/project/X.jspa?project=ABC. With no query, only the path is encoded.
  private String getFWDRequestURI() throws UnsupportedEncodingException {
    String key = request.getServletPath();
    if (request.getQueryString() != null) {
      key += "?" + request.getQueryString();
    }
    return URLCodec.encode(key);
  }

  // An empty result lets the caller go on; otherwise it holds the result name to return, either
  // the login redirect or the error result. Login is checked before permission, so anonymous
  // requests never reach the project lookup.
  private Optional<String> checkLoggedInAdmin() {
    if (!UserUtil.getLoggedInUserOpt().isPresent()) {
      return Optional.of(userNotLoggedIn(logger));
    }
    if (!permissionService.isProjectAdmin(getProject())) {
      addErrorMessage(i18n.getText("raven-project-default-column-layout.config.no-permissions"));
      return Optional.of("error");
    }
    return Optional.empty();
  }

  private long getProjectId() {
    return getProject().getId();
  }

  // Optional.map turns a null from getProjectObjByKey into empty, so a missing key and a key with
  // no matching project both end in the same logged IllegalStateException.
  private Project getProject() {
    return Optional.ofNullable(getProjectKey())
        .map(projectManager::getProjectObjByKey)
        .orElseThrow(
            () -> {
              logger.error("No project selected");
              return new IllegalStateException("No project selected");
            });
  }

  private ActiveContext getProjectContext() {
    // Scope for the current project id, used for both loading and saving so that they address the
    // same settings.
    return ActiveContext.project(getProjectId());
  }

  @Override
  public String getActionAlias() {
    return "XrayProjectColumnLayoutConfiguration";
  }

  public boolean userInputIsDisabled() {
    // Inputs are locked while the project toggle is off.
    return !this.projectColumnLayoutEnabled;
  }

  public Boolean getSuccess() {
    return success;
  }

  @Override
  public boolean isDismissFeedback() {
    return dismissFeedback;
  }

  @Override
  public void setDismissFeedback(boolean dismissFeedback) {
    this.dismissFeedback = dismissFeedback;
  }

  // These ProjectSettingEnabler accessors read and write the same field as
  // getProjectColumnLayoutEnabled.
  @Override
  public boolean isProjectSettingEnabled() {
    return projectColumnLayoutEnabled;
  }

  @Override
  public void setProjectSettingEnabled(boolean value) {
    this.projectColumnLayoutEnabled = value;
  }
}
