/*
 * Drives the results step of an importer that copies tests from an HP QC/ALM server into Jira
 * issues. doDefault checks admin rights and obtains the client from the config bean. When the task
 * manager reports READY, it sizes the job and hands the task manager a background supplier. The
 * page then polls doGetResults for the shared ProgressState as JSON. The background import either
 * rebuilds the folder tree first and creates tests inside those folders, or resolves a folder set
 * and creates tests directly. Afterwards it stores a success message and error and warning lists,
 * which the view reads through the getters, along with the return links and the per-user log name.
 */
package com.soldara.raven.hpqcimport.web;

import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.jira.plugins.importer.web.ImporterProcessSupport;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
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
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.hpqcimport.HPQCConfigBean;
import com.soldara.raven.hpqcimport.HPQCImportResponseBean;
import com.soldara.raven.hpqcimport.HPQCLogger;
import com.soldara.raven.hpqcimport.connector.FolderImportResponse;
import com.soldara.raven.hpqcimport.connector.HPQCClient;
import com.soldara.raven.hpqcimport.connector.HPQCImportDataBean;
import com.soldara.raven.hpqcimport.connector.ImportResponse;
import com.soldara.raven.hpqcimport.exception.ImportException;
import com.soldara.raven.hpqcimport.mapper.QCTestMapping;
import com.soldara.raven.hpqcimport.model.HPQCTestObject;
import com.soldara.raven.hpqcimport.service.impl.HPQCImportTaskManagerImpl;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.util.UserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.jetbrains.annotations.NotNull;

import webwork.action.ServletActionContext;

