/*
 * Imports automated test results into Jira, producing or updating a Test Execution issue whose
 * test runs mirror the reported tests. Public entry points turn the input into an
 * ExecutionResultBean, choosing a parser by file extension (Cucumber, Behave or native JSON;
 * JUnit, NUnit v3, NUnit v2 or Robot XML; zipped Cucumber JSON) or by the method called, and the
 * JSON-with-info entry points first create the Test Execution from an IssueUpdateBean.
 * processExecutionResult fills in metadata, then validateAndImport removes duplicate tests,
 * validates, and updates the named execution or creates a new one, creating Test issues for
 * keyless results, while populateTestRun writes each run's status, dates, steps, examples,
 * evidence and defects. Errors gather in an ErrorCollection that the returned ImportResult wraps.
 */
package com.soldara.raven.service.impl;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.event.api.EventPublisher;
import org.apache.commons.lang.exception.ExceptionUtils;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.rest.v2.issue.IssueUpdateBean;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.workflow.WorkflowManager;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.soldara.raven.activity.TestRunActivityManager;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.attachment.RavenTemporaryAttachmentsMonitorLocator;
import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.beans.cucumber.FeatureBean;
import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.TestExecutionInfoBean;
import com.soldara.raven.beans.execution.TestInfoBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.beans.execution.TestStepResultBean;
import com.soldara.raven.beans.junit.ReportBean;
import com.soldara.raven.beans.junit.TestSuiteBean;
import com.soldara.raven.beans.nunit.TestResultsBean;
import com.soldara.raven.beans.robot.RobotBean;
import com.soldara.raven.beans.robot.SuiteBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.event.TestRunStatusUpdatedEvent;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunEntry;
import com.soldara.raven.model.TestRunResult;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.TestType;
import com.soldara.raven.repository.TestExampleResultRepository;
import com.soldara.raven.repository.TestRunResultRepository;
import com.soldara.raven.repository.TestStepResultRepository;
import com.soldara.raven.rest.internal.jira.IssueInputParametersAssembler;
import com.soldara.raven.rest.internal.jira.IssueInputParametersResult;
import com.soldara.raven.service.executionresult.converter.framework.BehaveExecutionResultBeanConverter;
import com.soldara.raven.service.executionresult.converter.framework.CucumberExecutionResultBeanConverter;
import com.soldara.raven.service.ExecutionResultImportService;
import com.soldara.raven.service.JUnitExecutionResultBeanConverter;
import com.soldara.raven.service.NUnitExecutionResultBeanConverter;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RemoteIssueService;
import com.soldara.raven.service.RobotExecutionResultBeanConverter;
import com.soldara.raven.service.TestExecutionWorkflowHelper;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.impl.result.ImportResult;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.RavenDateFormatter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ws.rs.core.UriInfo;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * All collaborators are final references set once in the constructor; per-import data travels only
 * through method arguments, the beans and the ErrorCollection, so one import leaves nothing on
 * this object for the next.
 */
public class ExecutionResultImportServiceImpl implements ExecutionResultImportService
{
    private static final Logger logger = LoggerFactory.getLogger(ExecutionResultImportServiceImpl.class);

    /**
     * Version tags handed to nunitConverter together with the suites, telling it which NUnit
     * result schema produced them; readNUnitV2Bean and readNUnitV3Bean each pass their own.
     */
    private static final String NUNIT_V2_VERSION = "2";
    private static final String NUNIT_V3_VERSION = "3";
    /**
     * Extensions, compared against the lower-cased text from the last dot of the file name, that
     * parseByFileName sends to parseZipArchive.
     */
    private static final List<String> ARCHIVE_EXTENSIONS = Lists.newArrayList(".zip", ".tar.gz", ".7z");
    private static final String JSON_EXTENSION = ".json";
    private static final String XML_EXTENSION = ".xml";

    /**
     * One Gson instance serves every JSON read in this class; Gson instances are thread-safe, so
     * concurrent imports can share it.
     */
    private static final com.google.gson.Gson jsonParser = new com.google.gson.Gson();

    private final I18nHelper i18nHelper;

    private final TestRunManager testRunManager;

    /**
     * Used for every lookup of an issue by key: the Test Execution, tests, requirements, defects
     * and the tests linked to a Test Plan.
     */
    final IssueManager issueManager;

    private final RavenIssueLinkManager ravenIssueLinkManager;

    private final IssueService issueService;
    private final LabelService labelService;
    private final VersionManager versionManager;
    private final UserManager userManager;
    private final WorkflowManager workflowManager;
    private final RavenIssueTypeService issueTypeService;
    private final TestStatusManager testStatusManager;
    private final RavenAttachmentService attachmentService;
    private final RavenTemporaryAttachmentsMonitorLocator temporaryAttachmentsMonitorLocator;

    // Converters
    private final CucumberExecutionResultBeanConverter cucumberConverter;
    private final BehaveExecutionResultBeanConverter behaveConverter;
    private final JUnitExecutionResultBeanConverter junitConverter;
    private final NUnitExecutionResultBeanConverter nunitConverter;
    private final RobotExecutionResultBeanConverter robotConverter;
    private final TestRunActivityManager testRunActivityManager;
    private final TestStepResultRepository testStepResultRepository;
    private final TestExampleResultRepository testExampleResultRepository;
    private final TestRunResultRepository testRunResultRepository;
    private final PermissionService permissionService;
    private final TestExecutionWorkflowHelper workflowHelper;
    private final EventPublisher eventPublisher;
    private final RemoteIssueService remoteIssueService;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    private final OptionsManager optionsManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final IssueLinkManager issueLinkManager;
    private final IssueInputParametersAssembler inputParametersAssembler;

    /**
     * Dependencies are stored as given, with no null checks, so a missing collaborator only shows
     * up when an import path that uses it runs.
     */
    public ExecutionResultImportServiceImpl(TestRunManager testRunManager, IssueManager issueManager,
            RavenIssueLinkManager ravenIssueLinkManager, IssueService issueService, LabelService labelService,
            VersionManager versionManager, UserManager userManager, WorkflowManager workflowManager,
            RavenIssueTypeService issueTypeService, TestStatusManager testStatusManager,
            RavenAttachmentService attachmentService,
            RavenTemporaryAttachmentsMonitorLocator temporaryAttachmentsMonitorLocator,
            CucumberExecutionResultBeanConverter cucumberConverter,
            BehaveExecutionResultBeanConverter behaveConverter, JUnitExecutionResultBeanConverter junitConverter,
            NUnitExecutionResultBeanConverter nunitConverter, RobotExecutionResultBeanConverter robotConverter,
            TestRunActivityManager testRunActivityManager, TestStepResultRepository testStepResultRepository,
            TestExampleResultRepository testExampleResultRepository, TestRunResultRepository testRunResultRepository,
            PermissionService permissionService, I18nHelper i18nHelper, TestExecutionWorkflowHelper workflowHelper,
                                             EventPublisher eventPublisher, RemoteIssueService remoteIssueService,
                                             IssueInputParametersAssembler inputParametersAssembler, RavenCustomFieldValueProvider customFieldValueProvider,
                                             OptionsManager optionsManager, IssueLinkTypeManager issueLinkTypeManager, IssueLinkManager issueLinkManager)
    {
        this.testRunManager = testRunManager;
        this.issueManager = issueManager;
        this.ravenIssueLinkManager = ravenIssueLinkManager;
        this.issueService = issueService;
        this.labelService = labelService;
        this.versionManager = versionManager;
        this.userManager = userManager;
        this.workflowManager = workflowManager;
        this.issueTypeService = issueTypeService;
        this.testStatusManager = testStatusManager;
        this.attachmentService = attachmentService;
        this.temporaryAttachmentsMonitorLocator = temporaryAttachmentsMonitorLocator;
        this.cucumberConverter = cucumberConverter;
        this.behaveConverter = behaveConverter;
        this.junitConverter = junitConverter;
        this.nunitConverter = nunitConverter;
        this.robotConverter = robotConverter;
        this.testRunActivityManager = testRunActivityManager;
        this.testStepResultRepository = testStepResultRepository;
        this.testExampleResultRepository = testExampleResultRepository;
        this.testRunResultRepository = testRunResultRepository;
        this.permissionService = permissionService;
        this.i18nHelper = i18nHelper;
        this.workflowHelper = workflowHelper;
        this.eventPublisher = eventPublisher;
        this.remoteIssueService = remoteIssueService;
        this.inputParametersAssembler = inputParametersAssembler;
        this.customFieldValueProvider = customFieldValueProvider;
        this.optionsManager = optionsManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.issueLinkManager = issueLinkManager;
    }

    /**
     * Passes no target issue, so the file's own Test Execution key, if it has one, picks the
     * execution to update; otherwise validateAndImport creates a new one.
     */
    @Override
    public ImportResult importFromStream(InputStream input, String fileName)
    {
        return importForIssue(null, input, fileName);
    }

