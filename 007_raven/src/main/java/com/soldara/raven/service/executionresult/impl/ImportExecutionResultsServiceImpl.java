/*
 * Imports test execution results from a result file or an uploaded multipart part. The input is
 * parsed into an ExecutionResultBean by an ExecutionFramework converter and validated. Then a Test
 * Execution issue is obtained, tests and test runs are assembled, and the execution's workflow is
 * transitioned. A file goes through parseFileWithFrameworks, which tries candidate frameworks in
 * turn, and a part is parsed with the one framework named by the caller; both paths end in
 * importResultBean. The ImportRequest is mutated along the way: the detected result format, and
 * the test execution key from the report when none was given. Follow-up issue operations and an
 * event are queued on one single-threaded executor shared by every call and stopped in destroy.
 */
package com.soldara.raven.service.executionresult.impl;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.soldara.raven.exception.ExtensionException;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.cache.ParsingResourceRefCacheService;
import com.soldara.raven.event.ExecutionResultsImportedEvent;
import com.soldara.raven.rest.api.helper.RequestValidationHelper;
import com.soldara.raven.rest.api.v1.imports.beans.ImportRequest;
import com.soldara.raven.rest.api.v1.imports.beans.IssueResponse;
import com.soldara.raven.service.IssueOperationService;
import com.soldara.raven.service.TestExecutionWorkflowHelper;
import com.soldara.raven.service.executionresult.BeanValidatorService;
import com.soldara.raven.service.executionresult.ExecutionFramework;
import com.soldara.raven.service.executionresult.ImportExecutionResultsService;
import com.soldara.raven.service.executionresult.assembler.TestAssemblerService;
import com.soldara.raven.service.executionresult.assembler.TestExecutionAssemblerService;
import com.soldara.raven.service.executionresult.assembler.TestRunAssemblerService;
import com.soldara.raven.service.executionresult.converter.ExecutionResultBeanConverterService;
import com.soldara.raven.service.executionresult.converter.source.FilePartSource;
import com.soldara.raven.service.executionresult.converter.source.FileSource;
import com.soldara.raven.service.executionresult.converter.source.ReportSource;
import com.soldara.raven.service.impl.result.ImportExecutionResult;
import com.soldara.raven.service.ravenissueimport.importresultbeans.ExecutionImportResults;
import com.soldara.raven.service.ravenissueimport.importresultbeans.TestExecutionImportBean;

import java.io.File;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.LogManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Implements DisposableBean so the container calls destroy, which stops the worker thread created
 * in the constructor.
 */
public class ImportExecutionResultsServiceImpl implements ImportExecutionResultsService, DisposableBean {

    private final Logger logger = LoggerFactory.getLogger(ImportExecutionResultsServiceImpl.class);

    private final ExecutionResultBeanConverterService executionResultBeanConverterService;
    private final BeanValidatorService beanValidatorService;
    private final TestExecutionAssemblerService testExecutionAssemblerService;
    private final TestAssemblerService testAssemblerService;
    private final TestRunAssemblerService testRunAssemblerService;
    /**
     * Shared by every PostImportTask, so follow-up work from concurrent imports is serialised on
     * one thread.
     */
    private final ExecutorService executorService;
    private final JiraThreadLocalUtil threadLocalUtil;
    private final IssueOperationService issueOperationService;
    private final ParsingResourceRefCacheService parsingResourceRefCacheService;
    private final EventPublisher eventPublisher;
    private final I18nHelper i18nHelper;
    private final RequestValidationHelper requestValidationHelper;
    private final TestExecutionWorkflowHelper testExecutionWorkflowHelper;