/**
 * Webwork action for the importer's final page; it extends ImporterProcessSupport.Database and
 * accepts GET, POST and DELETE requests.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class HPQCImportResultsPage extends ImporterProcessSupport.Database {
    // Static, and reassigned inside every doDefault call, so all instances and background tasks
    // log through the logger obtained most recently.
    private static HPQCLogger LOG;
    private final I18nHelper i18n;
    private final QCTestMapping testMapping;
    private final ProjectManager projectManager;
    private final XrayEventPublisherService publisherService;
    private final HPQCImportTaskManagerImpl hpqcImportTaskManager;
    // Maps a user key to the log file name recorded in doDefault; getLogName reads each entry once
    // and removes it.
    private Map<String, String> logNameMap = new TreeMap<>();
    // Reset in doDefault and later overwritten by the background import; the view reads it through
    // getSuccessMessage.
    private String successMessage;
    // Replaced in importData by the response's error list when that list is non-empty; null until
    // doDefault has run.
    private List<String> errors;
    private List<String> warnings;

    public HPQCImportResultsPage(UsageTrackingService usageTrackingService, @ComponentImport WebInterfaceManager webInterfaceManager, @ComponentImport PluginAccessor pluginAccessor, I18nHelper i18n, QCTestMapping testMapping, ProjectManager projectManager, XrayEventPublisherService publisherService, HPQCImportTaskManagerImpl hpqcImportTaskManager) {
        super(usageTrackingService, webInterfaceManager, pluginAccessor);
        this.i18n = i18n;
        this.testMapping = testMapping;
        this.projectManager = projectManager;
        this.publisherService = publisherService;
        this.hpqcImportTaskManager = hpqcImportTaskManager;
    }

    @RuntimeMethodFlag
    @Override
    public String doDefault() {
        // Clears results from any earlier run before the admin check, so a denied request still
        // leaves empty state.
        successMessage = "";

        errors = new ArrayList<>();
        warnings = new ArrayList<>();

        // Non-administrators get "denied" before any client is created or task started.
        if (!isAdministrator()) {
            return "denied";
        }

        // Locks this action instance so the logger setup, the status check and the task start
        // happen as one step.
        synchronized (this) {
            LOG = HPQCLogger.getLogger("hpqc_log");
            // getHPQCClient throws ImportException when the config bean is missing or has no
            // client; the catch below logs that, and the method then falls through to the final
            // checks.
            try (HPQCClient hpqcClient = getHPQCClient()) {
                ApplicationUser user = UserUtil.getLoggedInUser();

                // Records which log file this user's run writes to, so the view can name it later
                // through getLogName.
                logNameMap.put(user.getKey(), LOG.getFileName());

                HPQCImportDataBean hpqcImportDataBean = hpqcClient.getHpqcImportDataBean();
                // RUNNING leaves the existing task alone; only READY starts a new import, and any
                // other status is just logged.
                switch (hpqcImportTaskManager.getStatus()) {
                    case RUNNING:
                        LOG.debug("There's an import process already running.");
                        break;
                    case READY:
                        // Counts the work to be done before starting, for example 10 tests and 3
                        // folders give 23 tasks.
                        Integer totalTasks = getTotalTasks(hpqcImportDataBean);
                        // With nothing to import, the progress state is marked finished so pollers
                        // see an end, and the user is sent to restart the importer.
                        if (totalTasks==0) {
                            LOG.error("No tests to import");
                            hpqcImportTaskManager.getProgressState().ifPresent(ProgressState::finish);
                            return "restartimporterneeded";
                        }

                        // Gives the shared progress state the total that later completeTask calls
                        // count against.
                        hpqcImportTaskManager.getProgressState().ifPresent(s -> s.setTotalTasks(totalTasks));

                        // A new task starts only when the config bean is an HPQCConfigBean;
                        // otherwise nothing starts and the page still renders.
                        Optional.ofNullable(super.getConfigBean())
                                .filter(HPQCConfigBean.class::isInstance)
                                .map(HPQCConfigBean.class::cast)
                                .ifPresent(hpqcConfigBean ->
                                        startNewImport(user, hpqcImportDataBean, hpqcClient, hpqcConfigBean, user)
                                );

                        break;
                    default:
                        LOG.error("Option not recognized");
                }
            } catch (Exception e) {
                LOG.error("Failed to import tests from HP QC/ALM.", e);
            }
        }

        // Re-checks access and the controller after the import attempt; a null controller sends
        // the user to restart the importer.
        if (!isAdministrator()) {
            return "denied";
        }
        if (getController() == null) {
            return "restartimporterneeded";
        }
        return "input";
    }

    // The first user goes to the task manager as the task owner, the last to the import itself;
    // doDefault passes the same user for both.
    private void startNewImport(ApplicationUser user, HPQCImportDataBean hpqcImportDataBean, HPQCClient hpqcClient, HPQCConfigBean hpqcConfigBean, ApplicationUser user1) {
        hpqcImportTaskManager.startTask(user, getSupplier(hpqcImportDataBean, hpqcClient, hpqcConfigBean, user1), getExceptionHandler());
    }

    @NotNull
    private Supplier<Boolean> getSupplier(HPQCImportDataBean hpqcImportDataBean, HPQCClient hpqcClient, HPQCConfigBean hpqcConfigBean, ApplicationUser user) {
        // Defers importData until the task manager runs the supplier, which then runs outside this
        // request.
        return () -> importData(hpqcImportDataBean, hpqcClient, hpqcConfigBean, user);
    }

    @NotNull
    private Function<Throwable, Boolean> getExceptionHandler() {
        // Logs the failure, lets the task manager record the error state, and reports FALSE as the
        // task result.
        return throwable -> {
            LOG.error("Uncaught exception in importation thread", throwable);
            hpqcImportTaskManager.handleError();
            return Boolean.FALSE;
        };
    }

    // Polling endpoint: writes the current progress as JSON with status 200; the body is empty
    // when no progress state exists. It returns "none", or "error" when the writer fails.
    @RequiresXsrfCheck
    public String doGetResults() {
        HttpServletResponse resp = ServletActionContext.getResponse();
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType(ContentType.APPLICATION_JSON.getMimeType());

        Optional<ProgressState> progressState = hpqcImportTaskManager.getProgressState();

        try {
            // Write the current progress, if any, as JSON
            if (progressState.isPresent()) resp.getWriter().write(progressState.get().toJson());
        } catch (IOException e) {
            LOG.error("Error fetching results", e);
            return "error";
        }

        return "none";
    }

    // Runs in the background task. The result is empty when there is no progress state or the
    // chosen import failed; then an empty ImportResponse and a count of 0 are used. The analytics
    // event is published in both cases.
    private Boolean importData(HPQCImportDataBean hpqcImportDataBean, HPQCClient hpqcClient, HPQCConfigBean hpqcConfigBean, ApplicationUser user) {
        Optional<HPQCImportResponseBean> result = hpqcImportTaskManager.getProgressState()
                .map(progressState -> importData(progressState, hpqcImportDataBean, hpqcClient, hpqcConfigBean, user))
                .filter(Optional::isPresent)
                .map(Optional::get);


        publisherService.publish(AnalyticsEventType.SUCCESSFUL_IMPORT_HPALM_IMPORTER);

        ImportResponse response = result.map(HPQCImportResponseBean::getImportResponse).orElse(new ImportResponse<>());
        int totalCreated = result.map(HPQCImportResponseBean::getTotalCreated).orElse(0);


        // A null object list is reported as 0 fetched tests.
        LOG.info("Finished importing %s HP QC/ALM tests. %s JIRA Issues created.", response.getObjects() == null ? 0 : response.getObjects().size(), totalCreated);

        successMessage = i18n.getText("xray.hpqcimport.successfullyCreatedTests", totalCreated);

        LOG.info("Finished import with %s errors and %s warnings.", response.getErrors().size(), response.getWarnings().size());

        // Replaces the page's error list with the response's errors and adds a counted action
        // error under the "errorMessage" key; warnings are handled the same way under
        // "warningMessage".
        if (CollectionUtils.isNotEmpty(response.getErrors())) {
            errors = response.getErrors();
            addError("errorMessage", i18n.getText("xray.hpqcimport.errors", errors.size()));

            LOG.info("Errors:");
            printLog(errors);
        }

        if (CollectionUtils.isNotEmpty(response.getWarnings())) {
            warnings = response.getWarnings();
            addError("warningMessage", i18n.getText("xray.hpqcimport.warnings", warnings.size()));

            LOG.info("Warnings:");
            printLog(warnings);
        }


        // Returns TRUE whatever the outcome; failures show up as the empty-result path above or
        // reach the exception handler.
        return Boolean.TRUE;
    }


    // Picks the folder-preserving path when the config asks for the test repository, else the
    // plain test import. The finally block marks progress finished both on success and on
    // ImportException; other exceptions propagate to the task's handler after finish runs.
    private Optional<HPQCImportResponseBean> importData(ProgressState progressState, HPQCImportDataBean hpqcImportDataBean, HPQCClient hpqcClient, HPQCConfigBean hpqcConfigBean, ApplicationUser user) {
        Optional<HPQCImportResponseBean> result;
        try {
            if (hpqcConfigBean.isImportTestRepository())
                result = importWithTestRepository(hpqcImportDataBean, hpqcClient, hpqcConfigBean, user, progressState);
            else
                result = importTests(hpqcImportDataBean, hpqcClient, hpqcConfigBean, user, progressState);
        } catch (ImportException e) {
            LOG.error("Could not import data");
            return Optional.empty();
        } finally {
            progressState.finish();
        }
        return result;
    }

    // Each test is weighted twice and each folder once, for example 4 tests and 2 folders give
    // 4*2+2 = 10. Throws ImportException when the config bean or its folder is missing.
    private Integer getTotalTasks(HPQCImportDataBean hpqcImportDataBean) throws ImportException {
        return getNumberOfTests(hpqcImportDataBean) * 2 + hpqcImportDataBean.getNumberOfFolders(getHpqcFolder());
    }

    private int getNumberOfTests(HPQCImportDataBean hpqcImportDataBean) throws ImportException {
        int numberOfTests;
        // A blank folder setting counts every test; otherwise only those under the configured
        // folder are counted.
        if (StringUtils.isNotBlank(getHpqcFolder())) numberOfTests = hpqcImportDataBean.getNumberOfTests(getHpqcFolder());
        else numberOfTests = hpqcImportDataBean.getNumberOfTests();
        return numberOfTests;
    }

    // Imports the folders first and creates tests only when the folder import returned a response
    // with a null or empty error list. The folder map's keys are the folder IDs that scope both
    // the test fetch and the test filter.
    private Optional<HPQCImportResponseBean> importWithTestRepository(HPQCImportDataBean hpqcImportDataBean, HPQCClient hpqcClient, HPQCConfigBean hpqcConfigBean, ApplicationUser user, ProgressState progressState) {
        Optional<FolderImportResponse> folderImportResponse = importFolders(hpqcImportDataBean, hpqcConfigBean, progressState, user);


        if (folderImportResponse.isPresent() && !CollectionUtils.isNotEmpty(folderImportResponse.get().getErrors())) {
            Map<Long, Integer> folderMap = folderImportResponse.get().getFolderMap();
            // Records a success statistic with the number of imported folders.
            progressState.addSuccessStatistic(i18n.getText("xray-hpqcimport.progress.folders", folderMap.entrySet().size()));
            Predicate<HPQCTestObject> testFilter;
            try {
                testFilter = getTestFilter(folderMap, hpqcConfigBean);
                return importTestsWithFolders(hpqcImportDataBean, hpqcClient, folderMap, testFilter, hpqcConfigBean, user, progressState);
            } catch (ImportException e) {
                errors.add("Error handling folder configuration: " + e.getMessage());
                return Optional.empty();
            }
        } else {
            // On failure each folder error is copied into the progress errors; when the project is
            // missing there is no response, so only the log line is written.
            folderImportResponse.map(FolderImportResponse::getErrors).ifPresent(
                    folderErrors -> folderErrors.forEach(progressState::addErrorStatistic)
            );
            LOG.error("Failed to import folders");
            return Optional.empty();
        }
    }

    // With a folder configured, keeps only tests whose parent ID is a key of folderMap. For
    // example, keys {12, 15} drop a test with parent 20. Without a folder, every fetched test
    // passes.
    private Predicate<HPQCTestObject> getTestFilter(Map<Long, Integer> folderMap, HPQCConfigBean hpqcConfigBean) throws ImportException {
        Predicate<HPQCTestObject> testFilter;
        if (StringUtils.isNotBlank(hpqcConfigBean.getHpqcFolder())) {
            testFilter = (testObject) -> isImportableTest(folderMap, testObject);
        } else {
            testFilter = (testObject) -> alwaysImportTest();
        }
        return testFilter;
    }

    private boolean isImportableTest(Map<Long, Integer> folderMap, HPQCTestObject testObject) {
        return folderMap.containsKey(testObject.getParentId());
    }

    private boolean alwaysImportTest() {
        return true;
    }

    // Resolves the target project and the folder IDs under the configured parent folder; an empty
    // Optional becomes ImportException("Folder not found"), which importData turns into an empty
    // result.
    private Optional<HPQCImportResponseBean> importTests(HPQCImportDataBean hpqcImportDataBean, HPQCClient hpqcClient, HPQCConfigBean hpqcConfigBean, ApplicationUser user, ProgressState progressState) throws ImportException {
        String projectKey = hpqcConfigBean.getProjectKey("project");
        Project project = projectManager.getProjectObjByKey(projectKey);
        return hpqcImportDataBean.getHpqcFoldersBasedOnParentFolder(project.getId(), hpqcConfigBean.getHpqcFolder(), progressState, user)
                .map(folders ->
                        getHPQCImportResponse(hpqcImportDataBean, hpqcClient, folders, hpqcConfigBean, user, progressState)
                )
                .orElseThrow(() -> new ImportException("Folder not found"));
    }

    // Any exception while fetching or creating tests is logged and turned into an empty result, so
    // the caller reports 0 created.
    private Optional<HPQCImportResponseBean> getHPQCImportResponse(HPQCImportDataBean hpqcImportDataBean, HPQCClient hpqcClient, Set<Long> folders, HPQCConfigBean hpqcConfigBean, ApplicationUser user, ProgressState progressState) {
        try {

            progressState.setStep(i18n.getText("xray-hpqcimport.progress.getting-test-information"));
            // Folder IDs are passed to the data bean as strings.
            ImportResponse objects = hpqcImportDataBean.getTests(folders.stream().map(String::valueOf).collect(Collectors.toSet()), progressState);
            logInfo(objects, hpqcClient, hpqcImportDataBean, hpqcConfigBean);

            List<HPQCTestObject> hpqcTestObjects = objects.getObjects();
            int totalCreated = 0;

            progressState.setStep(i18n.getText("xray-hpqcimport.progress.importing-tests"));
            // Each creation's errors and warnings are appended to the fetched response, so the
            // final response combines fetch and creation messages.
            for (HPQCTestObject object : hpqcTestObjects) {
                importLogInfo(object);

                ImportResponse importResponse = testMapping.createTestIssue(object, projectManager.getProjectObjByKey(hpqcConfigBean.getProjectKey("project")), hpqcConfigBean.getLabel(), user);

                objects.getErrors().addAll(importResponse.getErrors());
                // Runs for every test, passing an empty string when the test had no errors.
                progressState.addErrorStatistic(StringUtils.join(importResponse.getErrors(), "\n"));

                objects.getWarnings().addAll(importResponse.getWarnings());
                progressState.addWarningStatistic(StringUtils.join(importResponse.getWarnings(), "\n"));

                // completeTask runs only for created issues, so failed tests leave progress short
                // of the total.
                if (importResponse.wasSuccessful()) {
                    totalCreated++;
                    progressState.completeTask();
                }
            }
            // The created-count statistic is added only when at least one issue was created.
            if ( totalCreated > 0 ) progressState.addSuccessStatistic(i18n.getText("xray-hpqcimport.progress.tests", totalCreated));
            return Optional.of(new HPQCImportResponseBean(objects, totalCreated));
        } catch (Exception e) {
            LOG.error("HPQC error creating tests", e);
            return Optional.empty();
        }
    }

    // Only logs; both calling loops pass every test to the mapper whatever canBeImported returns.
    private void importLogInfo(HPQCTestObject object) {
        LOG.info(object.canBeImported() ? "Successfully obtained HP QC/ALM Test with id %s. It will be imported."
                : "Successfully obtained HP QC/ALM Test with id %s. It will NOT be imported.", object.getId());
    }

    // Same loop as getHPQCImportResponse, but it applies testFilter and creates issues inside the
    // mapped folders. It has no catch, so ImportException from the fetch or the log step reaches
    // importData.
    private Optional<HPQCImportResponseBean> importTestsWithFolders(HPQCImportDataBean hpqcImportDataBean, HPQCClient hpqcClient, Map<Long, Integer> folderMap, Predicate<HPQCTestObject> testFilter, HPQCConfigBean hpqcConfigBean, ApplicationUser user, ProgressState progressState) throws ImportException {
        progressState.setStep(i18n.getText("xray-hpqcimport.progress.getting-test-information"));
        ImportResponse objects = hpqcImportDataBean.getTests(folderMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet()), progressState);
        logInfo(objects, hpqcClient, hpqcImportDataBean, hpqcConfigBean);

        // The cast is needed because ImportResponse is used as a raw type here.
        List<HPQCTestObject> hpqcTestObjects = (List<HPQCTestObject>) objects.getObjects().stream()
                .filter(testFilter)
                .collect(Collectors.toList());
        int totalCreated = 0;

        progressState.setStep(i18n.getText("xray-hpqcimport.progress.importing-tests"));
        for (HPQCTestObject object : hpqcTestObjects) {
            importLogInfo(object);

            ImportResponse importResponse = testMapping.createTestIssueInFolder(
                    object,
                    projectManager.getProjectObjByKey(hpqcConfigBean.getProjectKey("project")),
                    hpqcConfigBean.getLabel(),
                    folderMap,
                    user,
                    progressState
            );

            objects.getErrors().addAll(importResponse.getErrors());
            progressState.addErrorStatistic(StringUtils.join(importResponse.getErrors(), "\n"));

            objects.getWarnings().addAll(importResponse.getWarnings());
            progressState.addWarningStatistic(StringUtils.join(importResponse.getWarnings(), "\n"));

            if (importResponse.wasSuccessful()) {
                totalCreated++;
                progressState.completeTask();
            }
        }
        if ( totalCreated > 0 ) progressState.addSuccessStatistic(i18n.getText("xray-hpqcimport.progress.tests", totalCreated));
        return Optional.of(new HPQCImportResponseBean(objects, totalCreated));
    }

    // Writes a run header to the import log. The "potential" count uses the unscoped
    // getNumberOfTests(), so it covers every test, unlike the folder-scoped count used for the
    // task total.
    private void logInfo(ImportResponse<HPQCTestObject> objects, HPQCClient hpqcClient, HPQCImportDataBean hpqcImportDataBean, HPQCConfigBean hpqcConfigBean) throws ImportException {
        LOG.info("--------------------------------------------------------------");
        LOG.info("Starting to obtain tests from HP QC/ALM.");

        LOG.info("Project Domain is %s", hpqcClient.getProjectDomain());
        LOG.info("Project is %s", hpqcClient.getProjectName());

        // Calls the data bean for the total test count; this may throw ImportException to the
        // caller.
        int numberOfTests = hpqcImportDataBean.getNumberOfTests();
        LOG.info("Exists %s potential HP QC/ALM tests to be imported.", numberOfTests);
        LOG.info("%s HP QC/ALM Tests will be imported to project with key %s.", objects.getObjects().size(), hpqcConfigBean.getProjectKey("project"));
        LOG.info("HP QC/ALM Tests will be imported to project with label %s", hpqcConfigBean.getLabel());

        LOG.info("--------------------------------------------------------------");
        LOG.info("Starting to import tests from HP QC/ALM into JIRA Issues.");
    }

    // Sets the progress step, then imports the folder tree for the configured project; an unknown
    // project key yields an empty Optional, which importWithTestRepository treats as failure.
    private Optional<FolderImportResponse> importFolders(HPQCImportDataBean hpqcImportDataBean, HPQCConfigBean hpqcConfigBean, ProgressState progressState, ApplicationUser user) {
        progressState.setStep(i18n.getText("xray-hpqcimport.progress.importing-folders"));
        String projectKey = hpqcConfigBean.getProjectKey("project");
        Project project = this.projectManager.getProjectObjByKey(projectKey);
        if (project == null) {
            LOG.error("Project is not set");
            return Optional.empty();
        } else return Optional.of(hpqcImportDataBean.importFolders(project.getId(), hpqcConfigBean.getRootFolderId(), hpqcConfigBean.getHpqcFolder(), progressState, user));
    }

    // Numbers entries from 1, so ["a", "b"] logs "1 - a" and "2 - b".
    private void printLog(List<String> log) {
        for (int i = 0; i < log.size(); i++) {
            LOG.info("%s - %s", i + 1, log.get(i));
        }
    }

    @Nullable
    public String getFormTitle() {
        return null;
    }

    @Override
    @RequiresXsrfCheck
    protected String doExecute() throws Exception {
        // Execution needs a live importer controller; without one the user is sent to restart the
        // importer.
        if (getController() == null) {
            return "restartimporterneeded";
        }
        return super.doExecute();
    }

    @RuntimeMethodFlag
    @Override
    protected void doValidation() {
        // Skips validation when the user goes back a step, so invalid input does not block the
        // previous-step button.
        if (isPreviousClicked()) {
            return;
        }

        super.doValidation();
    }

    // Throws ImportException when the config bean is absent, is not an HPQCConfigBean, or holds no
    // HPQCClient.
    private HPQCClient getHPQCClient() throws Exception {
        return Optional.ofNullable(super.getConfigBean())
                .filter(HPQCConfigBean.class::isInstance)
                .map(HPQCConfigBean.class::cast)
                .map(HPQCConfigBean::getHpqcClient)
                .filter(HPQCClient.class::isInstance)
                .map(HPQCClient.class::cast)
                .orElseThrow(ImportException::new);
    }

    // Throws ImportException when the config bean is absent or the label is null, because map
    // turns a null result into an empty Optional.
    private String getLabel() throws ImportException {
        return Optional.ofNullable(super.getConfigBean())
                .filter(HPQCConfigBean.class::isInstance)
                .map(HPQCConfigBean.class::cast)
                .map(HPQCConfigBean::getLabel)
                .orElseThrow(ImportException::new);
    }

    // A null folder also throws ImportException, so doDefault's getTotalTasks call fails and is
    // logged by its catch.
    private String getHpqcFolder() throws ImportException {
        return Optional.ofNullable(super.getConfigBean())
                .filter(HPQCConfigBean.class::isInstance)
                .map(HPQCConfigBean.class::cast)
                .map(HPQCConfigBean::getHpqcFolder)
                .orElseThrow(ImportException::new);
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    // Null until doDefault has run; otherwise the empty list from doDefault or the import's error
    // list.
    public List<String> getErrorsList() {
        return errors;
    }

    public List<String> getWarningsList() {
        return warnings;
    }

    // Combines the issues link, which may be empty, with a link back to the first importer step.
    public String getReturnLinks() throws Exception {
        String returnLinks = createIssuesLink(createIssuesLinkJql());

        returnLinks += String.format("<br/><div id=\"importAgain\">"
                        + "<a href=\"ExternalImport1.jspa\">%s</a>"
                        + "</div>", i18n.getText("jira-importer-plugin.ImporterLogsPage.import.another"));

        return returnLinks;
    }

    // Throws ImportException when the config bean is absent, is not an HPQCConfigBean, or has a
    // null project key.
    public String getProjectKey() throws ImportException {
        return Optional.ofNullable(super.getConfigBean())
                .filter(HPQCConfigBean.class::isInstance)
                .map(HPQCConfigBean.class::cast)
                .map(config -> config.getProjectKey("project"))
                .orElseThrow(ImportException::new);
    }

    // Blank JQL gives an empty string; otherwise it builds an anchor to the context path plus
    // "/issues" plus the query string, wrapped in a localized sentence.
    private String createIssuesLink(String jql) {
        String issuesLink = "";

        if (!StringUtils.isBlank(jql)) {
            String a = "<a href=\"" + ExecutingHttpRequest.get().getContextPath() + "/issues"
                    + jql + "\" target=\"_blank\"> " + i18n.getText("dialogs.issueselector.default.label") + "</a>";
            issuesLink = "<br/><div>" + i18n.getText("xray.csvimport.step.finished.recently.created",
                    a) + ".</div>";
        }

        return issuesLink;
    }

    // Throws UnsupportedOperationException when there is no config bean, and ImportException from
    // getLabel. A non-blank label searches by label; otherwise it lists the project's issues,
    // newest update first.
    private String createIssuesLinkJql() throws ImportException {
        final String projectKey = Optional.ofNullable(getConfigBean())
                .map(config -> config.getProjectKey("project"))
                .orElseThrow(() -> new UnsupportedOperationException("Invalid project name."));

        String jql = "";
        final String label = getLabel();

        if (!StringUtils.isBlank(label)) {
            try {
                // URIUtil.encodeWithinQuery escapes the JQL for use inside a query string; if
                // encoding fails, jql stays empty and createIssuesLink returns no link.
                jql = "?jql=" + URIUtil.encodeWithinQuery("labels=" + label, "ASCII");
            } catch (URIException e) {
                LOG.error("Failed to encod jql for return links.", e);
            }
        } else {
            try {
                jql = "?jql=" + URIUtil.encodeWithinQuery("project=" + projectKey + " ORDER BY updatedDate DESC", "ASCII");
            } catch (URIException e) {
                LOG.error("Failed to encod jql for return links.", e);
            }
        }

        return jql;
    }

    // Reading the name removes the entry, so a second call for the same user returns null until
    // doDefault records a new one.
    public String getLogName() {
        String logName = logNameMap.get(UserUtil.getLoggedInUser().getKey());
        logNameMap.remove(UserUtil.getLoggedInUser().getKey());
        return logName;
    }
}
