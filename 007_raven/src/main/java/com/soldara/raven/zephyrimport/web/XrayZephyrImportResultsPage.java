/*
 * Jira importer web action for the results step of a Zephyr import. doDefault checks admin rights
 * and the importer controller, reads the ImportContext from the session, and starts a background
 * task through the task manager when the status is READY and the project has tests. That task runs
 * importProcess, which converts cycles, then folders, then tests, each step receiving the issue
 * map produced by the step before. doGetResults writes the shared ProgressState as JSON, and the
 * link getters build JQL from the project key and the import label.
 */
package com.soldara.raven.zephyrimport.web;

import com.atlassian.jira.plugins.importer.extensions.ImporterController;
import com.atlassian.jira.plugins.importer.external.beans.ExternalProject;
import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.jira.plugins.importer.web.ImportProcessBean;
import com.atlassian.jira.plugins.importer.web.ImporterProcessSupport;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.event.analytics.ZephyrImportSuccessEvent;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.zephyrimport.exception.ZephyrImportException;
import com.soldara.raven.zephyrimport.ImportContext;
import com.soldara.raven.zephyrimport.bean.ImportStatistics;
import com.soldara.raven.zephyrimport.converter.ZephyrCycleConverter;
import com.soldara.raven.zephyrimport.converter.ZephyrFolderConverter;
import com.soldara.raven.zephyrimport.converter.ZephyrTestConverter;
import com.soldara.raven.zephyrimport.service.ZephyrImporterService;
import com.soldara.raven.zephyrimport.service.ImportHelper;
import com.soldara.raven.zephyrimport.service.impl.ZephyrImportTaskManagerImpl;
import com.soldara.wrapper.ThreadedJiraCall;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ServletActionContext;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayZephyrImportResultsPage extends ImporterProcessSupport.Database {

  private static final Logger LOG = LoggerFactory.getLogger(XrayZephyrImportResultsPage.class);

  private final ZephyrCycleConverter cycleConverter;
  private final ZephyrTestConverter testConverter;
  private final ZephyrFolderConverter folderConverter;

  // Created empty for each action instance and exposed through the getters below for the page
  // view.
  private final StringBuilder successMessage;
  private final List<String> warnings;
  private final List<String> errors;

  private final ZephyrImportTaskManagerImpl zephyrImportTaskManager;
  private final ZephyrImporterService zephyrImporterService;
  private final ImportHelper zephyrIssueCreationService;
  private final XrayEventPublisherService publisherService;
  private final ThreadedJiraCall threadedJiraCall;

  private final transient I18nHelper i18n;

  public XrayZephyrImportResultsPage(
      UsageTrackingService usageTrackingService,
      @ComponentImport WebInterfaceManager webInterfaceManager,
      @ComponentImport PluginAccessor pluginAccessor,
      ZephyrFolderConverter folderConverter,
      ZephyrCycleConverter cycleConverter,
      ZephyrTestConverter testConverter,
      ZephyrImportTaskManagerImpl zephyrImportTaskManager,
      ZephyrImporterService zephyrImporterService,
      ImportHelper zephyrIssueCreationService,
      XrayEventPublisherService publisherService,
      ThreadedJiraCall threadedJiraCall,
      I18nHelper i18n) {
    super(usageTrackingService, webInterfaceManager, pluginAccessor);
    this.folderConverter = folderConverter;
    this.cycleConverter = cycleConverter;
    this.testConverter = testConverter;
    this.zephyrImportTaskManager = zephyrImportTaskManager;
    this.zephyrImporterService = zephyrImporterService;
    this.zephyrIssueCreationService = zephyrIssueCreationService;
    this.publisherService = publisherService;
    this.threadedJiraCall = threadedJiraCall;
    this.i18n = i18n;
    this.successMessage = new StringBuilder();
    this.errors = new LinkedList<>();
    this.warnings = new LinkedList<>();
  }

  @Nullable
  public String getFormTitle() {
    return null;
  }

  // The admin check runs before the controller check, so a non-admin gets "denied" even when the
  // importer session is gone.
  @RequiresXsrfCheck
  @Override
  protected String doExecute() throws Exception {
    if (!super.isAdministrator()) {
      return "denied";
    }
    if (getController() == null) {
      return "restartimporterneeded";
    }

    return super.doExecute();
  }

  @Override
  @RuntimeMethodFlag
  protected void doValidation() {
    // Validation is skipped when going back, so the user can leave the step without validation
    // errors stopping them.
    if (isPreviousClicked()) {
      return;
    }

    super.doValidation();
  }

  @Override
  @RuntimeMethodFlag
  public String doDefault() {
    if (!isAdministrator()) {
      return "denied";
    }

    if (getController() == null) {
      return "restartimporterneeded";
    }

    // An empty context or no logged-in user gives "error" before the task manager is consulted.
    final Optional<ImportContext> importConfigBean = getImportConfigBean();
    final ApplicationUser loggedInUser = UserUtil.getLoggedInUser();

    if (importConfigBean.isPresent() && loggedInUser != null) {
      ImportContext config = importConfigBean.get();
      // RUNNING starts nothing, and the page still returns "input" so the view can keep polling
      // progress. Any status other than RUNNING or READY is logged and also falls through to
      // "input".
      switch (zephyrImportTaskManager.getStatus()) {
        case RUNNING:
          LOG.debug("There is already running an importing process");
          break;
        case READY:
          // check if there are tests
          long count = zephyrImporterService.countTests(UserUtil.getLoggedInUser(), config.getProject().getKey());
          // With zero tests the progress state is finished without running a task, and the user is
          // sent to restart the importer.
          if (count == 0) {
            LOG.error("No tests to import");
            zephyrImportTaskManager.getProgressState().ifPresent(ProgressState::finish);
            return "restartimporterneeded";
          }
          startNewMigration(config, loggedInUser);
          break;
        default:
          LOG.error("Option not recognized");
      }
    } else {
      LOG.error("Unable to get config bean");
      return "error";
    }

    return "input";
  }

  // Writes the progress JSON straight to the response and returns "none", since the body is
  // already written. With no progress state the reply is a 200 with an empty body.
  @RequiresXsrfCheck
  public String doGetResults() {
    HttpServletResponse response = ServletActionContext.getResponse();

    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType(ContentType.APPLICATION_JSON.getMimeType());
    Optional<ProgressState> progressState = zephyrImportTaskManager.getProgressState();
    try {
      if (progressState.isPresent()) {
        response.getWriter().write(progressState.get().toJson());
      }
      return "none";

    } catch (IOException e) {
      LOG.error("Error fetching results", e);
      return "error";
    }
  }

  public String getSuccessMessage() {
    return successMessage.toString();
  }

  public List<String> getErrorsList() {
    return errors;
  }

  public List<String> getWarningsList() {
    return warnings;
  }

  public String getTestsMigratedJQL() {
    return createTestIssueLink(createTestIssueLinkJql());
  }

  // Throws UnsupportedOperationException when the config bean, its project or the key is missing,
  // or when the key is blank.
  public String getProjectKey() {
    return Optional.ofNullable(getConfigBean())
        .map(ImportContext.class::cast)
        .map(ImportContext::getProject)
        .map(ExternalProject::getKey)
        .filter(StringUtils::isNotBlank)
        .orElseThrow(() -> new UnsupportedOperationException("Invalid project name."));
  }

  // Runs as the background task's body and returns its result. Total tasks is the sum of the three
  // converters' counts; a sum of zero or less throws ZephyrImportException, which lands in the
  // same catch as conversion errors. The order cycles, folders, tests is required because each
  // converter takes the map the previous one returned.
  @NotNull
  private Boolean importProcess(ApplicationUser loggedInUser, ImportContext importContext) {
    Optional<ProgressState> progressStateOptional = zephyrImportTaskManager.getProgressState();

    if (!progressStateOptional.isPresent()) {
      LOG.error("failed to get progressState");
      return false;
    }

    ProgressState progressState = progressStateOptional.get();
    progressState.setStep(i18n.getText("xray-zephyrimport.progress.retrieving-meta-information"));

    ImportStatistics importStatistics = new ImportStatistics();
    try {

      long totalTasks =
          testConverter.countTasks(loggedInUser, importContext)
              + cycleConverter.countTasks(importContext)
              + folderConverter.countTasks(importContext);
      if (totalTasks <= 0) {
        throw new ZephyrImportException("Invalid Number of Total tasks");
      }
      progressState.setTotalTasks(totalTasks);

      Map cyclesImportedIssues =
          cycleConverter.convert(loggedInUser, importContext, progressState, importStatistics);

      Map foldersImportedIssues =
          folderConverter.convert(
              loggedInUser,
              importContext,
              cyclesImportedIssues,
              progressState,
              importStatistics);

      testConverter.convert(
          loggedInUser, importContext, foldersImportedIssues, progressState, importStatistics);

    } catch (ZephyrImportException exception) {
      // The message speaks of counting tasks, but this catch also covers a ZephyrImportException
      // from any of the three conversions.
      LOG.error("Error computing the total number of tasks", exception);
      zephyrImportTaskManager.handleError();
      return false;
    }

    // Finish and the success event happen here only after all three conversions complete; on a
    // ZephyrImportException, the catch finishes the state with an error.
    progressState.finish();

    // The statistics were filled in by all three converters during the run.
    publisherService.publish(new ZephyrImportSuccessEvent(importStatistics));

    return true;
  }

  // The jql argument already starts with "?jql=", so for context path "/jira" the href becomes
  // "/jira/issues?jql=...". A blank argument, such as after an encoding failure, gives an empty
  // string and no link.
  private String createTestIssueLink(String jql) {
    if (StringUtils.isNotBlank(jql)) {
      String link =
          "<a href=\""
              + ExecutingHttpRequest.get().getContextPath()
              + "/issues"
              + jql
              + "\" target=\"_blank\"> "
              + i18n.getText("dialogs.issueselector.default.label")
              + "</a>";

      return "<br/><div>" + i18n.getText("xray.zephyrimport.text.post-ops", link) + "</div>";
    }

    return "";
  }

  // Example before encoding: "project = ABC AND labels = L AND issuetype in (T) ORDER BY
  // updatedDate DESC", with the issuetype part added only when test issue types are present.
  private String createTestIssueLinkJql() {
    StringBuilder jql = new StringBuilder(createImportationRootJQL());

    zephyrImporterService.getTestIssueTypes().ifPresent(type -> jql.append(" AND issuetype in (").append(type).append(")"));

    jql.append(" ORDER BY updatedDate DESC");
    try {
      // The jql value after "?jql=" is percent-encoded as ASCII; on failure an
      // empty string is returned, and createTestIssueLink then gives no link.
      return "?jql=" + URIUtil.encodeWithinQuery(jql.toString(), "ASCII");
    } catch (URIException e) {
      LOG.error("Failed to encode jql for return links.", e);
      return "";
    }
  }

  // Same link shape as createTestIssueLink, but it uses the "recently created" message key and
  // adds a trailing period.
  private String createIssuesLink(String jql) {
    if (StringUtils.isNotBlank(jql)) {
      String link =
          "<a href=\""
              + ExecutingHttpRequest.get().getContextPath()
              + "/issues"
              + jql
              + "\" target=\"_blank\"> "
              + i18n.getText("dialogs.issueselector.default.label")
              + "</a>";

      return "<br/><div>"
          + i18n.getText("xray.csvimport.step.finished.recently.created", link)
          + ".</div>";
    }
    return "";
  }

  // Unlike createTestIssueLinkJql, this has no issuetype filter, so it matches every issue
  // carrying the import label in the project.
  private String createIssuesLinkJql() {

    String jql = createImportationRootJQL();

    jql = jql + " ORDER BY updatedDate DESC";

    try {
      return "?jql=" + URIUtil.encodeWithinQuery(jql, "ASCII");

    } catch (URIException e) {
      LOG.error("Failed to encode jql for return links.", e);
    }

    return "";
  }

  // getProjectKey may throw here. The progress state is passed as null when the task manager has
  // none.
  private String createImportationRootJQL() {
    String projectKey = getProjectKey();

    ProgressState progressState = zephyrImportTaskManager.getProgressState().orElse(null);

    String uniqueId = this.zephyrIssueCreationService.getImportLabel(progressState);

    return "project = " + projectKey + " AND labels = " + uniqueId;
  }

  // Empty when there is no controller, no session bean or no config bean. A config bean of another
  // type would fail the cast with ClassCastException.
  private Optional<ImportContext> getImportConfigBean() {
    final ImporterController controller = getController();
    if (controller != null) {
      ImportProcessBean importProcessBeanFromSession =
          controller.getImportProcessBeanFromSession();

      if (importProcessBeanFromSession != null) {
        return Optional.ofNullable((ImportContext) importProcessBeanFromSession.getConfigBean());
      }
    }

    return Optional.empty();
  }

  // Used by the task manager for throwables that escape the supplier. It marks the task as failed
  // through handleError and yields false as the task result.
  @NotNull
  private Function<Throwable, Boolean> getExceptionHandler() {
    return (throwable) -> {
      LOG.error("Uncaught exception in importation thread", throwable);
      zephyrImportTaskManager.handleError();
      return false;
    };
  }

  private void startNewMigration(ImportContext config, ApplicationUser user) {
    zephyrImportTaskManager.startTask(user, getSupplier(config, user), getExceptionHandler());
  }

  // Defers importProcess until the task manager runs the supplier, with the user and context
  // captured at the time the task is started.
  @NotNull
  private Supplier<Boolean> getSupplier(ImportContext config, ApplicationUser user) {
    return () -> importProcess(user, config);
  }
}
