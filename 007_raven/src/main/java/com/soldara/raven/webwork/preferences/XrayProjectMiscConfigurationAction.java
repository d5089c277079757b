/*
 * Serves the per-project miscellaneous settings page on top of a shared base action that holds the
 * configuration, status and resolution managers. The project comes from the request's project
 * parameter, read at construction. Every handler first runs checkLoggedInAdmin, which sends
 * anonymous users to the login page and rejects users who are not admins of that project.
 * doDefault loads the project's context-aware settings and copies their enabled flag; doEnable and
 * doDisable switch the project's enablement; doSave stores the submitted settings only if the
 * project is already configured. Each change redirects to the !default view with a feedback flag.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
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
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.webwork.ProjectSettingEnabler;
import com.soldara.raven.webwork.XrayBaseMiscConfigurationAction;

import java.io.UnsupportedEncodingException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayProjectMiscConfigurationAction extends XrayBaseMiscConfigurationAction
    implements ProjectSettingEnabler {

  private static final Logger logger =
      LoggerFactory.getLogger(XrayProjectMiscConfigurationAction.class);
  private String projectKey;
  // Copied from the loaded settings in doDefault; on other paths it stays false, which locks input
  // through userInputIsDisabled.
  private boolean projectSettingsEnabled;

  // Transient, so Java serialisation skips these services.
  private final transient ProjectManager projectManager;
  private final transient PermissionService permissionService;
  private final transient I18nHelper i18n;

  public XrayProjectMiscConfigurationAction(
      final RavenConfigurationService ravenConfigurationService,
      final RavenConfiguration configuration,
      final StatusManager statusManager,
      final ResolutionManager resolutionManager,
      final ProjectManager projectManager,
      final PermissionService permissionService,
      final I18nHelper i18n) {
    super(ravenConfigurationService, configuration, statusManager, resolutionManager);
    this.projectManager = projectManager;
    this.permissionService = permissionService;
    this.i18n = i18n;
    // Null when the parameter is absent; getProject then throws IllegalStateException.
    projectKey = getHttpRequest().getParameter("project");
  }

  @Override
  @ActionSecurityCheck
  @RequiresXsrfCheck
  public String doEnable() {
    Optional<String> loggedInAdmin = checkLoggedInAdmin();
    if (loggedInAdmin.isPresent()) {
      return loggedInAdmin.get();
    }

    // ravenConfig is inherited from the base action, and its boolean result picks the toggle-on
    // success key or error key.
    boolean success = ravenConfig.setProjectEnabled(getProjectId(), true);
    messageDismissalHelper.requireFeedbackMessage();
    final String redirectParam =
        (success
                    ? XrayBaseMiscConfigurationAction.FEEDBACK_PARAM.SHOW_TOGGLE_ON_SUCCESS
                    : XrayBaseMiscConfigurationAction.FEEDBACK_PARAM.SHOW_TOGGLE_ON_ERROR)
                .getKey()
            + "=true";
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

    // The result is not checked, so this path always redirects with the toggle-off success key.
    ravenConfig.setProjectEnabled(getProjectId(), false);
    messageDismissalHelper.requireFeedbackMessage();
    return getRedirect(
        "/secure/project/"
            + getActionAlias()
            + "!default.jspa?project="
            + projectKey
            + "&"
            + XrayBaseMiscConfigurationAction.FEEDBACK_PARAM.SHOW_TOGGLE_OFF_SUCCESS.getKey()
            + "=true");
  }

  @Override
  @ActionSecurityCheck
  public String doDefault() {
    Optional<String> loggedInAdmin = checkLoggedInAdmin();
    if (loggedInAdmin.isPresent()) {
      return loggedInAdmin.get();
    }

    // Loads this project's settings into the inherited contextAwareSettings; this has to happen
    // before their enabled flag is read on the next line.
    initContextAwareSettings(getProjectContext());
    setProjectSettingEnabled(contextAwareSettings.isEnabled());

    // Computed on each view from the inherited helper.
    dismissFeedback = this.messageDismissalHelper.shouldDismissFeedbackMessage();

    return "success";
  }

  @RequiresXsrfCheck
  public String doSave() {
    // This runs outside any try, so a missing or unknown project key surfaces from this method as
    // an IllegalStateException.
    Optional<String> loggedInAdmin = checkLoggedInAdmin();
    if (loggedInAdmin.isPresent()) {
      return loggedInAdmin.get();
    }
    // Saving is refused for a project that is not configured, and the error result is returned
    // without a message.
    if (!ravenConfig.isProjectConfigured(getProjectId())) {
      return "error";
    }
    super.saveContextAwareConfigurations(getProjectContext());
    // Reached only after the save call returns normally.
    messageDismissalHelper.requireFeedbackMessage();
    return getRedirect(
        "/secure/project/"
            + getActionAlias()
            + "!default.jspa?project="
            + projectKey
            + "&"
            + XrayBaseMiscConfigurationAction.FEEDBACK_PARAM.SAVE_SUCCESS.getKey()
            + "=true");
  }

  // Same contract as in the column layout action: an empty result lets the handler go on,
  // otherwise it holds the login redirect or the error result. Only the no-permission message key
  // differs.
  private Optional<String> checkLoggedInAdmin() {
    if (!UserUtil.getLoggedInUserOpt().isPresent()) {
      return Optional.of(userNotLoggedIn(logger));
    }
    if (!permissionService.isProjectAdmin(getProject())) {
      addErrorMessage(i18n.getText("raven-project-misc.config.no-permissions"));
      return Optional.of("error");
    }
    return Optional.empty();
  }

  @Override
  public ActiveContext.ConfigurationScope getCurrentContext() {
    return ActiveContext.ConfigurationScope.PROJECT;
  }

  @Override
  public String getActionAlias() {
    return "XrayProjectMiscConfiguration";
  }

  public String getProjectKey() {
    return projectKey;
  }

  private String userNotLoggedIn(final Logger log) {
    try {
      // os_destination carries the encoded current request; for example, path
      // /secure/project/X.jspa and query project=ABC are sent together as one encoded value.
      return getRedirect("/login.jsp?permissionViolation=true&os_destination=" + getFWDRequestURI());
    } catch (UnsupportedEncodingException e) {
      log.error("Error redirecting user not logged in", e);
      return "error";
    }
  }

  private String getFWDRequestURI() throws UnsupportedEncodingException {
    String key = request.getServletPath();
    if (request.getQueryString() != null) {
      key += "?" + request.getQueryString();
    }
    return URLCodec.encode(key);
  }

  // Replaces the key read in the constructor, and every later project lookup uses the new value.
  public void setProjectKey(final String projectKey) {
    this.projectKey = projectKey;
  }

  private long getProjectId() {
    return getProject().getId();
  }

  private Project getProject() {
    // A null key, and a key that getProjectObjByKey maps to null, both end here; unlike the column
    // layout action, nothing is logged first.
    return Optional.ofNullable(getProjectKey())
        .map(projectManager::getProjectObjByKey)
        .orElseThrow(() -> new IllegalStateException("No project selected"));
  }

  private ActiveContext getProjectContext() {
    return ActiveContext.project(getProjectId());
  }

  @Override
  public boolean userInputIsDisabled() {
    // Inputs stay locked until doDefault has found the project enabled.
    return !isProjectSettingEnabled();
  }

  @Override
  public boolean isDismissFeedback() {
    return dismissFeedback;
  }

  @Override
  public void setDismissFeedback(final boolean dismissFeedback) {
    this.dismissFeedback = dismissFeedback;
  }

  @Override
  public boolean isProjectSettingEnabled() {
    return projectSettingsEnabled;
  }

  @Override
  public void setProjectSettingEnabled(boolean value) {
    this.projectSettingsEnabled = value;
  }
}