    public ImportExecutionResultsServiceImpl(ExecutionResultBeanConverterService executionResultBeanConverterService,
            BeanValidatorService beanValidatorService,
            TestExecutionAssemblerService testExecutionAssemblerService,
            TestAssemblerService testAssemblerService,
            TestRunAssemblerService testRunAssemblerService,
            JiraThreadLocalUtil threadLocalUtil,
            IssueOperationService issueOperationService,
            ParsingResourceRefCacheService parsingResourceRefCacheService,
            EventPublisher eventPublisher,
            I18nHelper i18nHelper,
            RequestValidationHelper requestValidationHelper,
            TestExecutionWorkflowHelper testExecutionWorkflowHelper) {
        this.executionResultBeanConverterService = executionResultBeanConverterService;
        this.beanValidatorService = beanValidatorService;
        this.testExecutionAssemblerService = testExecutionAssemblerService;
        this.testAssemblerService = testAssemblerService;
        this.testRunAssemblerService = testRunAssemblerService;
        this.threadLocalUtil = threadLocalUtil;
        this.issueOperationService = issueOperationService;
        this.parsingResourceRefCacheService = parsingResourceRefCacheService;
        this.eventPublisher = eventPublisher;
        this.i18nHelper = i18nHelper;
        this.requestValidationHelper = requestValidationHelper;
        this.testExecutionWorkflowHelper = testExecutionWorkflowHelper;
        // A single worker thread, so post-import tasks run one at a time in submission order. The
        // executor is shut down when this service is destroyed.
        this.executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public void destroy() {
        // shutdown lets already queued tasks finish but accepts no new ones, so an import that
        // queues work afterwards is rejected by the executor.
        executorService.shutdown();
    }

    @Override
    public ImportExecutionResult importResultsFromFile(String resultFormat, File resultFile,
            ImportRequest importRequest, EnumSet<BeanValidatorService.Capability> validationOptions) {
        // resultFormat decides which frameworks getAvailableFrameworkTypes offers, and the first
        // one whose conversion does not throw supplies the bean.
        Optional<ExecutionResultBean> executionResultBeanOpt = parseFileWithFrameworks(resultFile, importRequest, resultFormat);

        // Empty means no candidate framework was offered or every candidate threw while
        // converting.
        if(!executionResultBeanOpt.isPresent()) { //We couldn't find any framework that could convert the file
            logger.debug("Couldn't deserialize results file {}.", resultFormat);
            ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addErrorMessage(i18nHelper.getText("import-exec-results.error.erros-deserializing-file", resultFormat));
    
            return new ImportExecutionResult(errorCollection);
        }
        return importResultBean(executionResultBeanOpt.get(), importRequest, validationOptions);
    }

    @Override
    public ImportExecutionResult importResultsFromPart(FilePart resultPart, ImportRequest importRequest,
            ExecutionFramework executionFramework, EnumSet<BeanValidatorService.Capability> validationOptions) {
        
        // The extension is checked before any parsing, and a mismatch is thrown as
        // ExtensionException instead of being returned as an error result, so callers must handle
        // the exception.
        if(!ExecutionFramework.isValidExtension(resultPart, executionFramework)){
            String validExtensionsMsg = String.format("Invalid extension for %s framework. Supported extension(s): %s",
                                        executionFramework.name(), Arrays.toString(executionFramework.getSupportedExtensions()));
            throw new ExtensionException(validExtensionsMsg);
        }

        // Unlike the file path, exceptions from this single framework's conversion are not caught
        // here and reach the caller.
        final ExecutionResultBean executionResultBean = parseFilePart(resultPart, importRequest.getProjectKey(),
                importRequest.getActionName(), executionFramework);
        
        // A key given in the request takes precedence; only when it is null does the key found in
        // the report get used.
        if(importRequest.getTestExecutionKey() == null)
            importRequest.setTestExecutionKey(executionResultBean.getTestExecutionKey());
        
        return this.importResultBean(executionResultBean, importRequest, validationOptions);
    }

    @Override
    public ImportExecutionResult importResultBean(ExecutionResultBean executionResultBean, ImportRequest importRequest, EnumSet<BeanValidatorService.Capability> validationOptions) {
        // Errors gathered during conversion abort the import before any validation and are
        // returned as plain error messages.
        if (!executionResultBean.getErrors().isEmpty())
            return errorResult(executionResultBean.getErrors());

        // Request validation runs before bean validation, and both must pass before the Test
        // Execution is assembled, so a rejected import creates no issues.
        ErrorCollection validateImportRequest = requestValidationHelper.validateImportRequest(executionResultBean, importRequest);
        if (validateImportRequest.hasAnyErrors())
            return new ImportExecutionResult(validateImportRequest);

        ErrorCollection errorCollectionToAbort = beanValidatorService.validate(importRequest, executionResultBean, validationOptions);
        if (errorCollectionToAbort.hasAnyErrors())
            return new ImportExecutionResult(errorCollectionToAbort);
        
        // An invalid response stops the import before any tests or runs are assembled.
        IssueResponse response = testExecutionAssemblerService.assembleTestExecution(importRequest, executionResultBean.getActionName());
        
        if (!response.isValid()) {
            logger.debug("Error creating Test Execution. Import of execution results was aborted.");
            return new ImportExecutionResult(response.getErrorCollection());
        }

        Issue testExecutionIssue = response.getIssue();
        // Tests are assembled before runs; the runs are then attached to the Test Execution issue
        // from the response.
        TestExecutionImportBean importedTests = testAssemblerService.assembleTest(executionResultBean, importRequest, validationOptions);
        ExecutionImportResults results = testRunAssemblerService.assembleTestRun(executionResultBean, testExecutionIssue);

        ErrorCollection errorCollection = new SimpleErrorCollection();
        // A failed workflow transition does not abort the import: its messages are appended to the
        // bean's errors and returned alongside the otherwise successful result.
        testExecutionWorkflowHelper.transitionIssueForExecution(testExecutionIssue.getId(), errorCollection);
        
        if (errorCollection.hasAnyErrors()) {
            logger.debug("Error updating Test Execution {} Workflow.", testExecutionIssue.getKey());

            errorCollection.getErrorMessages().forEach(executionResultBean::addError);
        }

        // Built now, but published later on the worker thread after the queued issue operations
        // run.
        ExecutionResultsImportedEvent resultsImportedEvent = ExecutionResultsImportedEvent.builder()
                .withTestExecutionId(testExecutionIssue.getId())
                .withTestPlanTestLinks(importedTests.getTestPlanTestLinks())
                .withTestRunAdapters(results.getTestRunAdapters()).build();

        // Cleared once tests and runs have been assembled, so references cached while parsing this
        // import are not reused by a later one.
        parsingResourceRefCacheService.clear();

        // Operations are prepared synchronously here but executed asynchronously by
        // PostImportTask.
        IssueOperationService.IssueOperations issueOperations = issueOperationService.prepareOperations(importedTests);

        // Only queues the work, so this method returns before the operations have run and before
        // the event is published.
        new PostImportTask(issueOperations, resultsImportedEvent).execute();

        return new ImportExecutionResult(testExecutionIssue, importedTests, results, issueOperations, executionResultBean.getErrors());
    }

    @NotNull
    private ImportExecutionResult errorResult(List<String> errors) {
        SimpleErrorCollection errorCollection = new SimpleErrorCollection();
        errorCollection.setErrorMessages(errors);
        return new ImportExecutionResult(errorCollection);
    }

    private ExecutionResultBean parseFilePart(FilePart resultPart, @Nullable String projectKey, @Nullable String actionName,
            ExecutionFramework executionFramework) {
        return parseWithSource(new FilePartSource(resultPart), projectKey, actionName, executionFramework);
    }
    
    /**
     * Frameworks are tried in the order getAvailableFrameworkTypes returns them, and the loop
     * stops at the first successful conversion; with no candidates the result stays empty.
     */
    private Optional<ExecutionResultBean> parseFileWithFrameworks(File resultFile, ImportRequest importRequest, String fileName) {
        Optional<ExecutionResultBean> executionResultBeanOpt = Optional.empty();

        for (ExecutionFramework executionFramework : ExecutionFramework.getAvailableFrameworkTypes(fileName)) {
            executionResultBeanOpt = tryParseFile(importRequest, executionFramework, resultFile);
            
            if(executionResultBeanOpt.isPresent())
                break;
        }
        return executionResultBeanOpt;
    }
    
    /**
     * Any exception is taken to mean the file is not in this framework's format and is only logged
     * at debug level, so the real cause of a failure is not reported to the caller.
     */
    private Optional<ExecutionResultBean> tryParseFile(ImportRequest importRequest,
            ExecutionFramework executionFramework, File resultFile) {
        try {
            ExecutionResultBean executionResultBean = parseWithSource(new FileSource(resultFile),
                    importRequest.getProjectKey(), importRequest.getActionName(), executionFramework);

            // Written only on success, so the request ends up carrying the format of the framework
            // that parsed the file.
            importRequest.setResultFormat(executionFramework.getResultFormat());
            return Optional.of(executionResultBean);
        } catch (Exception e) {
            logger.debug("Result file is not a {} import.", executionFramework.name());
        }
        return Optional.empty();
    }

    /**
     * Both import paths meet here: the chosen framework does the conversion through the shared
     * converter service.
     */
    private ExecutionResultBean parseWithSource(ReportSource source, @Nullable String projectKey, @Nullable String actionName,
            ExecutionFramework executionFramework) {
        return executionFramework.convert(executionResultBeanConverterService, projectKey, actionName, source);
    }

    /**
     * Non-static inner class, so it reaches the outer instance's executor, thread-local helper,
     * operation service and event publisher.
     */
    private class PostImportTask {
        private final IssueOperationService.IssueOperations operations;
        private final ExecutionResultsImportedEvent event;

        private PostImportTask(IssueOperationService.IssueOperations operations, ExecutionResultsImportedEvent event) {
            this.operations = operations;
            this.event = event;
        }

        public void execute() {
            executorService.execute(this::publishResults);
        }

        private void publishResults() {
            // The worker thread is not a request thread, so Jira thread-local state is set up
            // here; the finally block tears it down even if an operation or the publish throws.
            threadLocalUtil.preCall();
            try {
                // With null operations the task goes straight to publishing the event; otherwise
                // every operation runs, in list order, before the event is published.
                if (operations != null)
                    operations.getOperations().forEach(issueOperationService::executeOperation);
                eventPublisher.publish(event);
            } finally {
                threadLocalUtil.postCall(LogManager.getLogger(getClass()));
            }
        }
    }
}