    /**
     * The parser is chosen from fileName's extension and gets no key; an extension that matches no
     * parser leaves the bean null, which processExecutionResult reports as a parsing error.
     */
    @Override
    public ImportResult importForIssue(Issue issue, InputStream input, String fileName)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        ExecutionResultBean bean = parseByFileName(input, null, fileName, errors);
        return processExecutionResult(issue, bean, null, null, null, null, fileName, errors);
    }

    /**
     * key goes both to the parser, where the XML converters receive it, and to
     * processExecutionResult's project argument, so it overwrites any project already set in the
     * file's info.
     */
    @Override
    public ImportResult importForIssueKey(String key, Issue issue, InputStream input, String fileName)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        ExecutionResultBean bean = parseByFileName(input, key, fileName, errors);
        return processExecutionResult(issue, bean, key, null, null, null, fileName, errors);
    }

    /**
     * environments is a semicolon-separated string split by splitEnvironments; project, revision
     * and version override the file's info values when they are non-null.
     */
    @Override
    public ImportResult importWithMetadata(String project, String environments, String revision, String version,
            Issue issue, Issue plan, InputStream input, String fileName)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        ExecutionResultBean bean = parseByFileName(input, project, fileName, errors);
        // The result wraps validateAndImport's own ErrorCollection, not the errors created above,
        // once parsing has succeeded.
        ImportResult result = processExecutionResult(issue, bean, project, splitEnvironments(environments),
                revision, version, fileName, errors);
        // only link the Test Plan when the import produced a Test Execution
        if (plan != null && result.getIssue() != null)
        {
            // Iterates the bean's tests after validateAndImport has pruned duplicates from this
            // same list; bean is non-null here, because an issue is only set on the result after
            // validateAndImport ran.
            for (TestRunBean t : bean.getTests())
            {
                // Keys that resolve to no issue are skipped, so those tests get no Test Plan link.
                Issue test = issueManager.getIssueObject(t.getTestKey());
                if (test != null)
                {
                    ravenIssueLinkManager.createIssueLink(plan, test, RavenIssueLinkType.TESTPLAN_TEST);
                }
            }
            // Links from the execution to the plan, the opposite direction from the plan-to-test
            // links above.
            ravenIssueLinkManager.createIssueLink(result.getIssue(), plan, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);
        }
        return result;
    }

    /**
     * info is JSON for an IssueUpdateBean describing the Test Execution and results is JUnit XML;
     * the issue is created before the XML is read, and the parse-error return below does not
     * remove it.
     */
    @Override
    public ImportResult importJUnitJson(InputStreamReader results, InputStreamReader info, UriInfo context)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        ImportResult importResult = new ImportResult(errors);
        BufferedReader reader = new BufferedReader(info);
        // Gson reads the whole info reader into an IssueUpdateBean, which createIssue turns into
        // input parameters through the assembler.
        IssueUpdateBean bean = jsonParser.fromJson(reader, IssueUpdateBean.class);

        Issue newIssue = createIssue(bean, context, errors);

        // createIssue has already copied the failure reasons into errors, so the returned
        // ImportResult carries them with no issue set.
        if (newIssue == null) {
            logger.error("Error Creating TEst Execution from Json File");
            return importResult;
        }

        ExecutionResultBean executionResultBean = null;

        BufferedInputStream reset = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Buffers the entire results reader in memory; IOUtils.copy from a Reader to an
            // OutputStream encodes the characters with the platform default charset before the XML
            // parser decodes the bytes again.
            IOUtils.copy(results, baos);
            byte[] bytes = baos.toByteArray();

            InputStream input = new ByteArrayInputStream(bytes);
            reset = new BufferedInputStream(input);
            reset.mark(Integer.MAX_VALUE);
            try
            {
                // The new issue's project key is passed as the key argument to the JUnit
                // converter.
                executionResultBean = readJUnitBean(reset, newIssue.getProjectObject().getKey());
            }
            catch (JAXBException e)
            {
                // JAXBException covers both unmarshalling failures and XML reader creation
                // failures, which createSafeXmlReader rewraps.
                logger.error("Error de-serializing execution results file from JUnit format.", e);
                errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.parsing-result"));
                return importResult;
            }
        }catch (IOException e) {
            logger.error("Error copying the InputStream to ByteArrayOutputStream",e);
        } finally {
            if (reset != null) {
                try {
                    reset.close();
                } catch (IOException e) {
                }
            }
        }

        // Pinning the bean to the new issue's key makes processExecutionResult's key-match check
        // pass and sends validateAndImport down the update path instead of creating a second
        // execution.
        executionResultBean.setTestExecutionKey(newIssue.getKey());
        // No file name is passed, and none is needed for a default summary because the execution
        // key is already set.
        return processExecutionResult(newIssue, executionResultBean, null, null, null, null, null, errors);
    }

    /**
     * Same flow as importJUnitJson, but the XML is read as NUnit v3 and, failing that, as NUnit
     * v2.
     */
    @Override
    public ImportResult importNUnitJson(InputStreamReader results, InputStreamReader info, UriInfo context)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        ImportResult importResult = new ImportResult(errors);
        BufferedReader reader = new BufferedReader(info);
        IssueUpdateBean bean = jsonParser.fromJson(reader, IssueUpdateBean.class);

        Issue newIssue = createIssue(bean, context, errors);

        if (newIssue == null) {
            logger.error("Error Creating TEst Execution from Json File");
            return importResult;
        }

        ExecutionResultBean executionResultBean = null;

        BufferedInputStream reset = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copy(results, baos);
            byte[] bytes = baos.toByteArray();

            InputStream input = new ByteArrayInputStream(bytes);
            reset = new BufferedInputStream(input);
            reset.mark(Integer.MAX_VALUE);
            try
            {
                // Any exception from the v3 reader, including a ClassCastException from an
                // unexpected root element, sends the bytes to the v2 reader.
                executionResultBean = readNUnitV3Bean(reset, newIssue.getProjectObject().getKey());
            }
            // Try NUnit V2
            catch (Exception e)
            {
                logger.error("Error de-serializing execution results file from JUnit format. Trying NUnit v2.x format...", e);
                try
                {
                    // A fresh stream over the same bytes is built because the v3 attempt has
                    // consumed the previous one.
                    reset = new BufferedInputStream(new ByteArrayInputStream(bytes));
                    reset.mark(Integer.MAX_VALUE);
                    executionResultBean = readNUnitV2Bean(reset, newIssue.getProjectObject().getKey());
                }
                catch (Exception exc)
                {
                    logger.error("Error de-serializing execution results file from NUnit v2.x format.", exc);
                    errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.parsing-result"));
                    return importResult;
                }
            }
        }catch (IOException e) {
            logger.error("Error copying the InputStream to ByteArrayOutputStream",e);
        } finally {
            if (reset != null) {
                try {
                    reset.close();
                } catch (IOException e) {
                }
            }
        }

        executionResultBean.setTestExecutionKey(newIssue.getKey());
        return processExecutionResult(newIssue, executionResultBean, null, null, null, null, null, errors);
    }

    /**
     * Same flow as importJUnitJson, but the XML is read only as Robot Framework output.
     */
    @Override
    public ImportResult importRobotJson(InputStreamReader results, InputStreamReader info, UriInfo context)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        ImportResult importResult = new ImportResult(errors);
        BufferedReader reader = new BufferedReader(info);
        IssueUpdateBean bean = jsonParser.fromJson(reader, IssueUpdateBean.class);

        Issue newIssue = createIssue(bean, context, errors);

        if (newIssue == null) {
            logger.error("Error Creating Test Execution from Json File");
            return importResult;
        }

        ExecutionResultBean executionResultBean = null;

        BufferedInputStream reset = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copy(results, baos);
            byte[] bytes = baos.toByteArray();

            InputStream input = new ByteArrayInputStream(bytes);
            reset = new BufferedInputStream(input);
            reset.mark(Integer.MAX_VALUE);
            try
            {
                // Robot output is the only format tried; a JAXBException returns the parsing error
                // with the created issue left in place.
                executionResultBean = readRobotBean(reset, newIssue.getProjectObject().getKey());
            }
            catch (JAXBException e)
            {
                logger.error("Error de-serializing execution results file from Robot Framework format.", e);
                errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.parsing-result"));
                return importResult;
            }
        }catch (IOException e) {
            logger.error("Error copying the InputStream to ByteArrayOutputStream",e);
        } finally {
            if (reset != null) {
                try {
                    reset.close();
                } catch (IOException e) {
                }
            }
        }

        executionResultBean.setTestExecutionKey(newIssue.getKey());
        return processExecutionResult(newIssue, executionResultBean, null, null, null, null, null, errors);
    }

    /**
     * The bean is already built, so no parsing happens and the error collection starts empty;
     * processExecutionResult may still add default info when the bean has neither info nor an
     * execution key.
     */
    @Override
    public ImportResult importBean(ExecutionResultBean bean)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        return processExecutionResult(null, bean, null, null, null,
                                      null, null, errors);
    }

    /**
     * results holds a JSON array of Cucumber features and is parsed before the issue is created;
     * info holds the IssueUpdateBean for the Test Execution.
     */
    @Override
    public ImportResult importCucumberJson(InputStreamReader results, InputStreamReader info, UriInfo context)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        ImportResult importResult = new ImportResult(errors);
        BufferedReader reader = new BufferedReader(results);
        FeatureBean[] featureBeans = jsonParser.fromJson(reader, FeatureBean[].class);

        BufferedReader reader2 = new BufferedReader(info);
        IssueUpdateBean bean2 = jsonParser.fromJson(reader2, IssueUpdateBean.class);

        Issue newIssue = createIssue(bean2, context, errors);

        if (newIssue == null) {
            logger.error("Error Creating Test Execution from Json File");
            return importResult;
        }

        // The converted bean is pinned to the created issue's key, which routes the import to
        // updateExistingExecution.
        ExecutionResultBean executionResultBean = cucumberConverter.convert(featureBeans);
        executionResultBean.setTestExecutionKey(newIssue.getKey());
        return processExecutionResult(newIssue, executionResultBean, null, null, null, null, null, errors);
    }

    /**
     * Creates a new issue. If created successfully then the newly created issue is returned,
     * otherwise errors will be stored.
     * @param bean IssueUpdateBean with all the parameters needed for creating an issue
     * @param context URL Context
     * @return The newly created issue, or null in case of failure.
     */
    private Issue createIssue(final IssueUpdateBean bean, final UriInfo context, ErrorCollection errors)
    {
        // Creation runs as the logged-in user; each of the three stages below (assembling,
        // validating, creating) stops at its first failure and copies that stage's errors into
        // errors.
        final ApplicationUser user = UserUtil.getLoggedInUser();

        final IssueInputParametersResult issueParameters = inputParametersAssembler.assemble(bean,context);

        if (issueParameters.getErrorCollection().hasAnyErrors()) {
            copyErrors(errors, issueParameters.getErrorCollection());
            return null;
        }

        final IssueInputParameters parameters = issueParameters.getParameters();

        // Validation is separate from creation so that invalid parameters never create an issue.
        final IssueService.CreateValidationResult result = issueService.validateCreate(user, parameters);
        if (!result.isValid()) {
            copyErrors(errors, result.getErrorCollection());
            return null;
        }

        final IssueService.IssueResult createResult = issueService.create(user, result);

        if (!createResult.isValid()) {
            copyErrors(errors, createResult.getErrorCollection());
            return null;
        }

        return createResult.getIssue();
    }

    /**
     * Field errors are copied as they are; general messages are turned into field errors under
     * generated keys, e.g. messages "A" and "B" become error_message_1 → "A" and error_message_2 →
     * "B". The counter gives every message its own key, so duplicate texts cannot collide in
     * toMap, and it is an AtomicInteger because the lambda can only capture an effectively final
     * reference.
     */
    private void copyErrors(ErrorCollection target, ErrorCollection source) {
        if (source == null|| target == null)
            return;

        target.addErrors(source.getErrors());
        if (!CollectionUtils.isEmpty(source.getErrorMessages())) {
            AtomicInteger counter = new AtomicInteger(1);
            target.addErrors(source
                    .getErrorMessages()
                    .stream()
                    .collect(Collectors
                            .toMap(e -> "error_message_" + counter.getAndIncrement(), e -> e)));
        }
    }

    /**
     * These are the Cucumber FeatureBean type and are converted with the Cucumber converter;
     * importBehaveFeatureBeans takes the Behave bean type.
     */
    @Override
    public ImportResult importBehaveBeans(FeatureBean... featureBeans)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        ExecutionResultBean bean = cucumberConverter.convert(featureBeans);
        return processExecutionResult(null, bean, null, null, null, null, null, errors);
    }

    /**
     * Same flow as importCucumberJson, but results is parsed into the Behave FeatureBean type and
     * converted by behaveConverter.
     */
    @Override
    public ImportResult importBehaveJson(InputStreamReader results, InputStreamReader info, UriInfo context)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        ImportResult importResult = new ImportResult(errors);
        BufferedReader reader = new BufferedReader(results);
        com.soldara.raven.beans.behave.FeatureBean[] featureBeans = jsonParser.fromJson(reader,
                                                                                       com.soldara.raven.beans.behave.FeatureBean[].class);

        BufferedReader reader2 = new BufferedReader(info);
        IssueUpdateBean bean2 = jsonParser.fromJson(reader2, IssueUpdateBean.class);

        Issue newIssue = createIssue(bean2, context, errors);

        if (newIssue == null) {
            logger.error("Error Creating TEst Execution from Json File");
            return importResult;
        }

        ExecutionResultBean executionResultBean = behaveConverter.convert(featureBeans);
        executionResultBean.setTestExecutionKey(newIssue.getKey());
        return processExecutionResult(newIssue, executionResultBean, null, null, null, null, null, errors);
    }

    /**
     * Converts Behave beans directly and imports them with no target issue, like importBean.
     */
    @Override
    public ImportResult importBehaveFeatureBeans(com.soldara.raven.beans.behave.FeatureBean... featureBeans)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        ExecutionResultBean bean = behaveConverter.convert(featureBeans);
        return processExecutionResult(null, bean, null, null, null, null, null, errors);
    }

    /**
     * Order matters: duplicates are pruned, the pruned bean is validated, and only a bean with no
     * validation errors reaches the update or create step, so a validation failure writes nothing
     * to Jira. It uses its own ErrorCollection, separate from the one processExecutionResult
     * received, and errors raised while writing, such as a missing version or a failed transition,
     * land there.
     */
    private ImportResult validateAndImport(ExecutionResultBean bean)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        ImportResult importResult = new ImportResult(errors);

        // Parse ExecutionResultBean to create Test Execution and tests.

        // Removes any Test Runs with same test keys.
        List<TestRunBean> testRunBeans = removeDuplicateTests(bean.getTests());

        // Also covers a null or empty test list, since removeDuplicateTests returns an empty list
        // for both.
        if (testRunBeans.isEmpty()) {
            errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.no-tests"), ErrorCollection.Reason.VALIDATION_FAILED);
            return importResult;
        }
        // removeIf compares by identity, so the bean's own list keeps exactly the first entry for
        // each key plus every keyless entry; importWithMetadata iterates this pruned list
        // afterwards. The list returned by getTests must be mutable for removeIf to work.
        bean.getTests().removeIf(t -> testRunBeans.stream().noneMatch(f -> f == t));

        // validate test.
        validateExecutionResult(bean, errors);
        // Any validation error stops here, before an issue or test run is written.
        if (errors.hasAnyErrors()) {
            return importResult;
        }

        // Update or create the Test Execution issue.
        Issue execution;
        // A key, whether from the file, the target issue or a freshly created issue, means update;
        // no key means a new Test Execution is created.
        if (bean.getTestExecutionKey() != null)
            execution = updateExistingExecution(bean, errors);
        else
            execution = createNewExecution(bean, errors);

        if (execution != null)
        {
            // The helper's default transition runs only when no action is named; a named action is
            // applied inside updateExistingExecution or createExecutionIssue through
            // transitionToAction instead.
            if ((bean.getActionName() == null || bean.getActionName().trim().isEmpty())) {
                workflowHelper.transitionIssueForExecution(execution.getId(), errors);

            }
            // The issue is recorded even when errors were added while writing test runs, so a
            // result can hold both an issue and errors.
            importResult.setIssue(execution);
        }

        return importResult;
    }

    /**
     * Checks come before any change to the bean: an earlier error, a missing bean or a key
     * mismatch returns without touching it. Only then are default info, metadata overrides and the
     * target issue key applied, in that order, before validateAndImport.
     */
    private ImportResult processExecutionResult(Issue issue, ExecutionResultBean executionResultBean,
            String project, List<String> environments, String revision, String version, String fileName, ErrorCollection errors)
    {
        ImportResult importResult = new ImportResult(errors);
        // Errors from parsing or createIssue end the import here, with no execution written.
        if (errors.hasAnyErrors())
        {
            return importResult;
        }
        // Check if ExecutionResultBean is correctly loaded
        if (executionResultBean == null)
        {
            // A null bean covers an unknown extension, a file that no reader accepted, and readers
            // that return null without throwing.
            errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.parsing-result"));
            logger.error("Error parsing results file");
            return importResult;
        }
        // A file that names one Test Execution cannot be imported into another issue; e.g. file
        // key "EX-2" with target issue "EX-1" returns the key-not-match error.
        if (executionResultBean.getTestExecutionKey() != null &&
                issue != null &&
                !issue.getKey().equals(executionResultBean.getTestExecutionKey()))
        {
            errors.addErrorMessage(
                i18nHelper.getText("import-exec-results.error.key-not-match",
                executionResultBean.getTestExecutionKey(), issue.getKey()));
            logger.error("The automated results file references Test Execution issue '" + executionResultBean.getTestExecutionKey() +
                "' and the current issue key is '" + issue.getKey() + "'");
            return importResult;
        }
        // Default info is only created when nothing identifies the execution; e.g. fileName
        // "report.json" gives the summary "Execution results - report.json - [<current epoch
        // millis>]", and start and finish are both set to the same formatted current time.
        if (executionResultBean.getInfo() == null && executionResultBean.getTestExecutionKey() == null && issue == null)
        {
            TestExecutionInfoBean infoBean = new TestExecutionInfoBean();
            if (fileName != null)
            {
                infoBean.setSummary("Execution results - " + fileName + " - [" + System.currentTimeMillis() + "]");
            } else
            {
                infoBean.setSummary("Execution results [" + System.currentTimeMillis() + "]");
            }
            infoBean.setDescription("Execution results imported from external source");
            // The logged-in user becomes the info user, which createExecutionIssue later looks up
            // as the assignee.
            infoBean.setUser(UserUtil.getLoggedInUser().getName());
            String now = RavenDateFormatter.getInstance().format(new Date());
            infoBean.setStart(now);
            infoBean.setFinishDate(now);
            executionResultBean.setInfo(infoBean);
        }
        // Each of project, revision, version and environments overrides the info value when
        // supplied, creating an info bean holding only that field if none exists yet; later blocks
        // then set their fields on that same bean.
        if (project != null)
        {
            if (executionResultBean.getInfo() == null)
            {
                TestExecutionInfoBean infoBean = new TestExecutionInfoBean();
                infoBean.setProject(project);
                executionResultBean.setInfo(infoBean);
            } else
            {
                executionResultBean.getInfo().setProject(project);
            }

        }
        if (revision != null)
        {
            if (executionResultBean.getInfo() == null)
            {
                TestExecutionInfoBean infoBean = new TestExecutionInfoBean();
                infoBean.setRevision(revision);
                executionResultBean.setInfo(infoBean);
            } else
            {
                executionResultBean.getInfo().setRevision(revision);
            }
        }
        if (version != null)
        {
            if (executionResultBean.getInfo() == null)
            {
                TestExecutionInfoBean infoBean = new TestExecutionInfoBean();
                infoBean.setVersion(version);
                executionResultBean.setInfo(infoBean);
            } else
            {
                executionResultBean.getInfo().setVersion(version);
            }
        }
        // An empty list is treated like null, so the file's own environments remain.
        if (environments != null && !environments.isEmpty())
        {
            if (executionResultBean.getInfo() == null)
            {
                TestExecutionInfoBean infoBean = new TestExecutionInfoBean();
                infoBean.setTestEnvironments(environments);
                executionResultBean.setInfo(infoBean);
            } else
            {
                executionResultBean.getInfo().setTestEnvironments(environments);
            }
        }
        // Runs last, after the mismatch check has compared the file's key with the issue; from
        // here on a target issue turns the import into an update.
        if (executionResultBean.getTestExecutionKey() == null && issue != null)
        {
            executionResultBean.setTestExecutionKey(issue.getKey());
        }

        return validateAndImport(executionResultBean);
    }

    /**
     * Extension matching is case-insensitive: "Results.JSON" yields ".json". A name with no dot,
     * or whose only dot is its first character such as ".json", returns null with no error added,
     * as does an extension matching no parser.
     */
    private ExecutionResultBean parseByFileName(InputStream input, String key, String fileName, ErrorCollection errors)
    {
        int dotIndex = fileName.lastIndexOf('.');
        ExecutionResultBean bean = null;
        if (dotIndex > 0)
        {
            String extension = fileName.toLowerCase().substring(dotIndex);
            if (extension.equalsIgnoreCase(JSON_EXTENSION))
            {
                bean = parseJsonStream(input, errors);
            } else if (extension.equalsIgnoreCase(XML_EXTENSION))
            {
                bean = parseXmlStream(key, input, errors);
            } else if (ARCHIVE_EXTENSIONS.contains(extension)) {
                bean = parseZipArchive(input, errors);
            }
        }
        return bean;
    }

    /**
     * Tries three JSON shapes on one buffered stream: Cucumber, then Behave only if Cucumber
     * threw, then a directly serialized ExecutionResultBean only if Behave also threw and nothing
     * was read. A reader that returns null without throwing, as for an empty feature array, ends
     * the chain with a null bean.
     */
    private ExecutionResultBean parseJsonStream(InputStream input, ErrorCollection errors)
    {
        BufferedInputStream reset = null;
        ExecutionResultBean bean = null;
        try
        {
            reset = new BufferedInputStream(input);
            // Marking with Integer.MAX_VALUE lets reset() rewind to the start however much a
            // failed reader consumed, at the cost of BufferedInputStream keeping the whole input
            // in memory.
            reset.mark(Integer.MAX_VALUE);
            try
            {
                bean = readCucumberBean(reset);
            }
            // Try the Behave serialization
            catch (Exception e)
            {
                try
                {
                    logger.error("Error de-serializing execution results file from Cucumber format. Trying Behave format...", e);
                    // Rewinds to the mark so the Behave reader sees the input from its first byte.
                    reset.reset();
                    bean = readBehaveBean(reset);
                }
                catch (IOException e1)
                {
                    // A failed rewind is recorded with the full stack trace as the error text, and
                    // no further format is tried.
                    errors.addError("Error resetting reader", ExceptionUtils.getFullStackTrace(e1));
                    logger.error("Error resetting reader", e1);
                }
                // Try the Xray out of the box format
                catch (Exception xe)
                {
                    logger.error("Error reading behave ",xe);
                    try
                    {
                        // check if not yet read
                        if (bean == null)
                        {
                            logger.error("Error de-serializing execution results file from Cucumber and Behave format. Trying Xray custom format...");
                            reset.reset();
                            bean = readXrayBean(reset);
                        }
                    }
                    catch (IOException e2)
                    {
                        errors.addError("Error resetting reader", ExceptionUtils.getFullStackTrace(e2));
                        logger.error("Error resetting reader", e2);
                    }
                    catch (Exception e3)
                    {
                        // Only the failure of the last format adds a parsing error to errors; the
                        // earlier failures are just logged.
                        errors.addError("Error de-serializing execution results file", ExceptionUtils.getFullStackTrace(e3));
                        logger.error("Error de-serializing execution results file", e3);
                    }
                }
            }

        } finally
        {
            // Closing the buffer also closes the caller's input stream beneath it.
            if (reset != null)
                try
                {
                    reset.close();
                } catch (IOException e)
                {
                }
        }
        return bean;
    }

    /**
     * Every parse failure here is only logged and none is added to errors, so a file that no
     * reader accepts leaves the bean null and processExecutionResult reports the generic parsing
     * error.
     */
    private ExecutionResultBean parseXmlStream(String key, InputStream input, ErrorCollection errors)
    {
        BufferedInputStream reset = null;
        ExecutionResultBean bean = null;
        try
        {
            // XML is copied to a byte array so every fallback can read a fresh stream over the
            // same bytes instead of relying on reset.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copy(input, baos);
            byte[] bytes = baos.toByteArray();

            InputStream reader = new ByteArrayInputStream(bytes);
            reset = new BufferedInputStream(reader);
            reset.mark(Integer.MAX_VALUE);
            try
            {
                // Order is JUnit, NUnit v3, NUnit v2, Robot, each tried only if the one before
                // threw; readJUnitBean returns null for an unknown root without throwing, which
                // ends the chain with no bean.
                bean = readJUnitBean(reset, key);
            }
            // Try NUnit
            catch (Exception e)
            {
                logger.error("Error de-serializing execution results file from JUnit format. Trying NUnit format...", e);
                try
                {
                    // Each fallback rebuilds the stream from bytes because the failed attempt
                    // consumed the previous one.
                    reader = new ByteArrayInputStream(bytes);
                    reset = new BufferedInputStream(reader);
                    reset.mark(Integer.MAX_VALUE);
                    bean = readNUnitV3Bean(reset, key);
                }
                // Try NUnit V2
                catch (Exception exc)
                {
                    logger.error("Error de-serializing execution results file from NUnit v3.x format.", exc);
                    try
                    {
                        reader = new ByteArrayInputStream(bytes);
                        reset = new BufferedInputStream(reader);
                        reset.mark(Integer.MAX_VALUE);
                        bean = readNUnitV2Bean(reset, key);
                    }
                    catch (Exception exc2)
                    {
                        logger.error("Error de-serializing execution results file from NUnit v2.x format. Trying Robot format", exc2);
                        try
                        {
                            reader = new ByteArrayInputStream(bytes);
                            reset = new BufferedInputStream(reader);
                            reset.mark(Integer.MAX_VALUE);
                            bean = readRobotBean(reset, key);
                        }
                        catch (Exception exc3)
                        {
                            logger.error("Error de-serializing execution results file from Robot output format.", exc3);
                        }

                    }
                }
            }

        }
        catch (IOException e) {
            // A copy failure also leaves the bean null, reported later as a parsing error.
            logger.error("Error copying the InputStream to ByteArrayOutputStream",e);
        }
        finally
        {
            if (reset != null)
                try
                {
                    reset.close();
                } catch (IOException e)
                {
                }
        }
        return bean;
    }

    /**
     * Reads only the .json entries of the archive, each as an array of Cucumber features, and
     * converts the features from all entries together into one bean.
     */
    private ExecutionResultBean parseZipArchive(InputStream archive, ErrorCollection errors) {

        List<FeatureBean> features = new ArrayList<>();

        ZipInputStream zin = null;
        // Read the Cucumber JSON reports contained in the archive
        try {
            zin = new ZipInputStream(new BufferedInputStream(archive));
            ZipEntry entry;
            while((entry = zin.getNextEntry())!=null) {

                // Directory entries have no content to parse.
                if(entry.isDirectory()) {
                    continue;
                }
                logger.debug("Extracting: " +entry);
                String entryName = entry.getName();
                if (entryName.toLowerCase().endsWith(JSON_EXTENSION)) {
                    // Consume JSON into List<FeatureBean>
                    FeatureBean[] featureBeans = readFeatureBeans(zin);
                    // An entry holding an empty array or JSON null adds no features.
                    if (featureBeans != null && featureBeans.length > 0) {
                        for (FeatureBean f : featureBeans) {
                            // The context is the entry name without ".json", e.g.
                            // "reports/login.json" becomes "reports/login".
                            f.setContext(entryName.substring(0, entryName.length() - JSON_EXTENSION.length()));
                            features.add(f);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure stops reading further entries and is recorded in errors; the features
            // gathered before it are still converted below.
            errors.addError("Error processing execution results file", ExceptionUtils.getFullStackTrace(e));
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (zin != null) {
                    zin.close();
                }
            } catch (IOException e)
            {
            }
        }

        // Runs even when errors were recorded; processExecutionResult then returns on those errors
        // before the bean is used.
        return cucumberConverter.convert(features.toArray(new FeatureBean[features.size()]));
    }

    /**
     * Reads from the zip stream, whose reads end at the current entry's end; the reader is left
     * open because closing it would close the zip stream and end the loop over entries.
     */
    private FeatureBean[] readFeatureBeans(InputStream input) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        return jsonParser.fromJson(reader, FeatureBean[].class);
    }

    /**
     * Returns null for a null or empty feature array, e.g. input "[]", without throwing, so
     * parseJsonStream tries no other format.
     */
    private ExecutionResultBean readCucumberBean(InputStream input)
    {
        ExecutionResultBean bean = null;
        // An InputStreamReader without a charset decodes with the platform default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        FeatureBean[] featureBeans = jsonParser.fromJson(reader, FeatureBean[].class);
        if (featureBeans != null && featureBeans.length > 0)
        {
            bean = cucumberConverter.convert(featureBeans);
        }
        return bean;
    }

    /**
     * Same shape as readCucumberBean, but with the Behave feature type and converter.
     */
    private ExecutionResultBean readBehaveBean(InputStream input)
    {
        ExecutionResultBean bean = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        com.soldara.raven.beans.behave.FeatureBean[] featureBeans = jsonParser.fromJson(reader,
                                                                                       com.soldara.raven.beans.behave.FeatureBean[].class);
        if (featureBeans != null && featureBeans.length > 0)
        {
            bean = behaveConverter.convert(featureBeans);
        }
        return bean;
    }

    /**
     * Takes the input as an ExecutionResultBean serialized directly, with no converter; Gson
     * ignores JSON fields the bean lacks, so a document in another format can parse into a mostly
     * empty bean without throwing.
     */
    private ExecutionResultBean readXrayBean(InputStream input)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        return jsonParser.fromJson(reader, ExecutionResultBean.class);
    }

    // XML readers with DTDs and external entities disabled
    private static XMLInputFactory createSafeXmlInputFactory()
    {
        // A new factory per call, so these two settings apply only to the reader created from it.
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    /**
     * Wraps XMLStreamException in JAXBException so callers deal with a single checked exception
     * for reader creation and unmarshalling.
     */
    private static XMLStreamReader createSafeXmlReader(InputStream input) throws JAXBException
    {
        try
        {
            return createSafeXmlInputFactory().createXMLStreamReader(input);
        }
        catch (XMLStreamException e)
        {
            throw new JAXBException(e);
        }
    }

    /**
     * This overload serves readRobotBean, which decodes the bytes into characters itself before
     * the XML reader sees them.
     */
    private static XMLStreamReader createSafeXmlReader(Reader input) throws JAXBException
    {
        try
        {
            return createSafeXmlInputFactory().createXMLStreamReader(input);
        }
        catch (XMLStreamException e)
        {
            throw new JAXBException(e);
        }
    }

    /**
     * A new JAXBContext is built on every call. The root may be a report wrapping suites or a
     * single suite; any other root returns null without throwing, which ends parseXmlStream's
     * fallback chain.
     */
    private ExecutionResultBean readJUnitBean(InputStream input, String key) throws JAXBException
    {
        JAXBContext jaxbContext = JAXBContext.newInstance(ReportBean.class);
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        Object results = jaxbUnmarshaller.unmarshal(createSafeXmlReader(input));
        // try first ReportBean
        if (results instanceof ReportBean)
        {
            logger.debug("De-serializing execution results file using ReportBean as root element.");
            List<TestSuiteBean> testSuiteBeanList = ((ReportBean) results).getTestSuites();
            TestSuiteBean[] testSuiteBeanArray = testSuiteBeanList.toArray(new TestSuiteBean[testSuiteBeanList.size()]);
            return junitConverter.convert(key, testSuiteBeanArray);
        }
        // try TestSuiteBean
        else if (results instanceof TestSuiteBean)
        {
            logger.debug("De-serializing execution results file using TestSuiteBean as root element.");
            TestSuiteBean suite = (TestSuiteBean) results;
            return junitConverter.convert(key, suite);
        }
        return null;

    }

    private ExecutionResultBean readNUnitV2Bean(InputStream input, String key) throws JAXBException
    {
        JAXBContext jaxbContext = JAXBContext.newInstance(TestResultsBean.class);
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        // The cast throws ClassCastException when the root is of another type; parseXmlStream and
        // importNUnitJson catch it as a generic Exception and move on.
        TestResultsBean results = (TestResultsBean) jaxbUnmarshaller.unmarshal(createSafeXmlReader(input));
        List<com.soldara.raven.beans.nunit.TestSuiteBean> testSuiteBeanList = results.getTestSuites();
        com.soldara.raven.beans.nunit.TestSuiteBean[] testSuiteBeanArray = testSuiteBeanList
            .toArray(new com.soldara.raven.beans.nunit.TestSuiteBean[testSuiteBeanList.size()]);
        return nunitConverter.convert(key, NUNIT_V2_VERSION, testSuiteBeanArray);
    }

    private ExecutionResultBean readNUnitV3Bean(InputStream input, String key) throws JAXBException
    {
        JAXBContext jaxbContext = JAXBContext.newInstance(com.soldara.raven.beans.nunit.TestRunBean.class);
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        // Same cast rule as the v2 reader, with the v3 root type.
        com.soldara.raven.beans.nunit.TestRunBean results = (com.soldara.raven.beans.nunit.TestRunBean) jaxbUnmarshaller
            .unmarshal(createSafeXmlReader(input));
        List<com.soldara.raven.beans.nunit.TestSuiteBean> testSuiteBeanList = results.getTestSuites();
        com.soldara.raven.beans.nunit.TestSuiteBean[] testSuiteBeanArray = testSuiteBeanList
            .toArray(new com.soldara.raven.beans.nunit.TestSuiteBean[testSuiteBeanList.size()]);
        return nunitConverter.convert(key, NUNIT_V3_VERSION, testSuiteBeanArray);
    }

    /**
     * Wraps the bytes in an InputStreamReader using the platform default charset, so decoding is
     * done before parsing and the XML reader gets characters, not bytes.
     */
    private ExecutionResultBean readRobotBean(InputStream input, String key) throws JAXBException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));

        JAXBContext jaxbContext = JAXBContext.newInstance(RobotBean.class);
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        Object results = jaxbUnmarshaller.unmarshal(createSafeXmlReader(reader));
        // try RobotBean
        if (results instanceof RobotBean)
        {
            List<SuiteBean> suiteBeans = ((RobotBean)results).getSuites();
            SuiteBean[] suiteBeanArray = suiteBeans.toArray(new SuiteBean[suiteBeans.size()]);
            return robotConverter.convert(key, suiteBeanArray);
        }
        // A root that is not a RobotBean is logged and null is returned without throwing.
        logger.error("Error de-serializing execution results file using RobotBean as root element.");
        return null;
    }

    /**
     * Keeps the first entry for each test key, in order; entries with a null key never match, so
     * all of them are kept. E.g. keys [A, null, A, B, null] give [A, null, B, null].
     */
    private List<TestRunBean> removeDuplicateTests(List<TestRunBean> source)
    {
        List<TestRunBean> filteredTests = new ArrayList<>();
        if (source != null && !source.isEmpty())
        {
            for (TestRunBean t : source)
            {
                if (!containsTestKey(t.getTestKey(), filteredTests))
                {
                    filteredTests.add(t);
                }
            }
        }
        return filteredTests;
    }

    private boolean containsTestKey(String key, List<TestRunBean> tests)
    {
        for (TestRunBean t : tests)
        {
            if (key != null && key.equals(t.getTestKey()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The execution and project checks stop at their first error, while the per-test checks at the
     * end add an error for every bad test. All checks are made for the logged-in user.
     */
    private void validateExecutionResult(final ExecutionResultBean executionResultBean, ErrorCollection errors)
    {
        Issue issue = null;

        ApplicationUser user = UserUtil.getLoggedInUser();

        // if test execution key is informed, check if exists and if it's a valid issue
        if (executionResultBean.getTestExecutionKey() != null)
        {
            // test execution validations
            issue = issueManager.getIssueObject(executionResultBean.getTestExecutionKey());
            // A key naming no issue fails at once, without the later checks.
            if (issue == null)
            {
                errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.key-not-found",
                    executionResultBean.getTestExecutionKey()), ErrorCollection.Reason.VALIDATION_FAILED);
                return;
            }

            // Both the Test Execution type and its sub-task variant are accepted.
            if (issueTypeService.getIssueTypeDef(issue.getIssueType()) != RavenIssueType.TESTEXECUTION &&
                issueTypeService.getIssueTypeDef(issue.getIssueTypeObject()) != RavenIssueType.SUBTASKTESTEXECUTION)
            {
                errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.key-not-type-execution",
                    executionResultBean.getTestExecutionKey()), ErrorCollection.Reason.VALIDATION_FAILED);
                return;
            }

            // The user needs edit rights on the execution to add or update its runs.
            if (!permissionService.canEditTestExecution(issue))
            {
                errors.addErrorMessage(
                    i18nHelper.getText("import-exec-results.error.test-key-not-allowed-for-user", user.getDisplayName(),
                        executionResultBean.getTestExecutionKey()), ErrorCollection.Reason.VALIDATION_FAILED);
                return;
            }
        }

        // if info is provided, check the informed dates and the project
        if (executionResultBean.getInfo() != null)
        {
            // dates validations
            Project project = null;

            // The project from info may be empty; then the first test whose key resolves supplies
            // it.
            String targetProjetKey = executionResultBean.getInfo().getProject();

            // Dates are only checked when both are present: each must parse, and the finish may
            // equal but not precede the start, e.g. a start at 10:00 and a finish at 09:59 on the
            // same day fail with the date-span error.
            if (executionResultBean.getInfo().getStartDate() != null && executionResultBean.getInfo().getFinishDate() != null)
            {
                DateTime startDate = null, finishDate = null;

                try
                {
                    String dateString = executionResultBean.getInfo().getStartDate();
                    startDate = RavenDateFormatter.getInstance().parseDate(dateString);
                } catch (IllegalArgumentException e)
                {
                    errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.invalid-start-date"), ErrorCollection.Reason.VALIDATION_FAILED);
                    return;
                }

                try
                {
                    String dateString = executionResultBean.getInfo().getFinishDate();
                    finishDate = RavenDateFormatter.getInstance().parseDate(dateString);
                } catch (IllegalArgumentException e)
                {
                    errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.invalid-finish-date"), ErrorCollection.Reason.VALIDATION_FAILED);
                    return;
                }

                if (finishDate.isBefore(startDate))
                {
                    errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.invalid-date-span"), ErrorCollection.Reason.VALIDATION_FAILED);
                    return;
                }
            }

            // if project is not informed, try to get from the tests
            if (StringUtils.isEmpty(targetProjetKey))
            {
                project = findProjectFromTests(executionResultBean);
                if (project != null)
                {
                    targetProjetKey = project.getKey();
                }
            }
            // Runs only when info exists, so a bean with no info skips the project check; info
            // with no project and no resolvable test key fails with project-cannot-be-null.
            if (!validateProject(user, targetProjetKey, errors))
            {
                return;
            }
        }

        if (issue == null)
        {
            //Validate if tests to add exists and if the user can add them to test execution
            for (TestRunBean testRun : executionResultBean.getTests())
            {
                // Keyless tests are not checked here, since createTestIssue creates them later.
                if (testRun.getTestKey() != null)
                {
                    Issue testIssue = issueManager.getIssueObject(testRun.getTestKey());
                    if (testIssue == null)
                    {
                        errors.addErrorMessage(
                            i18nHelper.getText("import-exec-results.error.testkey-not-found", testRun.getTestKey()),
                            ErrorCollection.Reason.VALIDATION_FAILED);
                    } else
                    {
                        // validateTestIssue adds its own error; only a valid Test then has its
                        // example statuses checked.
                        if (validateTestIssue(testIssue, errors))
                        {
                            if (!hasValidExamples(testRun))
                            {
                                errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.invalid-test-run-example"),
                                    ErrorCollection.Reason.VALIDATION_FAILED);
                            }
                        }
                    }
                }
            }
        } else
        {
            //Validate if tests to add exists and if the user can add them to test execution
            for (TestRunBean testRun : executionResultBean.getTests())
            {
                if (testRun.getTestKey() != null)
                {
                    Issue testIssue = issueManager.getIssueObject(testRun.getTestKey());
                    if (testIssue == null)
                    {
                        errors.addErrorMessage(
                            i18nHelper.getText("import-exec-results.error.testkey-not-found", testRun.getTestKey()),
                            ErrorCollection.Reason.VALIDATION_FAILED);
                    } else
                    {
                        if (validateTestIssue(testIssue, errors))
                        {
                            if (!hasValidExamples(testRun))
                            {
                                errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.invalid-test-run-example"),
                                    ErrorCollection.Reason.VALIDATION_FAILED);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The project is found by key or, failing that, by name, and the user needs create-issue
     * permission in it; a project that cannot be found gives the same not-allowed error as missing
     * permission.
     */
    private boolean validateProject(ApplicationUser user, String targetProjetKey, ErrorCollection errors)
    {
        if (StringUtils.isBlank(targetProjetKey))
        {
            errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.project-cannot-be-null"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
            return false;
        }

        Project project = findProject(targetProjetKey);

        // 11 is the legacy "create issue" permission id
        if (project == null || !ComponentAccessor.getPermissionManager().hasPermission(11, project, user))
        {
            errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.user-not-allowed-to-create", user.getName()));
            return false;
        }

        return true;
    }

    /**
     * The issue must be of the Test type and the user must be allowed to execute it; the first
     * failing check adds its error and returns false.
     */
    private boolean validateTestIssue(Issue testIssue, ErrorCollection errors)
    {
        if (issueTypeService.getIssueTypeDef(testIssue.getIssueType()) != RavenIssueType.TEST)
        {
            errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.key-not-type-test", testIssue.getKey()), ErrorCollection.Reason.VALIDATION_FAILED);
            return false;
        }
        else if (!permissionService.canExecuteTest(testIssue))
        {
            errors.addErrorMessage(i18nHelper.getText("raven-admin-config.general.disallowed-execution-test-for-test-key.title",
                    testIssue.getKey()),
                    ErrorCollection.Reason.VALIDATION_FAILED);
            return false;
        }
        return true;
    }

    /**
     * Every example status must name a known status after upper-casing, e.g. "passed" is looked up
     * as "PASSED"; an empty examples list passes.
     */
    private boolean hasValidExamples(TestRunBean t)
    {
        return Iterables.all(t.getExamples(), this::isKnownTestRunStatus);
    }

    private boolean isKnownTestRunStatus(String s)
    {
        return testStatusManager.findStatus(s.toUpperCase()) != null;
    }

    /**
     * Updates the execution's own fields first, then for each test either resets and repopulates
     * its existing run or creates a new one, and finally applies any named workflow action. Tests
     * without a key are created as new Test issues; one that cannot be created is skipped, with
     * its errors left in errors.
     */
    private Issue updateExistingExecution(final ExecutionResultBean executionResultBean, final ErrorCollection errors)

    {
        final ApplicationUser user = UserUtil.getLoggedInUser();
        MutableIssue testExecution = issueManager.getIssueObject(executionResultBean.getTestExecutionKey());

        // update execution information
        updateExecutionIssue(executionResultBean, errors);

        // Collects each touched run for the single status event published after the loop.
        List<TestRunEntry> tre = new ArrayList<>();

        for (TestRunBean t : executionResultBean.getTests())

        {
            // get test issue if exists or create new one
            Issue testIssue;

            if (t.getTestKey() != null)
                testIssue = issueManager.getIssueObject(t.getTestKey());
            else
                testIssue = createTestIssue(t.getTestInfoBean(), errors);

            if (testIssue != null)
            {
                if (t.getTestInfoBean() != null)
                {

                    linkTests(testIssue, t.getTestInfoBean().getRequirementKeys());
                    // Link labels to the new test
                    addTestLabels(testIssue, t.getTestInfoBean().getLabels());
                }
                // Verify if test execution already has the test
                TestRun testRun = testRunManager.findTestRun(testExecution, testIssue);
                // An existing run for the same test is reset through testRunManager and
                // repopulated instead of a second run being created; the second reset receives
                // whether the file reported no results for it.
                if (testRun != null)
                {
                    testRunManager.resetTestRun(testRun, false, false);
                    testRunManager.resetTestRunResults(testRun, t.getResults().isEmpty());
                    testRun = populateTestRun(t, testRun, testExecution);
                    tre.add(new TestRunEntry(testRun, testIssue, testExecution));
                } else
                {
                    // otherwise, create a new TestRun entry
                    testRun = createTestRun(t, testExecution, testIssue);
                    tre.add(new TestRunEntry(testRun, testIssue, testExecution));
                }
            }
        }

        // One event carries every updated or created run, and it is published even when the array
        // is empty.
        eventPublisher.publish(new TestRunStatusUpdatedEvent(tre.stream().map(TestRunEntry::getTestRun).toArray(TestRun[]::new)));

        // The named action is applied after all runs are written, as the logged-in user.
        String action = executionResultBean.getActionName();
        if (action != null && !action.trim().isEmpty())
            transitionToAction(testExecution, action, user, errors);

        return testExecution;
    }

    /**
     * When the execution issue cannot be created, no runs are written and null is returned; the
     * status event is still published, with an empty array.
     */
    private Issue createNewExecution(final ExecutionResultBean executionResultBean, final ErrorCollection errors)
    {
        // Create IssueType = TestExecution
        Issue issue = createExecutionIssue(executionResultBean, errors);
        List<TestRunEntry> tre = new ArrayList<>();

        // Create the test runs, creating a Test issue for each result without a test key
        if (issue != null)
        {
            // Same per-test handling as updateExistingExecution, except that each run is new.
            for (TestRunBean t : executionResultBean.getTests())
            {
                Issue testIssue;
                if (t.getTestKey() != null)
                    testIssue = issueManager.getIssueObject(t.getTestKey());
                else
                    testIssue = createTestIssue(t.getTestInfoBean(), errors);
                if (testIssue != null)
                {
                    if (t.getTestInfoBean() != null)
                    {
                        linkTests(testIssue, t.getTestInfoBean().getRequirementKeys());
                        // Link labels to the new test
                        addTestLabels(testIssue, t.getTestInfoBean().getLabels());
                    }
                    TestRun testRun = createTestRun(t, issue, testIssue);
                    tre.add(new TestRunEntry(testRun, testIssue, issue));
                }

            }
        }
        eventPublisher.publish(new TestRunStatusUpdatedEvent(tre.stream().map(TestRunEntry::getTestRun).toArray(TestRun[]::new)));
        return issue;
    }

    /**
     * The manager's createTestRun returns a pair whose left element is the run; its results are
     * then reset with a flag saying whether the bean reported none (null counts as none) before
     * populateTestRun fills it.
     */
    private TestRun createTestRun(TestRunBean testRunBean, Issue testExecution, Issue test)
    {
        TestRun tr = testRunManager.createTestRun(testExecution, test, null).getLeft();
        testRunManager.resetTestRunResults(tr, testRunBean.getResults() == null || testRunBean.getResults().isEmpty());
        return populateTestRun(testRunBean, tr, testExecution);
    }

    /**
     * Looks up by current project key first and falls back to the project name, e.g. "Payments",
     * which is not a key, is tried as a name; null or empty returns null.
     */
    private Project findProject(final String key)
    {
        Project project = null;
        if (key != null && !key.isEmpty())
        {
            project = ComponentAccessor.getProjectManager().getProjectByCurrentKey(key);
            if (project == null)
            {
                project = ComponentAccessor.getProjectManager().getProjectObjByName(key);
            }
        }
        return project;
    }

    /**
     * Builds the Test Execution from info: project from info or from the first resolvable test,
     * assignee from info's user name or the logged-in user, fix version, revision, environments,
     * start and finish dates and Test Plan key. It then validates and creates the issue as the
     * logged-in user and applies any named action.
     */
    private Issue createExecutionIssue(final ExecutionResultBean executionResultBean, final ErrorCollection errors)
    {
        //If no project is set, take it from the first existing test
        Project project = findProject(executionResultBean.getInfo().getProject());
        if (project == null)
        {
            project = findProjectFromTests(executionResultBean);
        }
        final ApplicationUser user = UserUtil.getLoggedInUser();

        // A user name that matches no account falls back to the logged-in user.
        ApplicationUser assignee = userManager.getUser(executionResultBean.getInfo().getUser());
        if (assignee == null)
        {
            assignee = user;
        }

        final IssueInputParameters parameters = issueService.newIssueInputParameters();

        //Validate and set additional fields
        parameters.setSummary(executionResultBean.getInfo().getSummary());
        parameters.setDescription(executionResultBean.getInfo().getDescription());
        String version = executionResultBean.getInfo().getVersion();
        // A named version must exist in the chosen project; otherwise the method returns null
        // before anything is created.
        if (version != null && !version.trim().isEmpty())
        {
            Version fixedVersion = versionManager.getVersion(project.getId(), executionResultBean.getInfo().getVersion());
            if (fixedVersion == null)
            {
                errors.addErrorMessage("Can't find version for project '" + project.getName() + "' with name '"
                    + executionResultBean.getInfo().getVersion() + "'", ErrorCollection.Reason.VALIDATION_FAILED);
                return null;
            }
            parameters.setFixVersionIds(new Long[] { fixedVersion.getId() });
        }

        parameters.setAssigneeId(assignee.getName());
        parameters.setReporterId(user.getName());
        parameters.setProjectId(project.getId());
        final String testExecutionIssueTypeId = issueTypeService.getIssueType(RavenIssueType.TESTEXECUTION).getId();
        parameters.setIssueTypeId(testExecutionIssueTypeId);
        // Revision
        parameters.addCustomFieldValue(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION).getIdAsLong(),
            new String[] { executionResultBean.getInfo().getRevision() });
        // Environments
        parameters.addCustomFieldValue(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS).getIdAsLong(),
            executionResultBean.getInfo().getTestEnvironments().toArray(
                new String[executionResultBean.getInfo().getTestEnvironments().size()]));

        // Validate if the Start Date is present, otherwise use current date
        String strStartDate = executionResultBean.getInfo().getStartDate();

        // A missing date becomes the current time; a present one is parsed and re-formatted into
        // the date-time picker format the custom field takes.
        Date startDate = strStartDate != null ? RavenDateFormatter.getInstance().parseDate(strStartDate).toDate() : new Date();
        String startDateStr = RavenDateFormatter.getInstance().formatDateTimePicker(startDate);
        // StartDate
        parameters.addCustomFieldValue(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_START_DATE).getIdAsLong(),
            new String[] { startDateStr });

        // Validate if the Finish Date is present, otherwise use current date
        String strFinishDate = executionResultBean.getInfo().getFinishDate();

        Date finishDate = strFinishDate != null ? RavenDateFormatter.getInstance().parseDate(strFinishDate).toDate() : new Date();
        String finishDateStr = RavenDateFormatter.getInstance().formatDateTimePicker(finishDate);
        // FinishDate
        parameters.addCustomFieldValue(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_END_DATE).getIdAsLong(),
            new String[] { finishDateStr });

        // TestPlan Key
        if (executionResultBean.getInfo().getTestPlanKey() != null &&
                !executionResultBean.getInfo().getTestPlanKey().isEmpty())
        {
            parameters
                    .addCustomFieldValue(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PLAN).getIdAsLong(),
                            new String[]
                                    { executionResultBean.getInfo().getTestPlanKey() });
        }

        final IssueService.CreateValidationResult createResult = issueService.validateCreate(user, parameters);
        // Validation errors are merged into errors and nothing is created.
        if (createResult.getErrorCollection().hasAnyErrors())
        {
            errors.addErrorCollection(createResult.getErrorCollection());
            return null;
        }

        MutableIssue issueObject = issueService.create(user, createResult).getIssue();
        // assign issue to the correct user
        issueObject.setAssignee(assignee);
        // The assignee is also applied through a validated update after being set on the returned
        // object; an update that fails validation is skipped without an error.
        final IssueInputParameters newParameters = issueService.newIssueInputParameters();
        newParameters.setAssigneeId(assignee.getName());
        IssueService.UpdateValidationResult updateResult = issueService
            .validateUpdate(assignee, issueObject.getId(), newParameters);
        if (updateResult.isValid())
        {
            issueService.update(user, updateResult);
        }

        // Set the action if exists...

        String action = executionResultBean.getActionName();
        if (action != null && !action.trim().isEmpty())
        {
            transitionToAction(issueObject, action, user, errors);
        }
        return issueObject;
    }

    /**
     * Creates a Generic Test from the bean's summary, project key and generic definition, assigned
     * to and reported by the logged-in user; a missing project or a missing Generic test type
     * option returns null with an error.
     */
    private Issue createTestIssue(final TestInfoBean bean, final ErrorCollection errors)
    {
        final ApplicationUser user = UserUtil.getLoggedInUser();

        final IssueInputParameters parameters = issueService.newIssueInputParameters();
        parameters.setSummary(bean.getSummary());
        parameters.setReporterId(user.getName());

        // Check the Project key first
        Project project = findProject(bean.getProjectKey());
        if (project == null)
        {
            errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.project-cannot-be-null"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
            return null;
        }

        parameters.setAssigneeId(user.getName());
        parameters.setReporterId(user.getName());
        parameters.setProjectId(project.getId());

        final String testIssueTypeId = issueTypeService.getIssueType(RavenIssueType.TEST).getId();
        parameters.setIssueTypeId(testIssueTypeId);

        // Set Test type generic and store test definition in Test Path
        Options options = optionsManager
            .getOptions(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE).getRelevantConfig(new IssueContextImpl(null, (String) null)));

        Option selectedOption = null;
        // Scans the Test Type field's options in its global context and takes the first whose
        // value maps to Generic.
        for (Option option : options)
        {
            if (TestType.forValue(option.getValue()) == TestType.GENERIC)
            {
                selectedOption = option;
                break;
            }
        }

        if (selectedOption == null)
        {
            errors.addErrorMessage(i18nHelper
                .getText("import-service.create-new-test.no-test-type", TestType.GENERIC.getValue()));
            return null;
        }

        // The option is stored by its option id, the form a select field takes as input.
        parameters
            .addCustomFieldValue(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE).getIdAsLong(),
                new String[] { selectedOption.getOptionId().toString() });
        // The generic definition goes into the Test Path field.
        parameters.addCustomFieldValue(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PATH).getIdAsLong(),
            new String[] { bean.getGenericTestDefinition() });

        final IssueService.CreateValidationResult createResult = issueService.validateCreate(user, parameters);
        // Validation errors are merged into errors and no Test is created, so the caller skips
        // this test.
        if (createResult.getErrorCollection().hasAnyErrors())
        {
            errors.addErrorCollection(createResult.getErrorCollection());
            return null;
        }

        MutableIssue issueObject = issueService.create(user, createResult).getIssue();
        // assign issue to the correct user
        issueObject.setAssignee(user);
        // Same follow-up assignee update as for the execution, here for the logged-in user.
        final IssueInputParameters newParameters = issueService.newIssueInputParameters();
        newParameters.setAssigneeId(user.getName());
        IssueService.UpdateValidationResult updateResult = issueService
            .validateUpdate(user, issueObject.getId(), newParameters);
        if (updateResult.isValid())
        {
            issueService.update(user, updateResult);
        }
        return issueObject;
    }

    /**
     * Sends only values that differ from the issue, so unchanged fields cause no edit; a missing
     * info bean or issue returns null with nothing changed.
     */
    private Issue updateExecutionIssue(final ExecutionResultBean executionResultBean, final ErrorCollection errors)
    {
        TestExecutionInfoBean infoBean = executionResultBean.getInfo();
        if (infoBean == null)
            return null;

        Issue issue = issueManager.getIssueObject(executionResultBean.getTestExecutionKey());
        if (issue == null)
            return null;

        final IssueInputParameters parameters = issueService.newIssueInputParameters();

        Project project = issue.getProjectObject();
        // if version provided, check if the change makes sense
        String version = executionResultBean.getInfo().getVersion();
        // An unknown version is recorded as NOT_FOUND but, unlike on creation, the update
        // continues with the other fields.
        if (version != null && !version.trim().isEmpty())
        {
            Version fixedVersion = versionManager.getVersion(project.getId(),
                executionResultBean.getInfo().getVersion());
            if (fixedVersion == null)
            {
                errors
                    .addErrorMessage("Can't find version for project '" + project.getName() + "' with name '"
                        + executionResultBean.getInfo().getVersion() + "'", ErrorCollection.Reason.NOT_FOUND);
            } else
            {
                // Fix versions are replaced unless the issue already has exactly this one version,
                // e.g. an issue with versions {1.0, 2.0} and file version 2.0 ends up with {2.0}.
                if (!(issue.getFixVersions().size() == 1 && issue.getFixVersions().contains(fixedVersion)))
                {
                    parameters.setFixVersionIds(new Long[] { fixedVersion.getId() });
                }
            }
        }

        if (infoBean.getSummary() != null && !infoBean.getSummary().equals(issue.getSummary()))
            parameters.setSummary(infoBean.getSummary());

        if (infoBean.getDescription() != null && !infoBean.getDescription().equals(issue.getDescription()))
            parameters.setDescription(infoBean.getDescription());

        // Environments are sent whenever present, even when unchanged.
        if (infoBean.getTestEnvironments() != null)
        {
            parameters.addCustomFieldValue(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS).getId(),
                infoBean.getTestEnvironments().toArray(new String[infoBean.getTestEnvironments().size()]));
        }

        // The revision is sent only when its text differs from the stored value.
        if (infoBean.getRevision() != null)
        {
            if (!infoBean.getRevision()
                .equals(issue.getCustomFieldValue(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION))))
            {
                parameters.addCustomFieldValue(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION).getIdAsLong(),
                    new String[]
                        { infoBean.getRevision() });
            }
        }

        if (infoBean.getStartDate() != null)
        {
            // The parsed date is compared with the stored field value and is only sent,
            // re-formatted for the date-time picker, when they differ.
            Date dateValue = RavenDateFormatter.getInstance().parseDate(infoBean.getStartDate()).toDate();
            if (!dateValue
                .equals(issue.getCustomFieldValue(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_START_DATE))))
            {
                String dateStr = RavenDateFormatter.getInstance().formatDateTimePicker(
                    RavenDateFormatter.getInstance().parseDate(infoBean.getStartDate()).toDate());

                parameters.addCustomFieldValue(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_START_DATE).getIdAsLong(),
                    new String[] { dateStr });
            }
        }

        if (infoBean.getFinishDate() != null)
        {
            Date dateValue = RavenDateFormatter.getInstance().parseDate(infoBean.getFinishDate()).toDate();
            if (!dateValue.equals(issue.getCustomFieldValue(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_END_DATE))))
            {
                String dateStr = RavenDateFormatter.getInstance().formatDateTimePicker(
                    RavenDateFormatter.getInstance().parseDate(infoBean.getFinishDate()).toDate());

                parameters.addCustomFieldValue(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_END_DATE).getIdAsLong(),
                    new String[] { dateStr });
            }
        }

        // TestPlan Key
        if (executionResultBean.getInfo().getTestPlanKey() != null &&
                !executionResultBean.getInfo().getTestPlanKey().isEmpty())
        {
            parameters
                    .addCustomFieldValue(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PLAN).getIdAsLong(),
                            new String[]
                                    { executionResultBean.getInfo().getTestPlanKey() });
        }

        final ApplicationUser user = UserUtil.getLoggedInUser();
        IssueService.UpdateValidationResult updateResult = issueService.validateUpdate(user, issue.getId(), parameters);
        // An update that fails validation is dropped without adding errors, and the unchanged
        // issue is returned.
        if (updateResult.isValid())
        {
            final IssueService.IssueResult updateIssueResult = issueService.update(user, updateResult);
            issue = updateIssueResult.getIssue();
        }

        return issue;
    }

    /**
     * Each resolvable requirement key gets a link, from the test to the requirement, of the first
     * issue link type named "Tests"; missing requirements are logged and skipped, and if no such
     * link type exists nothing is linked.
     */
    private void linkTests(Issue test, Set<String> requirementKeys)
    {

        for (String requirementKey : requirementKeys)
        {
            Issue requirement = issueManager.getIssueObject(requirementKey);
            if (requirement == null)
            {
                logger.warn("Could not find requirement " + requirementKey + " to link to the test " + test.getKey());
                continue;
            }
            final ApplicationUser user = UserUtil.getLoggedInUser();
            Iterator<IssueLinkType> linkTypes = issueLinkTypeManager.getIssueLinkTypesByName("Tests").iterator();
            if (linkTypes.hasNext())
            {
                IssueLinkType linkType = linkTypes.next();
                try
                {
                    // A failed link creation is logged and the remaining requirements are still
                    // processed.
                    issueLinkManager.createIssueLink(test.getId(), requirement.getId(), linkType.getId(), null, user);
                } catch (CreateException e)
                {
                    logger.error(e.getLocalizedMessage(), e);
                }
            }
        }

    }

    /**
     * Spaces become underscores before validation, e.g. "smoke test" is added as "smoke_test"; a
     * label that fails validation is logged and skipped without adding to errors.
     */
    private void addTestLabels(Issue test, Set<String> labels)
    {

        for (String label : labels)
        {
            final ApplicationUser user = UserUtil.getLoggedInUser();
            LabelService.AddLabelValidationResult validationResult = labelService.validateAddLabel(user, test.getId(),
                label.replace(" ", "_"));
            if (validationResult.isValid()) {
                labelService.addLabel(user, validationResult, false);
            } else {
                logger.warn("Could not add label " + label + "to the test " + test.getKey() + ": "
                        + validationResult.getErrorCollection().toString());
            }
        }
    }

    private void addImportedLabel(Issue test, ApplicationUser user, ErrorCollection errors)
    {
        LabelService.AddLabelValidationResult validationResult = labelService.validateAddLabel(user, test.getId(),
            "xray_imported_results");
        if (validationResult.isValid()) {
            labelService.addLabel(user, validationResult, false);
        } else {
            errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.adding-label",
                validationResult.getErrorCollection().toString()));
            logger.warn("Could not add label to created test execution: "
                    + validationResult.getErrorCollection().toString());
        }
    }

    /**
     * Looks up the action by exact, case-sensitive name among the transitions leaving the issue's
     * current workflow step, then validates and runs it as the given user with empty input
     * parameters. A missing action or a failed validation adds an error; a transition that
     * validates but then fails returns false without one.
     */
    private boolean transitionToAction(final Issue target, final String action, final ApplicationUser user, final ErrorCollection errors)
    {
        // Get current status
        Status status = target.getStatusObject();
        StepDescriptor step = workflowManager.getWorkflow(target).getLinkedStep(status);

        // Find the workflow action
        ActionDescriptor workflowAction = Iterables.find(step.getActions(),
                (Predicate<ActionDescriptor>) candidate -> action.equals(candidate.getName()), null);

        if (workflowAction == null) {
            final String text = "Could not find transition action with name '" + action + "' for step '"+ step.getName() +"'";
            logger.warn(text);
            errors.addErrorMessage(
                i18nHelper.getText("import-exec-results.error.transition-not-found", action, step.getName()));
            return false;
        }

        final IssueInputParameters inputParams = issueService.newIssueInputParameters();
        final IssueService.TransitionValidationResult validationResult = issueService.validateTransition(user, target.getId(), workflowAction.getId(), inputParams);
        boolean success = validationResult.isValid();
        if (success) {
            success = issueService.transition(user, validationResult).isValid();
        }
        else
        {
            errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.transition-error", action));
            logger.warn("Could not transition the issue to '" + action + "'");
        }

        return success;
    }

    /**
     * Guava's lazy views stop at the first test whose key resolves to an issue, so later keys are
     * not looked up; no resolvable test gives null.
     */
    private Project findProjectFromTests(ExecutionResultBean executionResultBean)
    {
        Issue firstTest = Iterables.getFirst(
            Iterables.filter(
                Iterables.transform(
                    executionResultBean.getTests(),
                    (Function<TestRunBean, Issue>) testRun -> issueManager.getIssueObject(testRun.getTestKey())),
                Predicates.<Issue>notNull()),
            null);
        return firstTest != null ? firstTest.getProjectObject() : null;
    }

    /**
     * Writes one bean's results into the run: status, users, dates, step results, scenario or
     * example results, evidence and defects, collecting an activity item for each, then saves the
     * run and logs the items as one import activity.
     */
    private TestRun populateTestRun(
        TestRunBean testRunBean, TestRun testRun, Issue testExecution)
    {
        final String executedTestStatus;
        TestRunStatus status = this.testStatusManager.findStatus(testRunBean.getStatus().toUpperCase());
        if (status != null)
        {
            executedTestStatus = status.getName();
        } else
        {
            executedTestStatus = NativeTestRunStatus.TODO.getName();
            status = NativeTestRunStatus.TODO;
        }
        List<TestRunActivityItemBean> activities = new ArrayList<>();

        // get current user...
        testRun.setUser(UserUtil.getLoggedInUser().getKey());
        // The run starts with the logged-in user and no assignee; executedBy and assignee only
        // replace these when the named user exists, so unknown names are ignored.
        testRun.setAssignee(null);
        // If there is an executedBy user
        if (testRunBean.getExecutedBy() != null)
        {
            // try to find it, if exists then setup
            UserUtil.getUserByName(testRunBean.getExecutedBy()).ifPresent(user -> testRun.setUser(user.getKey()));
        }
        // If there is an assignee
        if (testRunBean.getAssignee() != null)
        {
            // Check if we have an user with that name and setup
            UserUtil.getUserByName(testRunBean.getAssignee()).ifPresent(user -> testRun.setAssignee(user.getKey()));
        }
        testRun.setStatus(status.getId());
        activities.add(new TestRunActivityItemBean(
                this.i18nHelper.getText("common.label.status"),
                null,
                executedTestStatus.toLowerCase(Locale.getDefault())
        ));
        testRun.setComment(testRunBean.getComment());
        activities.add(new TestRunActivityItemBean(
                this.i18nHelper.getText("execute-test-action.comment.module.label"),
                null,
                testRunBean.getComment()
        ));
        if (status != NativeTestRunStatus.TODO)
        {
            final Date startDate;
            if (testRunBean.getStart() != null)
            {
                startDate = RavenDateFormatter.getInstance().parseDate(testRunBean.getStart()).toDate();
                logger.debug("Parsed start date for imported Test Run:" + startDate);
                testRun.setStartDate(startDate);
                activities.add(new TestRunActivityItemBean(
                        this.i18nHelper.getText("gadget.requirement-coverage.historical.field.from-date.desc"),
                        null,
                        RavenDateFormatter.getInstance().format(startDate)
                ));
            } else
            {
                testRun.setStartDate(null);
            }
            if (status.isFinal())
            {
                if (testRunBean.getFinish() != null)
                {
                    final Date finishDate = RavenDateFormatter.getInstance().parseDate(testRunBean.getFinish()).toDate();
                    logger.debug("Parsed finish date for imported Test Run:" + finishDate);
                    testRun.setFinishDate(finishDate);
                    activities.add(new TestRunActivityItemBean(
                            this.i18nHelper.getText("commom.label.finish-date"),
                            null,
                            RavenDateFormatter.getInstance().format(finishDate)
                    ));
                } else
                {
                    testRun.setFinishDate(null);
                }
            } else
            {
                testRun.setFinishDate(null);
            }
        } else
        {
            testRun.setStartDate(null);
            testRun.setFinishDate(null);
        }
        if (testRunBean.getSteps() != null && !testRunBean.getSteps().isEmpty())
        {
            // update the step results
            List<TestStepResult> stepResults = this.testStepResultRepository.findByTestRun(testRun);
            if (!stepResults.isEmpty())
            {
                // Steps pair with stored step results by position up to the shorter list, e.g. 3
                // reported steps against 5 stored update steps 1 to 3 and leave 4 and 5 unchanged.
                for (int j = 0; j < Math.min(stepResults.size(), testRunBean.getSteps().size()); j++)
                {
                    TestStepResult stepResult = stepResults.get(j);
                    TestStepResultBean stepBean = testRunBean.getSteps().get(j);
                    // Step labels are 1-based, e.g. index 1 gives "Step #2 ".
                    String step_label = "Step #" + (j + 1) + " ";
                    // Unlike the run status, the step status is looked up as given, without
                    // upper-casing; an unknown status leaves the stored step status as it was.
                    status = this.testStatusManager.findStatus(stepBean.getStatus());
                    if (status != null)
                    {
                        stepResult.setStatus(status.getId());
                        activities.add(new TestRunActivityItemBean(
                                step_label + this.i18nHelper.getText("common.label.status"),
                                null,
                                status.getName().toLowerCase(Locale.getDefault())
                        ));
                    }
                    if (stepBean.getComment() != null)
                    {
                        stepResult.setComment(stepBean.getComment());
                        activities.add(new TestRunActivityItemBean(
                                step_label + this.i18nHelper.getText("execute-test-action.comment.module.label"),
                                null,
                                stepBean.getComment()
                        ));
                    }
                    // The step is saved even when neither status nor comment changed, and its
                    // evidence is then attached to that step result.
                    this.testStepResultRepository.save(stepResult);
                    // store any attachments associated with step result
                    List evidences = stepBean.getEvidences();
                    if (evidences != null && evidences.size() > 0)
                    {
                        List<Attachment> attachments = this.attachmentService
                                .createAttachments(evidences, stepResult.getID(),
                                        AttachmentEntityType.TEST_STEP_RESULT,
                                        testExecution);
                        for (Attachment attachment : attachments)
                        {
                            activities.add(new TestRunActivityItemBean(
                                    step_label + this.i18nHelper.getText("commom.label.attachment.added"),
                                    null,
                                    attachment.getFileName()
                            ));
                        }
                    }
                }
            }
        }
        // Add example/scenario results
        if (testRunBean.getResults() != null && !testRunBean.getResults().isEmpty())
        {
            // Each scenario result gets a 1-based rank in bean order, e.g. the third result is
            // stored with rank 3 and shown in the activity as result #3.
            int rank = 1;
            for (ContextResultBean c : testRunBean.getResults())
            {
                // Get the Status information
                status = this.testStatusManager.getStatus(c.getStatus());
                // create example result
                TestRunResult trr = this.testRunResultRepository
                        .create(rank++, c.getName(), c.getLog(), c.getDuration(), testRun, status.getId());
                // create example steps results
                if (c.getDetailExamples() != null && !c.getDetailExamples().isEmpty())
                {
                    // Detailed example results are stored against the Cucumber steps held in the
                    // run's test memento.
                    this.testRunManager
                            .updateExampleResults(testExecution,
                                    testRun.getTestMemento().getCucumberSteps(),
                                    testRun, trr, c.getDetailExamples());
                }
                activities.add(new TestRunActivityItemBean(
                        this.i18nHelper.getText("common.label.result") + " #" + trr.getTestResultRank() +
                                " " +
                                this.i18nHelper.getText("common.label.status"),
                        null,
                        status.getName().toLowerCase(Locale.getDefault())
                ));
            }
        }
        else
        {
            // update the example results
            if (testRunBean.getExamples() != null && !testRunBean.getExamples().isEmpty())
            {
                // Used only when no scenario results were reported; the first stored example
                // result is skipped, so examples[0] updates the second stored result, examples[1]
                // the third, and so on. Extra stored results keep their status and extra reported
                // examples are ignored.
                final Iterable<TestExampleResult> trEx =
                    Iterables.skip(
                            this.testRunManager.getExampleResults(testRun), 1);
                int i = 0;
                for (TestExampleResult r : trEx)
                {
                    // The old status is read first so the activity item can show the change from
                    // old to new.
                    status = this.testStatusManager.getStatus(r.getStatus());
                    if (testRunBean.getExamples().size() > i)
                    {
                        String newStatus = testRunBean.getExamples().get(i);
                        r.setStatus(this.testStatusManager.getStatus(newStatus.toUpperCase()).getId());
                        this.testExampleResultRepository.save(r);
                        activities.add(new TestRunActivityItemBean(
                                this.i18nHelper.getText("common.label.example") + " #" + r.getTestExampleRank() +
                                        " " + this.i18nHelper.getText("common.label.status"),
                                status.getName().toLowerCase(Locale.getDefault()),
                                newStatus.toLowerCase(Locale.getDefault())
                        ));
                    }
                    i++;
                }
            }
        }
        // store any attachments in the appropriate test run
        List evidences = testRunBean.getEvidences();
        // Run-level evidence is attached to the run itself, after step evidence has gone to the
        // individual step results.
        if (evidences != null && evidences.size() > 0)
        {
            List<Attachment> attachments = this.attachmentService
                    .createAttachments(evidences,
                            testRun.getID(),
                            AttachmentEntityType.TEST_RUN,
                            testExecution);
            for (Attachment attachment : attachments)
            {
                activities.add(new TestRunActivityItemBean(
                        this.i18nHelper.getText("commom.label.attachment.added"),
                        null,
                        attachment.getFileName()
                ));
            }
        }

        // Add defects to TestRun
        List<String> defects = testRunBean.getDefects();
        if (defects != null && !defects.isEmpty())
        {
            for (String defectKey : defects)
            {
                // A key containing "&" is a remote defect: after splitting on "&", the first six
                // characters of each of the first two parts are dropped, and what remains gives
                // the application link id and the remote issue key. Any failure is only logged at
                // debug, so that defect is skipped without an error.
                if (defectKey.contains("&"))
                {
                    String [] appLinkId = defectKey.split("&");
                    String applicationLinkId = appLinkId[0].substring(6);
                    String remoteDefectKey = appLinkId[1].substring(6);
                    try
                    {
                        ApplicationLink appLink =  remoteIssueService.getApplicationLink(applicationLinkId);
                        RemoteIssueLinkBean2 remoteIssue = remoteIssueService.getRemoteLinkBean(remoteDefectKey, applicationLinkId);
                        testRunManager.addRemoteDefect(testRun, appLink, remoteIssue);
                    }
                    catch(Exception e)
                    {
                        logger.debug("Error associating Remote defect to Test Run" , e);
                    }
                }
                else
                {
                    // A local key that resolves to no issue is skipped without an error.
                    MutableIssue defect = issueManager.getIssueObject(defectKey);
                    if (defect != null)
                    {
                        testRunManager.addDefect(testRun, defect);
                    }
                }
            }
        }

        // persist the test run
        this.testRunManager.updateTestRun(testRun, false);

        // log activity
        this.testRunActivityManager
                .logActivity(testRun,
                        TestRunActivityType.IMPORT_TEST_RUN_RESULT,
                        null,
                        activities);
        // The run has been saved through updateTestRun and its activity logged before it is
        // returned.
        return testRun;
    }

    /**
     * Splits on ";" without trimming, e.g. "Chrome;Linux" gives [Chrome, Linux] and "a; b" gives
     * [a, " b"]; null gives null, which processExecutionResult ignores. The list from
     * Arrays.asList is fixed-size.
     */
    private List<String> splitEnvironments(String env)
    {
        List<String> environments = null;
        if (env != null)
        {
            environments = Arrays.asList(env.split(";"));
        }
        return environments;
    }
}
