/*
 * Manages test runs, the pairing of one test with one test execution: creating them in single or
 * batch form, initialising, merging and resetting each run's memento, recomputing run, iteration,
 * step and example statuses, and deleting runs together with their attachments, defects, custom
 * field values and datasets. Most operations load entities through repositories and the issue
 * manager, change the run, save it through saveTestRun, and then fan out to the run cache, events,
 * emails, activity logs and the execution's workflow transition. Status changes flow upward: a
 * step result may recompute its iteration, iterations or steps recompute the run, and
 * applyTestRunStatus stores the result and transitions the execution. Initialisation is serialised
 * per run by a cluster lock named after the run id, and locked status changes take a per-run lock
 * from the run lock service.
 */
package com.soldara.raven.service.impl;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.core.util.DateUtils;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.ErrorCollections;
import com.atlassian.jira.util.ExceptionUtil;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.FunctionOperand;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.soldara.raven.activity.TestRunActivityManager;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.activity.helper.TestRunCustomFieldActivityLogger;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.archiving.services.RavenEntityArchiver;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.attachment.RavenAttachmentUtils;
import com.soldara.raven.exceptions.NullTestRunException;
import com.soldara.raven.exception.LinkException;
import com.soldara.raven.beans.DynamicFilterDateBean;
import com.soldara.raven.beans.ExampleResultsByTable;
import com.soldara.raven.beans.MementoBeanFactory;
import com.soldara.raven.beans.MessageBeanHiddenMessage;
import com.soldara.raven.beans.RemoteDefectBean;
import com.soldara.raven.beans.TestExecActivityLogBean;
import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.beans.TestRunBean;
import com.soldara.raven.beans.customfields.TestRunProgressBean;
import com.soldara.raven.beans.execution.ExampleBean;
import com.soldara.raven.beans.execution.ExampleStepBean;
import com.soldara.raven.beans.testdefinition.CucumberDefinitionBean;
import com.soldara.raven.beans.testruninitalisation.TestCallValidationResult;
import com.soldara.raven.beans.testruninitalisation.TestRunValidationResults;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.dao.TestRunDAO;
import com.soldara.raven.datatable.column.DataTableColumn;
import com.soldara.raven.email.RavenTestRunEmailService;
import com.soldara.raven.email.EmailEventType;
import com.soldara.raven.event.TestRunCreatedEvent;
import com.soldara.raven.event.TestRunDeletedEvent;
import com.soldara.raven.event.TestRunStatusUpdatedEvent;
import com.soldara.raven.event.analytics.TestRunEvent;
import com.soldara.raven.event.analytics.TestRunEventType;
import com.soldara.raven.gherkin.GherkinManager;
import com.soldara.raven.history.RavenChangeHistoryService;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;
import com.soldara.raven.issue.view.testexec.beans.IssueKeyTestVersion;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.layout.columns.testrun.TestRunColumnLayoutManager;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.ScenarioType;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestExampleStep;
import com.soldara.raven.model.TestMemento;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunEntry;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.model.TestRunContext;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestRunResult;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.TimeTracking;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.util.DataDrivenTestChecks;
import com.soldara.raven.parameterizedtest.status.StepStatusMapper;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIterationCount;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetRow;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamDefinition;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.parameterizedtest.dataset.bean.Dataset;
import com.soldara.raven.parameterizedtest.dataset.manager.DatasetMementoManager;
import com.soldara.raven.preferences.beans.ColumnSortPreferences;
import com.soldara.raven.repository.TestExampleResultRepository;
import com.soldara.raven.repository.TestExampleStepRepository;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.repository.TestRunRequirementRepository;
import com.soldara.raven.repository.TestRunResultRepository;
import com.soldara.raven.repository.TestStepResultRepository;
import com.soldara.raven.repository.modulartests.TestCallRepository;
import com.soldara.raven.repository.testrun.TestRunCreateHelper;
import com.soldara.raven.repository.testrun.TestRunBatchCreation;
import com.soldara.raven.repository.testrun.TestRunCreation;
import com.soldara.raven.repository.testrun.TestRunCreationItem;
import com.soldara.raven.requirement.cache.TestRunCache;
import com.soldara.raven.service.ActivityLogBatch;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.MementoManager;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestExecutionWorkflowHelper;
import com.soldara.raven.service.TestRunCustomFieldConfigurationService;
import com.soldara.raven.service.TestRunCustomFieldsValidationService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunStatusChangeActivityService;
import com.soldara.raven.service.TestRunValidationResultsManager;
import com.soldara.raven.service.TestStepResultManager;
import com.soldara.raven.service.TestStepResultService;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.service.analytics.TestRunHelperService;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.service.impl.validation.ValidationMode;
import com.soldara.raven.service.testdefinition.CucumberDefinitionManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.service.timetracking.TestRunTimeTrackingManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatusComparator;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.steps.NativeTestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatusManager;
import com.soldara.raven.testrunlockservice.TestRunLockService;
import com.soldara.raven.util.CucumberScenarioUtils;
import com.soldara.raven.util.DateUtil;
import com.soldara.raven.util.DynamicFilterTestRunUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.RemoteIssueUtils;
import com.soldara.raven.util.TestExecFilterProps;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import gherkin.ParserException;
import gherkin.ast.Examples;
import gherkin.ast.TableCell;
import gherkin.ast.TableRow;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.Entity;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class TestRunManagerImpl implements TestRunManager
{

    private static final Logger log = LoggerFactory.getLogger(TestRunManagerImpl.class);

    /**
     * Largest number of (execution, test) id pairs handed to one repository lookup when deleting
     * invalid runs; 4500 pairs are processed as chunks of 2000, 2000 and 500.
     */
    private static final int MAX_BATCH_SIZE = 2000;
    /**
     * Row value stored on example results of a plain scenario, which has no examples table, so the
     * row holds an empty JSON array.
     */
    private static final String EMPTY_JSON_LIST = "[]";

    /**
     * Names of the request fields that the JQL search cannot apply; searchTestRunsByFilter
     * extracts these from the request and filters the found runs in memory by them.
     */
    private static final Set<String> TEST_RUN_FILTER_FIELD_NAMES = Collections.unmodifiableSet(Sets.newHashSet(
            TestExecFilterProps.TESTRUN_EXECUTED_BY.getName(), TestExecFilterProps.TESTRUN_BEGIN_DATE.getName(),
            TestExecFilterProps.TESTRUN_END_DATE.getName(), TestExecFilterProps.TESTRUN_OVERALL_COMMENTS.getName()
    ));

    private final TestRunRepository testRunRepository;
    private final TestStepService testStepService;
    private final TestStepResultRepository testStepResultRepository;
    private final TestExampleResultRepository testExampleResultRepository;
    private final TestExampleStepRepository testExampleStepRepository;
    private final TestRunResultRepository testRunResultRepository;
    private final TestRunRequirementRepository testRunRequirementRepository;
    private final RavenAttachmentService attachmentService;
    private final IssueManager issueManager;
    private final TestRunActivityManager testRunActivityManager;
    private final RavenIssueTypeService issueTypeService;
    private final RavenConfiguration ravenConfiguration;
    private final RavenConfigurationService ravenConfigurationService;
    private final TestStatusManager testStatusManager;
    private final TestStepStatusManager testStepStatusManager;
    private final UserManager userManager;
    private final I18nHelper i18nHelper;
    private final TestExecutionWorkflowHelper executionWorkflowHelper;
    private final EventPublisher eventPublisher;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    private final GherkinManager gherkinManager;
    private final RavenTestRunEmailService emailService;
    private final TestRunDAO testRunDao;
    private final IssueSearcher issueSearcher;
    private final TestRunCache testRunCache;
    private final PermissionService permissionService;
    private final RavenChangeHistoryService changeHistoryService;
    private final JqlQueryParser jqlQueryParser;
    private final SearchService searchService;
    private final MementoManager mementoManager;
    private final DefectManager defectManager;
    private final TestStepResultManager testStepResultManager;
    private final TestStepResultService testStepResultService;
    private final TestRunCustomFieldsValidationService customFieldsValidationService;
    private final TestRunCustomFieldActivityLogger customFieldActivityLogger;
    private final TestRunCustomFieldConfigurationService customFieldConfigurationService;
    private final TestRunStatusChangeActivityService statusChangeActivityService;
    private final DatasetMementoManager datasetMementoManager;
    private final DatasetManager datasetManager;
    private final XrayEventPublisherService xrayEventPublisherService;
    private final TestRunHelperService testRunHelperService;
    private final ClusterLockService clusterLockService;
    private final TestRunLockService testRunLockService;
    private final TestRunValidationResultsManager validationResultsManager;
    private final TestCallRepository testCallRepository;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final TestVersionManager testVersionManager;
    private final TestRunCreateHelper testRunCreateHelper;
    private final CucumberDefinitionManager cucumberDefinitionManager;
    private final TestRunTimeTrackingManager testRunTimeTrackingManager;
    private final TimeTrackingConfiguration timeTrackingConfiguration;
    private final TestRunColumnLayoutManager testRunColumnLayoutManager;

    /**
     * Only stores the injected collaborators; no lookups or other work happen here, so the order
     * of the assignments carries no meaning.
     */
    public TestRunManagerImpl(
        TestRunRepository testRunRepository,
        TestStepResultRepository testStepResultRepository,
        TestStepService testStepService,
        TestExampleResultRepository testExampleResultRepository,
        TestRunResultRepository testRunResultRepository,
        TestRunRequirementRepository testRunRequirementRepository,
        RavenAttachmentService attachmentService,
        IssueManager issueManager,
        TestRunActivityManager testRunActivityManager,
        RavenIssueTypeService issueTypeService,
        RavenConfiguration ravenConfiguration,
        RavenConfigurationService ravenConfigurationService,
        TestStatusManager testStatusManager,
        TestStepStatusManager testStepStatusManager,
        UserManager userManager,
        I18nHelper i18nHelper,
        TestExecutionWorkflowHelper executionWorkflowHelper,
        EventPublisher eventPublisher,
        RavenCustomFieldValueProvider customFieldValueProvider,
        TestExampleStepRepository testExampleStepRepository,
        GherkinManager gherkinManager,
        RavenTestRunEmailService emailService,
        TestRunDAO testRunDao,
        TestRunCache testRunCache,
        IssueSearcher issueSearcher,
        PermissionService permissionService,
        RavenChangeHistoryService changeHistoryService,
        JqlQueryParser jqlQueryParser,
        SearchService searchService,
        MementoManager mementoManager,
        DefectManager defectManager,
        TestStepResultManager testStepResultManager,
        TestStepResultService testStepResultService,
        TestRunCustomFieldsValidationService customFieldsValidationService,
        TestRunCustomFieldActivityLogger customFieldActivityLogger,
        TestRunCustomFieldConfigurationService customFieldConfigurationService,
        TestRunStatusChangeActivityService statusChangeActivityService,
        DatasetMementoManager datasetMementoManager,
        DatasetManager datasetManager,
        XrayEventPublisherService xrayEventPublisherService,
        TestRunHelperService testRunHelperService,
        ClusterLockService clusterLockService,
        TestRunLockService testRunLockService,
        TestRunValidationResultsManager validationResultsManager,
        TestCallRepository testCallRepository,
        ArchivableEntityFilter archivableEntityFilter,
        TestVersionManager testVersionManager,
        TestRunCreateHelper testRunCreateHelper,
        CucumberDefinitionManager cucumberDefinitionManager,
        TestRunTimeTrackingManager testRunTimeTrackingManager,
        TimeTrackingConfiguration timeTrackingConfiguration,
        TestRunColumnLayoutManager testRunColumnLayoutManager
    )
    {
        this.testRunRepository = testRunRepository;
        this.testStepResultRepository = testStepResultRepository;
        this.testStepService = testStepService;
        this.testExampleResultRepository = testExampleResultRepository;
        this.testRunResultRepository = testRunResultRepository;
        this.testRunRequirementRepository = testRunRequirementRepository;
        this.attachmentService = attachmentService;
        this.issueManager = issueManager;
        this.testRunActivityManager = testRunActivityManager;
        this.issueTypeService = issueTypeService;
        this.ravenConfiguration = ravenConfiguration;
        this.ravenConfigurationService = ravenConfigurationService;
        this.testStatusManager = testStatusManager;
        this.testStepStatusManager = testStepStatusManager;
        this.userManager = userManager;
        this.i18nHelper = i18nHelper;
        this.executionWorkflowHelper = executionWorkflowHelper;
        this.eventPublisher = eventPublisher;
        this.customFieldValueProvider = customFieldValueProvider;
        this.testExampleStepRepository = testExampleStepRepository;
        this.gherkinManager = gherkinManager;
        this.emailService = emailService;
        this.issueSearcher = issueSearcher;
        this.testRunDao = testRunDao;
        this.testRunCache = testRunCache;
        this.permissionService = permissionService;
        this.changeHistoryService = changeHistoryService;
        this.jqlQueryParser = jqlQueryParser;
        this.searchService = searchService;
        this.mementoManager = mementoManager;
        this.defectManager = defectManager;
        this.testStepResultManager = testStepResultManager;
        this.testStepResultService = testStepResultService;
        this.customFieldsValidationService = customFieldsValidationService;
        this.customFieldActivityLogger = customFieldActivityLogger;
        this.customFieldConfigurationService = customFieldConfigurationService;
        this.statusChangeActivityService = statusChangeActivityService;
        this.datasetMementoManager = datasetMementoManager;
        this.datasetManager = datasetManager;
        this.xrayEventPublisherService = xrayEventPublisherService;
        this.testRunHelperService = testRunHelperService;
        this.clusterLockService = clusterLockService;
        this.testRunLockService = testRunLockService;
        this.validationResultsManager = validationResultsManager;
        this.testCallRepository = testCallRepository;
        this.archivableEntityFilter = archivableEntityFilter;
        this.testVersionManager = testVersionManager;
        this.testRunCreateHelper = testRunCreateHelper;
        this.cucumberDefinitionManager = cucumberDefinitionManager;
        this.testRunTimeTrackingManager = testRunTimeTrackingManager;
        this.timeTrackingConfiguration = timeTrackingConfiguration;
        this.testRunColumnLayoutManager = testRunColumnLayoutManager;
    }

    /**
     * Runs initialisation in the default validation mode and returns its results, which are empty
     * when the run already had a memento or another thread initialised it.
     */
    @Override
    public TestRunValidationResults validateTestRun(final TestRun testRun)
    {
        return initializeTestRun(testRun, ValidationMode.DEFAULT);
    }

    /**
     * Initialises the run in the import mode; the validation results are still stored by
     * initializeTestRun, but nothing is returned to the caller.
     */
    @Override
    public void importTestRunResults(final TestRun testRun)
    {
        initializeTestRun(testRun, ValidationMode.IMPORT_RESULTS);
    }

    /**
     * Builds the run's memento from its test once: the memento check, the cluster lock and the
     * version-specific work below must keep this order, and every path that reaches the try block
     * stores validation results before the lock is released.
     */
    private TestRunValidationResults initializeTestRun(final TestRun testRun, ValidationMode mode)
    {
        // A run that already has a memento counts as initialised, so no lock is taken and nothing
        // is stored.
        if (testRun.getTestMemento() != null)
        {
            return TestRunValidationResults.empty();
        }
        // The lock is cluster-wide and per run, so two nodes cannot build the same run's memento
        // at once.
        ClusterLock lock = getInitLock(testRun);
        // Losing the non-blocking attempt means another holder is initialising this run right now.
        if (!lock.tryLock())
        {
            try
            {
                // Blocks until the other holder is done and releases at once; the lock is only
                // used as a wait here, and the other holder's work is taken as the result, so
                // empty results are returned without repeating it.
                lock.lock();
            } finally
            {
                lock.unlock();
            }
            return TestRunValidationResults.empty();
        }

        // Stays empty for automated versions; only the manual path below produces validation
        // results.
        TestRunValidationResults results = TestRunValidationResults.empty();
        try
        {
            Issue testIssue = issueManager.getIssueObject(testRun.getTestIssueId());
            // A missing test issue still stores empty results, so results from an earlier
            // initialisation are replaced rather than left behind.
            if (testIssue == null)
            {
                return saveValidationResults(testRun, TestRunValidationResults.empty());
            }
            TestVersion testVersion = testVersionManager.getTestVersion(testRun.getTestVersionId(), testIssue);

            log.debug("     ~^~^~^~^ #### Initializing Test Run {}", testRun.getID());
            long initTimestamp = System.nanoTime();
            // Manual versions are validated step by step by the memento manager, which is the only
            // branch that yields results.
            if (testVersionManager.isManualVersion(testVersion.getID()))
            {
                results = mementoManager.validateTestRun(testRun, mode);
            } else
            {
                // Other versions copy the test definition into the memento; Cucumber versions then
                // also need a definition whose scenario outline validates.
                mementoManager.syncTestRunMemento(testRun, testVersion, mode);
                if (testVersionManager.isCucumberVersion(testVersion.getID()))
                {
                    Optional<CucumberDefinitionBean> cucumberDefinitionBeanOpt = cucumberDefinitionManager.getDefinitionOrDefault(testIssue.getId(), testVersion.getID());
                    // Without a Cucumber definition the run is left with empty results and the
                    // method returns early; the finally block still releases the lock.
                    if (!cucumberDefinitionBeanOpt.isPresent())
                    {
                        log.error("Cucumber definition not found for test key {} and test version id {}", testIssue.getKey(), testVersion.getID());
                        return saveValidationResults(testRun, TestRunValidationResults.empty());
                    }
                    // An outline that fails validation is only logged at debug level, and empty
                    // results are stored in place of the old ones.
                    Optional<MessageBeanHiddenMessage> error = CucumberScenarioUtils.validateScenarioOutline(testRun, cucumberDefinitionBeanOpt.get().getValue());
                    if (error.isPresent())
                    {
                        log.debug("Error parsing Cucumber Scenario outline. {}: {}", error.get().getTitle(), error.get().getBody());
                        return saveValidationResults(testRun, TestRunValidationResults.empty());
                    }
                }
            }
            // Stores the results of the normal path; the early returns above store empty results
            // on their own.
            saveValidationResults(testRun, results);
            long endTimestamp = System.nanoTime();
            log.debug("     ~^~^~^~^ #### Test Run '{}' initialized. Elapsed Time: {}", testIssue.getKey(), TimeUnit.NANOSECONDS.toMillis(endTimestamp - initTimestamp));
        } finally
        {
            // Releasing in finally keeps the lock from staying held after an early return or an
            // exception.
            lock.unlock();
        }
        return results;
    }

    /**
     * Stores the results and hands the same object back, so callers can save and return in one
     * expression.
     */
    private TestRunValidationResults saveValidationResults(TestRun testRun, TestRunValidationResults results)
    {
        validationResultsManager.saveResults(testRun, results);
        return results;
    }

    /**
     * The lock name joins the class name, a fixed marker and the run id, so run 42 gets its own
     * lock named after "_initTestRunLock_42" and runs never contend with each other.
     */
    private ClusterLock getInitLock(TestRun testRun)
    {
        int testRunId = testRun.getID();
        return clusterLockService.getLockForName(TestRunManagerImpl.class.getName() + "_initTestRunLock_" + testRunId + ".atomicityLock");
    }

    /**
     * Creates one run for a test in an execution; the creation helper prepares the entity and the
     * repository reports with the Boolean half of the pair whether a run was created, which alone
     * gates the created event.
     */
    @Override
    public Pair<TestRun, Boolean> createTestRun(Issue testExecIssue, Issue testIssue, ApplicationUser currentUser)
    {
        long startTimestamp = System.nanoTime();
        // Both type checks go through the issue type service before any preparation; their return
        // values are not consulted here.
        issueTypeService.validateExecutionIssue(testExecIssue);
        issueTypeService.validateIssueOfType(testIssue, RavenIssueType.TEST);
        TestRunCreation testRun = testRunCreateHelper.prepare(testExecIssue, testIssue, currentUser);
        Pair<TestRun, Boolean> result = testRunRepository.create(testRun);
        if (result.getRight())
        {
            eventPublisher.publish(new TestRunCreatedEvent(result.getLeft()));
        }
        long endTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Test Run '{}' created. Elapsed Time: {}", testIssue.getKey(), TimeUnit.NANOSECONDS.toMillis(endTimestamp - startTimestamp));
        return result;
    }

    /**
     * Creates runs from a map of test issue id to version text; an empty map or an empty
     * preparation returns an empty list before the repository or the change history is touched.
     */
    @Override
    public List<Pair<TestRun, Boolean>> createTestRunsFromMap(Issue testExec, Map<Long, String> testIssueVersionMap)
    {
        if (testIssueVersionMap.keySet().isEmpty())
        {
            return Collections.emptyList();
        }
        issueTypeService.validateExecutionIssue(testExec);
        List<TestRunCreation> testRuns = testRunCreateHelper.prepareFromMap(testExec, testIssueVersionMap);
        if (testRuns.isEmpty())
        {
            return Collections.emptyList();
        }

        // Every prepared test issue id is recorded, whether or not the repository later reports
        // the run as new.
        Set<Long> toBeRemovedFromTestExec = testRuns.stream().map(TestRunCreation::getTestIssueId).collect(Collectors.toSet());

        // Records the tests as added to the execution's change history before the runs are stored.
        unlinkIssues(testExec.getId(), toBeRemovedFromTestExec);
        return publishCreatedRuns(testRunRepository.createAll(testExec.getId(), testRuns), true);
    }

    /**
     * Same as createTestRuns except that no created event is published for the new runs.
     */
    @Override
    public List<Pair<TestRun, Boolean>> createTestRunsQuietly(Issue testExec, Collection<Issue> testIssues, ApplicationUser currentUser)
    {
        return createTestRunsInternal(testExec, testIssues, currentUser, false);
    }

    /**
     * Creates runs for the given tests and publishes a single created event listing only those
     * runs the repository reports as new.
     */
    @Override
    public List<Pair<TestRun, Boolean>> createTestRuns(Issue testExec, Collection<Issue> testIssues, ApplicationUser currentUser)
    {
        return createTestRunsInternal(testExec, testIssues, currentUser, true);
    }

    /**
     * Creates runs for explicit test versions; the change history records every prepared test id
     * after the batch is stored, and created runs get one event.
     */
    @Override
    public List<Pair<TestRun, Boolean>> createTestRunsForVersions(Issue testExec, List<IssueKeyTestVersion> testIssueVersions, ApplicationUser currentUser)
    {
        if (testIssueVersions.isEmpty())
        {
            return Collections.emptyList();
        }
        TestRunBatchCreation creation = testRunCreateHelper.prepareForVersions(testExec, testIssueVersions, currentUser);
        List<Pair<TestRun, Boolean>> result = testRunRepository.createBatch(creation);
        Set<Long> toBeRemovedFromTestExec = creation.getItems().stream().map(TestRunCreationItem::getTestIssueId).collect(Collectors.toSet());

        unlinkIssues(testExec.getId(), toBeRemovedFromTestExec);

        return publishCreatedRuns(result, true);
    }

    /**
     * Same flow as createTestRun but with an explicit version number passed to the creation
     * helper.
     */
    @Override
    public Pair<TestRun, Boolean> createTestRunForVersion(Issue testExec, Issue testIssue, Integer version, ApplicationUser currentUser)
    {
        long startTimestamp = System.nanoTime();
        issueTypeService.validateExecutionIssue(testExec);
        issueTypeService.validateIssueOfType(testIssue, RavenIssueType.TEST);
        TestRunCreation testRun = testRunCreateHelper.prepareWithVersion(testExec, testIssue, version, currentUser);
        Pair<TestRun, Boolean> result = testRunRepository.create(testRun);
        // getValue is the right half of the pair, the same flag createTestRun reads with getRight.
        if (result.getValue())
        {
            eventPublisher.publish(new TestRunCreatedEvent(result.getLeft()));
        }
        long endTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Test Run '{}' created. Elapsed Time: {}", testIssue.getKey(), TimeUnit.NANOSECONDS.toMillis(endTimestamp - startTimestamp));
        return result;
    }

    /**
     * Shared path for the batch creators; isForEvent decides only whether the created event is
     * published.
     */
    private List<Pair<TestRun, Boolean>> createTestRunsInternal(Issue testExec, Collection<Issue> testIssues, ApplicationUser currentUser, boolean isForEvent)
    {
        if (testIssues.isEmpty())
        {
            return Collections.emptyList();
        }

        // Non-test issues are dropped and duplicates removed before the batch is prepared, so the
        // same test never gets two runs from one call.
        Long[] testIds = extractTestIssueIds(Lists.newArrayList(testIssues));
        TestRunBatchCreation creation = testRunCreateHelper.prepareBatch(testExec, testIds, currentUser);
        List<Pair<TestRun, Boolean>> result = testRunRepository.createBatch(creation);
        // The change history gets every extracted test id, including tests that already had a run
        // in this execution.
        Set<Long> toBeRemovedFromTestExec = Stream.of(testIds).collect(Collectors.toSet());

        unlinkIssues(testExec.getId(), toBeRemovedFromTestExec);

        return publishCreatedRuns(result, isForEvent);
    }

    /**
     * Like createTestRuns, but validates the execution issue first and writes no change history
     * entry for the added tests.
     */
    @Override
    public List<Pair<TestRun, Boolean>> addTestRunsToExecution(final Issue testExec, final List<Issue> testIssues, ApplicationUser currentUser)
    {
        if (testIssues.isEmpty())
        {
            return Collections.emptyList();
        }

        issueTypeService.validateExecutionIssue(testExec);

        Long[] testIssueIds = extractTestIssueIds(testIssues);
        TestRunBatchCreation creation = testRunCreateHelper.prepareBatch(testExec, testIssueIds, currentUser);
        List<Pair<TestRun, Boolean>> result = testRunRepository.createBatch(creation);

        return publishCreatedRuns(result, true);
    }

    /**
     * Keeps only the issues for which validateIssueOfType returns true and removes repeated ids in
     * first-seen order, so tests [T1, T2, T1] give [id1, id2].
     */
    private Long[] extractTestIssueIds(List<Issue> testIssues)
    {
        return testIssues.stream()
            .filter(issue -> issueTypeService.validateIssueOfType(issue, RavenIssueType.TEST)).map(Issue::getId)
            .distinct()
            .toArray(Long[]::new);
    }

    /**
     * Beans that name a different execution are dropped silently; created runs are returned but no
     * created event is published.
     */
    @Override
    public List<Pair<TestRun, Boolean>> createTestRunsFromBeans(final long testExecId, final Set<TestRunBean> beans)
    {
        if (beans.isEmpty())
        {
            return Collections.emptyList();
        }

        Set<TestRunBean> filteredBeans = beans.stream().filter(bean -> bean.getTestExecId() == testExecId).collect(Collectors.toSet());

        return publishCreatedRuns(testRunRepository.createFromBeans(testExecId, filteredBeans), false);
    }

    /**
     * Delegates the rank recomputation of the whole execution to the repository and only adds
     * timing logs.
     */
    @Override
    public void reRankTestRuns(final long testExecId)
    {
        long startTimestamp = System.nanoTime();
        log.debug("~^~^~^~^ #### Re-ranking Test Runs in Test Exec {}", testExecId);
        testRunRepository.rerankAll(testExecId);
        long endTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Re-rank done for Test Runs in Test Exec {}. Elapsed Time: {}", testExecId, TimeUnit.NANOSECONDS.toMillis(endTimestamp - startTimestamp));
    }

    /**
     * Stores the given order as the new ranks, but only when every run belongs to the execution;
     * one stray run aborts with IllegalStateException before any rank changes.
     */
    @Override
    public void rerankTestRunsInExecution(List<TestRun> testRunsOrdered, long testExecId)
    {
        boolean allRunsInExecution = allRunsInExecution(testRunsOrdered, testExecId);
        if (allRunsInExecution)
        {
            testRunRepository.rerank(testRunsOrdered, testExecId);
        } else
        {
            throw new IllegalStateException("Trying to rerank test runs from different test executions");
        }
    }

    private boolean allRunsInExecution(List<TestRun> testRunsOrdered, long testExecId) {
        // The stored execution id is compared by value against the boxed execution id.
        return testRunsOrdered.stream().allMatch(run -> run.getTestExecIssue().equals(testExecId));
    }

    /**
     * Creates example rows for a Cucumber run whose memento is a scenario outline; a missing
     * memento, a missing type or a non-Cucumber kind makes it return without changes.
     */
    @Override
    public void processCucumberMemento(TestRun testRun)
    {
        TestMemento memento = testRun.getTestMemento();
        if (memento == null)
        {
            return;
        }
        String type = memento.getType();
        if (type == null)
        {
            return;
        }
        try
        {
            // An unknown legacy type name ends in IllegalArgumentException, which the catch below
            // swallows, so such runs are skipped quietly.
            TestType kind = TestType.getKindByLegacyName(type);
            if (kind != TestType.CUCUMBER)
            {
                return;
            }
            String mementoCucumberType = memento.getCucumberType();
            if (mementoCucumberType != null)
            {
                parseScenarioOutline(testRun, memento, mementoCucumberType);
            }
        } catch (IllegalArgumentException ignored)
        {
        }
    }

    /**
     * Only an outline creates example rows; an unknown scenario type name from valueOf is ignored,
     * and parse failures or null pieces of the definition are logged as warnings.
     */
    private void parseScenarioOutline(TestRun testRun, TestMemento memento, String mementoCucumberType)
    {
        try
        {
            if (ScenarioType.valueOf(mementoCucumberType) == ScenarioType.SCENARIO_OUTLINE)
            {
                createExampleResults(memento.getCucumberSteps(), testRun);
            }
        } catch (ParserException.CompositeParserException | NullPointerException ex)
        {
            log.warn("Error parsing cucumber scenario outline: {}", ExceptionUtil.getMessage(ex));
        } catch (IllegalArgumentException ignored)
        {
        }
    }

    /**
     * Refreshes the run's numeric test issue id from the issue its stored test reference resolves
     * to; when no issue is found the run is left unsaved and unchanged.
     */
    @Override
    public void updateTestIssueId(TestRun testRun)
    {
        if (testRun == null)
        {
            throw new IllegalArgumentException("null test run");
        }
        Issue issue = issueManager.getIssueObject(testRun.getTestIssue());
        if (issue != null)
        {
            testRun.setTestIssueId(issue.getId());
            testRun.save();
        }
    }

    /**
     * Moves all runs from the old status to the new one in one repository call; each affected run
     * is evicted from the cache before the event so listeners read the new status.
     */
    @Override
    public void updateTestRunStatuses(TestRunStatus updatedStatus, TestRunStatus oldStatus)
    {
        List<TestRun> targetRuns = testRunRepository.replaceStatus(updatedStatus.getId(), oldStatus.getId());
        if (!targetRuns.isEmpty())
        {
            targetRuns.forEach(testRun -> testRunCache.invalidate(testRun.getID()));
            eventPublisher.publish(new TestRunStatusUpdatedEvent(targetRuns.toArray(new TestRun[0])));
        }
    }

    /**
     * Replaces the status on step results only; no cache entries or events are touched.
     */
    @Override
    public void updateTestStepStatuses(TestStepStatus updatedStatus, TestStepStatus oldStatus)
    {
        testStepResultRepository.replaceStatus(updatedStatus.getId(), oldStatus.getId());
    }

    /**
     * Changes no data; publishes one status event naming every run, archived or not, that
     * currently has the status.
     */
    @Override
    public void publishStatusUpdate(TestRunStatus testStatus)
    {
        List<TestRun> targetRuns = getTestRunsByStatus(testStatus);
        if (!targetRuns.isEmpty())
        {
            eventPublisher.publish(new TestRunStatusUpdatedEvent(targetRuns.toArray(new TestRun[0])));
        }
    }

    @Override
    public void createExampleResults(String cucumberSteps, TestRun testRun)
    {
        if (cucumberSteps == null || cucumberSteps.isEmpty())
        {
            return;
        }

        List<Examples> allExamples = gherkinManager.parseExamples(cucumberSteps);
        Gson gson = new Gson();

        int positionExample = 0;
        int positionLine = 0;
        // create example runs for the outline
        for (Examples examples : allExamples)
        {
            TableRow header = examples.getTableHeader();

            List<String> headerValues = header.getCells().stream().map(TableCell::getValue).collect(Collectors.toList());
            testExampleResultRepository.create(positionExample, positionLine++, gson.toJson(headerValues), testRun, null, NativeTestRunStatus.TODO.getId(), 0L);

            List<TableRow> body = examples.getTableBody();
            for (TableRow row : body)
            {
                List<String> bodyValues = row.getCells().stream().map(TableCell::getValue).collect(Collectors.toList());
                testExampleResultRepository.create(positionExample, positionLine++, gson.toJson(bodyValues), testRun, null, NativeTestRunStatus.TODO.getId(), 0L);
            }

            positionExample++;
        }
    }

    /**
     * Stores imported Cucumber results on the run; the run must already have a memento, whose
     * scenario type picks the plain or the outline layout, and any other type stores nothing.
     */
    @Override
    public void updateExampleResults(Issue testIssue, String cucumberSteps, TestRun testRun, TestRunResult details, List<ExampleBean> exampleBeans)
    {
        if (StringUtils.isEmpty(cucumberSteps))
        {
            return;
        }
        if (testRun.getTestMemento().getCucumberType().equals(ScenarioType.SCENARIO.name()))
        {
            createScenarioResults(testIssue, testRun, details, exampleBeans);
        } else if (testRun.getTestMemento().getCucumberType().equals(ScenarioType.SCENARIO_OUTLINE.name()))
        {
            createOutlineResults(testIssue, testRun, details, exampleBeans, gherkinManager.parseExamples(cucumberSteps));
        }
    }

    /**
     * Stores one example result per imported bean, placed at the bean's rank, with the status
     * looked up by name and the bean's steps attached.
     */
    private void createScenarioResults(Issue testIssue, TestRun testRun, TestRunResult details, List<ExampleBean> exampleBeans)
    {
        exampleBeans.forEach(example -> {
            long duration = example.getDuration();
            int status = testStatusManager.getByName(example.getStatus()).getId();

            TestExampleResult testExampleResult = testExampleResultRepository.createForRank(example.getRank().intValue(), EMPTY_JSON_LIST, testRun, details, status, duration);

            createExampleSteps(example.getSteps(), testExampleResult, testIssue);
        });
    }

    /**
     * Rebuilds the outline rows as createExampleResults does, but fills body rows with imported
     * results matched by order across all tables rather than by content.
     */
    private void createOutlineResults(Issue testIssue, TestRun testRun, TestRunResult details, List<ExampleBean> exampleBeans, List<Examples> allExamplesList)
    {
        try
        {
            int positionExample = 0;
            int positionLine = 0;
            int exampleRunCount = 0;
            // create example runs for the outline
            for (Examples examples : allExamplesList)
            {
                TableRow header = examples.getTableHeader();

                List<String> headerValues = header.getCells().stream().map(TableCell::getValue).collect(Collectors.toList());
                testExampleResultRepository.create(positionExample, positionLine++, new Gson().toJson(headerValues), testRun, details, NativeTestRunStatus.TODO.getId(), 0L);

                List<TableRow> body = examples.getTableBody();
                for (TableRow row : body)
                {

                    List<TableCell> rowCells = row.getCells();
                    int isStatusNull = NativeTestRunStatus.TODO.getId();
                    long exampleDuration = 0;
                    List<ExampleStepBean> exampleSteps = Collections.emptyList();
                    if (CollectionUtils.isNotEmpty(exampleBeans) && exampleRunCount < exampleBeans.size())
                    {
                        ExampleBean exampleBean = exampleBeans.get(exampleRunCount);
                        isStatusNull = testStatusManager.getByName(exampleBean.getStatus()).getId();
                        exampleDuration = exampleBean.getDuration();
                        exampleSteps = exampleBean.getSteps();
                    }

                    List<String> bodyValues = rowCells.stream().map(TableCell::getValue).collect(Collectors.toList());
                    TestExampleResult testExampleResult = testExampleResultRepository.create(positionExample, positionLine++, new Gson().toJson(bodyValues), testRun, details, isStatusNull, exampleDuration);
                    createExampleSteps(exampleSteps, testExampleResult, testIssue);
                    exampleRunCount++;
                }
                positionExample++;
            }
        } catch (Exception ex)
        {
            log.warn("Error parsing cucumber scenario outline: {}", ExceptionUtil.getMessage(ex));
        }
    }

    /**
     * Stores each step bean as a step of the example result and then its evidence files as
     * attachments of that step, filed against the test issue.
     */
    private void createExampleSteps(@Nonnull final Collection<ExampleStepBean> exampleSteps, @Nonnull final TestExampleResult testExampleResult, @Nonnull Issue testIssue)
    {
        exampleSteps.forEach(es -> {
            final TestExampleStep testExampleStep = testExampleStepRepository.create(testExampleResult, es);
            attachmentService.createAttachments(es.getEvidences(), testExampleStep.getID(), AttachmentEntityType.TEST_EXAMPLE_STEP, testIssue);
        });
    }

    @Override
    public boolean hasExampleResults(TestRun testRun)
    {
        // True when at least one example row exists, header rows included.
        return testExampleResultRepository.countByTestRun(testRun) > 0;
    }

    @Override
    public boolean hasAssigneeRestrictedRuns()
    {
        // True when any run in the system has an assignee set.
        return testRunRepository.countWithAssignee() > 0;
    }

    @Override
    public boolean hasTestRunResults(TestRun testRun)
    {
        return CollectionUtils.isNotEmpty(testRunResultRepository.findByTestRun(testRun));
    }

    @Override
    public TestRun findTestRun(Issue testExecution, Issue test)
    {
        // Returns null unless the first issue is an execution or sub-execution and the second is a
        // test, so a wrong issue type cannot match a run.
        if ((issueTypeService.isIssueOfType(testExecution, RavenIssueType.TESTEXECUTION) || issueTypeService.isIssueOfType(testExecution, RavenIssueType.SUBTASKTESTEXECUTION))
                && issueTypeService.isIssueOfType(test, RavenIssueType.TEST))
        {
            return testRunRepository.findByExecutionAndTest(testExecution.getId(), test.getId());
        }
        return null;
    }

    @Override
    public Optional<TestRun> findTestRunOptional(Issue testExecution, Issue test) {
        return Optional.ofNullable(findTestRun(testExecution, test));
    }

    /**
     * Unlike findTestRun, this lookup takes raw ids and applies no issue type checks.
     */
    @Override
    public Optional<TestRun> findTestRunById(long testExecutionId, long testIssueId)
    {
        return Optional.ofNullable(testRunRepository.findByExecutionAndTest(testExecutionId, testIssueId));
    }

    @Override
    public TestRun getTestRunById(int id)
    {
        return testRunRepository.findById(id);
    }

    @Override
    public Optional<TestRun> findTestRunOptionalById(int id)
    {
        return Optional.ofNullable(getTestRunById(id));
    }

    @Override
    public TestRunResult getTestRunResultById(int id)
    {
        return testRunResultRepository.findById(id);
    }

    @Override
    public TestExampleResult getExampleResultById(int id)
    {
        return testExampleResultRepository.findById(id);
    }

    /**
     * Lists the run's own attachment files followed by every attachment of the test issue, each
     * paired with its file name.
     */
    @Override
    public List<Pair<String, File>> getAttachmentFiles(TestRun item, @Nullable final Long stepResultId)
    {
        MutableIssue testIssue = issueManager.getIssueObject(item.getTestIssueId());
        List<Pair<String, File>> attachmentFiles = getAllAttachmentFiles(item, stepResultId).stream().map(pair -> Pair.of(pair.getLeft().getFileName(), pair.getRight())).collect(Collectors.toList());
        List<Pair<String, File>> jiraFiles = ComponentAccessor.getAttachmentManager().getAttachments(testIssue)
                .stream().map(attachment ->
                        Pair.of(attachment.getFilename(), RavenAttachmentUtils.getAttachmentFile(attachment.getId().intValue(), attachment.getFilename(), testIssue))
                ).collect(Collectors.toList());
        return Stream.concat(attachmentFiles.stream(), jiraFiles.stream()).collect(Collectors.toList());
    }

    /**
     * Collects the attachments of the run, of its latest step results and of the tests' steps; the
     * first two are resolved against the execution issue and the step attachments against the test
     * issue.
     */
    @Override
    public List<Pair<Attachment, File>> getAllAttachmentFiles(TestRun item, @Nullable final Long stepResultId)
    {
        MutableIssue testIssue = issueManager.getIssueObject(item.getTestIssueId());
        MutableIssue testExecIssue = issueManager.getIssueObject(item.getTestExecIssue());
        // stepResultId is passed on to the result service, which picks the step results to use; a
        // null value is handed on as is.
        List<TestStepResult> stepResults = testStepResultService.findByRunAndLatest(item, stepResultId);
        List<Integer> stepIds = stepResults.stream().map(TestStepResult::getTestStep).map(Entity::getID).collect(Collectors.toList());
        List<Integer> stepResultIds = stepResults.stream().map(Entity::getID).collect(Collectors.toList());
        return Stream.of(
                Triple.of(AttachmentEntityType.TEST_RUN, Collections.singletonList(item.getID()), (Issue) testExecIssue),
                Triple.of(AttachmentEntityType.TEST_STEP_RESULT, stepResultIds, (Issue) testExecIssue),
                Triple.of(AttachmentEntityType.TEST_STEP, stepIds, (Issue) testIssue)
        ).map(this::resolveAttachments)
                .flatMap(Collection::stream).collect(Collectors.toList());
    }

    @Override
    public TestRunValidationResults getValidationResults(TestRun testRun)
    {
        return validationResultsManager.getResults(testRun);
    }

    @Override
    public void setTestRunRank(final TestRun testRun, int rank)
    {
        testRunRepository.setRank(testRun, rank);
    }

    @Override
    public List<TestRun> getTestRunsByRank(Issue execution, final int rank)
    {
        return testRunRepository.findByRank(execution.getId(), rank);
    }

    @Override
    public int countTestRunsByRank(long execution, final int rank)
    {
        return testRunRepository.countByRank(execution, rank);
    }

    @Override
    public boolean isManualTestRun(TestRun item)
    {

        return getTestKind(item) == TestType.MANUAL;

    }

    @Override
    public boolean isCucumberTestRun(TestRun item)
    {

        return getTestKind(item) == TestType.CUCUMBER;

    }

    /**
     * The memento, when present, decides the kind; otherwise the run's version resolves it, and a
     * missing test issue or version gives null.
     */
    @Override
    public TestType getTestKind(TestRun item)
    {
        if (item.getTestMemento() != null)
        {
            // Memento has precedence over version ID
            return TestType.getKindByLegacyName(item.getTestMemento().getType());
        }

        com.atlassian.jira.issue.Issue issue = issueManager.getIssueObject(item.getTestIssueId());
        if (issue == null)
        {
            return null;
        }

        TestVersion version = testVersionManager.getTestVersionForIssueId(item.getTestVersionId(), item.getTestIssueId());
        if (version == null)
        {
            return null;
        }
        return testVersionManager.getTestType(version.getID());
    }

    /**
     * Resolves the run's stored version id against its test issue and returns the id of the
     * version found, logging an error when none is found.
     */
    @Override
    public int requireTestVersionId(TestRun testRun)
    {
        TestVersion version = testVersionManager.getTestVersionForIssueId(testRun.getTestVersionId(), testRun.getTestIssueId());
        if (version == null)
        {
            log.error("Test run with id {} (Test {}) does not have a version", testRun.getID(), testRun.getTestIssueId());
        }
        return version.getID();
    }

    @Override
    public String getTestVersionName(TestRun testRun)
    {
        return testVersionManager.getTestVersionForIssueId(testRun.getTestVersionId(), testRun.getTestIssueId()).getName();
    }

    @Override
    public int getTestVersionId(TestRun testRun)
    {
        return testVersionManager.getTestVersionForIssueId(testRun.getTestVersionId(), testRun.getTestIssueId()).getID();
    }

    @Override
    public boolean isTimeTrackingStarted(TestRun run)
    {
        // A positive start date marks tracking as running; a paused or reset tracker has no
        // positive start.
        return run.getTimeTracking() != null && run.getTimeTracking().getStartDate() > 0;
    }

    /**
     * The triple holds the attachment entity type, the entity ids and the issue the files belong
     * to; each attachment is paired with its file on disk.
     */
    private List<Pair<Attachment, File>> resolveAttachments(Triple<AttachmentEntityType, List<Integer>, Issue> triple)
    {
        return attachmentService.getAttachments(triple.getMiddle(), triple.getLeft())
                .stream().map(attachment -> Pair.of(attachment, RavenAttachmentUtils.getAttachmentFile(attachment, triple.getRight())))
                .collect(Collectors.toList());
    }

    /**
     * Searches an execution's runs with the user's filter; the Boolean tells whether the filter
     * holds conditions of its own, and it is always false for the default query and for
     * non-executions.
     */
    @Override
    public Pair<List<TestRun>, Boolean> searchTestRunsByFilter(Issue testExecution, Pair<String, String> request)
    {
        if (!issueTypeService.isExecutionIssue(testExecution))
        {
            log.debug("Issue {} is not a Test Execution nor a Sub Test Execution", testExecution.getKey());
            return Pair.of(Collections.emptyList(), false);
        }

        // A new builder is made per call from the shared search services, so it keeps no state
        // between searches.
        TestRunJqlFilterBuilder testRunJqlFilterBuilder = new TestRunJqlFilterBuilder(issueSearcher, jqlQueryParser, searchService, issueTypeService);

        Optional<Query> preferencesQueryOpt = testRunJqlFilterBuilder.buildQueryFromPreferences(testExecution, request);
        if (preferencesQueryOpt.isPresent())
        {

            // Runs found by the JQL query are narrowed further by the run fields read from the
            // request, which the query itself does not cover.
            List<TestRun> testRuns = filterTestRuns(findTestRunsByQuery(testExecution, preferencesQueryOpt.get(), testRunJqlFilterBuilder),
                    DynamicFilterTestRunUtil.extractTestRunFieldFromRequest(request.getLeft(), TEST_RUN_FILTER_FIELD_NAMES));

            return Pair.of(testRuns, hasWhereClauses(preferencesQueryOpt.get()));
        }

        // Without stored preferences the default query is used, and its results are not filtered
        // by run fields.
        Optional<Query> defaultQueryOpt = testRunJqlFilterBuilder.buildDefaultQuery(testExecution);
        if (defaultQueryOpt.isPresent())
        {
            List<TestRun> defaultQueryTestRuns = findTestRunsByQuery(testExecution, defaultQueryOpt.get(), testRunJqlFilterBuilder);
            return Pair.of(defaultQueryTestRuns, false);
        }

        return Pair.of(Collections.emptyList(), false);
    }

    /**
     * Applies the run-level filters in turn: begin date against start, end date against finish,
     * executed-by users and overall comment; an empty list or an empty field map returns the list
     * untouched.
     */
    private List<TestRun> filterTestRuns(List<TestRun> testRuns, Map<String, String> dynamicFilterTestRunFields)
    {
        if (CollectionUtils.isEmpty(testRuns) || MapUtils.isEmpty(dynamicFilterTestRunFields))
        {
            return testRuns;
        }

        DynamicFilterDateBean beginDate = DynamicFilterTestRunUtil.parseBeginDate(dynamicFilterTestRunFields).orElse(null);
        DynamicFilterDateBean endDate = DynamicFilterTestRunUtil.parseEndDate(dynamicFilterTestRunFields).orElse(null);
        Set<String> executedBy = DynamicFilterTestRunUtil.parseExecutedBy(dynamicFilterTestRunFields.get(TestExecFilterProps.TESTRUN_EXECUTED_BY.getName()));
        String overallComments = dynamicFilterTestRunFields.get(TestExecFilterProps.TESTRUN_OVERALL_COMMENTS.getName());

        return testRuns.stream()
                .filter(tr -> DynamicFilterTestRunUtil.isInsideDateCriteria(beginDate, tr.getStartDate()))
                .filter(tr -> DynamicFilterTestRunUtil.isInsideDateCriteria(endDate, tr.getFinishDate()))
                .filter(tr -> DynamicFilterTestRunUtil.isExecutedByUser(tr, executedBy))
                .filter(tr -> DynamicFilterTestRunUtil.containsOverallComment(tr, overallComments))
                .collect(Collectors.toList());
    }

    /**
     * Maps each issue id found by the query to this execution's run, drops ids that have no run
     * here and sorts by rank ascending.
     */
    private List<TestRun> findTestRunsByQuery(Issue testExecution, Query query, TestRunJqlFilterBuilder filterBuilder)
    {
        return filterBuilder.findIssueIds(query).stream()
                .map(testIssueId -> testRunRepository.findByExecutionAndTest(testExecution.getId(), testIssueId))
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingInt(TestRun::getRank))
                .collect(Collectors.toList());
    }

    /**
     * True when the query has conditions besides the issue type and the single-argument
     * testExecutionTests function.
     */
    private Boolean hasWhereClauses(Query query)
    {
        return CollectionUtils.isNotEmpty(getRelevantClauses(query));
    }

    /**
     * Returns the top-level clauses of the query's where clause, leaving out issue type clauses
     * and the testExecutionTests function with one argument; a missing query, where clause or
     * sub-clause list gives an empty list.
     */
    private List<Clause> getRelevantClauses(Query query)
    {
        Predicate<Clause> notTestIssueTypeClause = clause -> !clause.getName().equalsIgnoreCase("issuetype");
        Predicate<Clause> notTestExecutionClause = clause ->
                !(clause instanceof TerminalClauseImpl)
                        || !(((TerminalClauseImpl) clause).getOperand() instanceof FunctionOperand)
                        || !((TerminalClauseImpl) clause).getOperand().getName().equalsIgnoreCase("testExecutionTests")
                        || ((FunctionOperand) ((TerminalClauseImpl) clause).getOperand()).getArgs().size() != 1;

        // With "issuetype = Test AND issue in testExecutionTests(X) AND priority = High" only the
        // priority clause is kept, so hasWhereClauses reports true.
        return Optional.ofNullable(query)
                .map(Query::getWhereClause)
                .map(Clause::getClauses)
                .filter(CollectionUtils::isNotEmpty).isPresent() ? query.getWhereClause()
                .getClauses()
                .stream()
                .filter(notTestIssueTypeClause)
                .filter(notTestExecutionClause)
                .collect(Collectors.toList()) :
                Collections.emptyList();
    }

    /**
     * Returns the execution's runs under the archive filter, keeping only runs whose test still
     * exists as a created test issue; non-execution issues give an empty list.
     */
    @Override
    public List<TestRun> getTestRunsForExecution(Issue testExecution, final ArchiveFilterMode archiveFilter)
    {
        if (!issueTypeService.isIssueOfType(testExecution, RavenIssueType.TESTEXECUTION) && !issueTypeService.isIssueOfType(testExecution, RavenIssueType.SUBTASKTESTEXECUTION))
        {
            return Collections.emptyList();
        }
        log.debug("     ~^~^~^~^ #### Getting Test Runs for Test Execution {}", testExecution.getKey());
        long repoTimestamp = System.nanoTime();
        List<TestRun> result = testRunRepository.findByExecution(testExecution.getId(), archiveFilter);
        long repoEndTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Found {} Test Runs. Elapsed Time: {}", result.size(), TimeUnit.NANOSECONDS.toMillis(repoEndTimestamp - repoTimestamp));
        log.debug("     ~^~^~^~^ #### Validating returned Test Runs for Test Execution {}", testExecution.getKey());

        return filterValidTestRuns(result);
    }

    @Override
    public List<TestRun> getActiveTestRunsForExecution(final Issue testExecution)
    {
        return getTestRunsForExecution(testExecution, ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY);
    }

    @Override
    public List<TestRun> getAllTestRunsForExecution(final Issue testExecution)
    {
        return getTestRunsForExecution(testExecution, ArchiveFilterMode.NO_FILTER);
    }

    /**
     * The tests of the execution's runs, once each, in run order; tests that no longer exist are left out.
     */
    @Override
    public List<Issue> getTests(final Issue testExecution)
    {
        // Each test appears once, in the order of its first run, and tests whose issue can no
        // longer be loaded are dropped.
        return getAllTestRunsForExecution(testExecution).stream()
                .map(TestRun::getTestIssueId)
                .distinct()
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Same as getTestRunsForExecution but by id, without checking the execution's issue type.
     */
    @Override
    public List<TestRun> getTestRunsForExecutionId(final long testExecutionId, final ArchiveFilterMode archiveFilter)
    {
        log.debug("     ~^~^~^~^ #### Getting Test Runs for Test Execution {}", testExecutionId);
        long repoTimestamp = System.nanoTime();
        List<TestRun> result = testRunRepository.findByExecution(testExecutionId, archiveFilter);
        long repoEndTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Found {} Test Runs. Elapsed Time: {}", result.size(), TimeUnit.NANOSECONDS.toMillis(repoEndTimestamp - repoTimestamp));
        log.debug("     ~^~^~^~^ #### Validating returned Test Runs for Test Execution {}", testExecutionId);

        return filterValidTestRuns(result);
    }

    /**
     * Pages over the runs of several executions; if any issue is not an execution or sub-execution
     * the whole call returns an empty list.
     */
    @Override
    public List<TestRun> getTestRunsForExecutions(final List<Issue> testExecutions, Integer limit, Integer offset, boolean guaranteeOffset) throws LinkException
    {
        if (CollectionUtils.isEmpty(testExecutions) || !testExecutions.stream().allMatch(te -> issueTypeService.isIssueOfType(te, RavenIssueType.TESTEXECUTION) || issueTypeService.isIssueOfType(te, RavenIssueType.SUBTASKTESTEXECUTION)))
        {
            return Collections.emptyList();
        }
        log.debug("     ~^~^~^~^ #### Getting Test Runs for {} Test Executions", testExecutions.size());
        long repoTimestamp = System.nanoTime();
        List<Long> executionsIds = testExecutions.stream()
                .map(Issue::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        List<TestRun> testRuns = testRunRepository.findByExecutionsPaged(executionsIds, limit, offset, guaranteeOffset);
        long repoEndTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Found {} Test Runs. Elapsed Time: {}", testRuns.size(),
            TimeUnit.NANOSECONDS.toMillis(repoEndTimestamp - repoTimestamp));
        return filterValidTestRuns(testRuns);
    }

    /**
     * Paged variant for one execution; the page comes from the repository and runs with invalid
     * tests are removed afterwards, so a page can hold fewer runs than the limit.
     */
    @Override
    public List<TestRun> getTestRunsForExecutionPage(Issue testExecution, final Integer limit, final Integer offset, boolean guaranteeOffset) throws LinkException {
        if (!issueTypeService.isIssueOfType(testExecution, RavenIssueType.TESTEXECUTION) && !issueTypeService.isIssueOfType(testExecution, RavenIssueType.SUBTASKTESTEXECUTION))
        {
            return Collections.emptyList();
        }
        log.debug("     ~^~^~^~^ #### Getting Test Runs for Test Execution {}", testExecution.getKey());
        long repoTimestamp = System.nanoTime();
        List<TestRun> result = testRunRepository.findByExecutionPaged(testExecution.getId(), limit, offset, guaranteeOffset);
        long repoEndTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Found {} Test Runs. Elapsed Time: {}", result.size(), TimeUnit.NANOSECONDS.toMillis(repoEndTimestamp - repoTimestamp));
        log.debug("     ~^~^~^~^ #### Validating returned Test Runs for Test Execution {}", testExecution.getKey());

        return filterValidTestRuns(result);
    }

    /**
     * Loads all test issues in one bulk call and keeps the runs whose test exists, is created and
     * is of the test type, in their original order.
     */
    @NotNull
    private List<TestRun> filterValidTestRuns(List<TestRun> testRunsRaw)
    {
        long validationTimestamp = System.nanoTime();

        List<Long> testIds = testRunsRaw.stream().map(TestRun::getTestIssueId).collect(Collectors.toList());
        if (testIds.isEmpty())
        {
            return Collections.emptyList();
        }
        Set<Long> testIssues = issueManager.getIssueObjects(testIds).stream()
            .filter(issue -> issue != null && issue.isCreated() && issueTypeService.isIssueOfType(issue, RavenIssueType.TEST))
            .map(Issue::getId)
            .collect(Collectors.toSet());

        List<TestRun> validTestRuns = testRunsRaw.stream().filter(run -> testIssues.contains(run.getTestIssueId())).collect(Collectors.toList());

        long validationEndTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Found {} valid Test Runs. Elapsed Time: {}", validTestRuns.size(), TimeUnit.NANOSECONDS.toMillis(validationEndTimestamp - validationTimestamp));
        return validTestRuns;
    }

    /**
     * Same filtering as filterValidTestRuns, but keeps the loaded issues in a map so each adapter
     * gets its test without a second lookup.
     */
    @Override
    public List<TestRunAdapter> getTestRunAdaptersForExecution(final Issue testExecution, final ArchiveFilterMode archiveFilter)
    {
        if (!issueTypeService.isIssueOfType(testExecution, RavenIssueType.TESTEXECUTION) && !issueTypeService.isIssueOfType(testExecution, RavenIssueType.SUBTASKTESTEXECUTION))
        {
            return Collections.emptyList();
        }
        log.debug("     ~^~^~^~^ #### Getting Test Runs for Test Execution {}", testExecution.getKey());
        long repoTimestamp = System.nanoTime();
        List<TestRun> result = testRunRepository.findByExecution(testExecution.getId(), archiveFilter);
        long repoEndTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Found {} Test Runs. Elapsed Time: {}", result.size(), TimeUnit.NANOSECONDS.toMillis(repoEndTimestamp - repoTimestamp));
        log.debug("     ~^~^~^~^ #### Validating returned Test Runs for Test Execution {}", testExecution.getKey());

        long validationTimestamp = System.nanoTime();
        List<Long> testIds = result.stream().map(TestRun::getTestIssueId).collect(Collectors.toList());
        if (testIds.isEmpty())
        {
            return Collections.emptyList();
        }
        Map<Long, Issue> testIssues = issueManager.getIssueObjects(testIds).stream()
            .filter(issue -> issue != null && issue.isCreated() && issueTypeService.isIssueOfType(issue, RavenIssueType.TEST))
            .collect(Collectors.toMap(Issue::getId, i -> i));

        List<TestRun> filteredReturn = result.stream().filter(run -> testIssues.containsKey(run.getTestIssueId())).collect(Collectors.toList());

        List<TestRunAdapter> validTestRuns = filteredReturn.stream().map(run -> new TestRunAdapter(run, testIssues.get(run.getTestIssueId()), testExecution)).collect(Collectors.toList());

        long validationEndTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Found {} valid Test Runs. Elapsed Time: {}", validTestRuns.size(), TimeUnit.NANOSECONDS.toMillis(validationEndTimestamp - validationTimestamp));

        return validTestRuns;
    }

    @Override
    public List<TestRunAdapter> getAllTestRunsWithIssues(final Issue execution)
    {
        return getTestRunAdaptersForExecution(execution, ArchiveFilterMode.NO_FILTER);
    }

    /**
     * Returns every run of a test, archived ones included; non-test issues give an empty list.
     */
    @Override
    public List<TestRun> getTestRunsForTest(final Issue test)
    {
        if (!issueTypeService.isIssueOfType(test, RavenIssueType.TEST))
        {
            return Collections.emptyList();
        }
        return testRunRepository.findByTest(test.getId());
    }

    /**
     * Restricts a test's runs to the given executions, archived runs included.
     */
    @Override
    public List<TestRun> getTestRunsForTest(final Issue test, final Set<Long> executionIds)
    {
        if (!issueTypeService.isIssueOfType(test, RavenIssueType.TEST))
        {
            return Collections.emptyList();
        }
        return testRunRepository.findByExecutions(executionIds, Collections.singletonList(test.getId()), ArchiveFilterMode.NO_FILTER);
    }

    @Override
    public List<TestRun> getActiveTestRunsForTest(final Issue test)
    {
        if (!issueTypeService.isIssueOfType(test, RavenIssueType.TEST))
        {
            return Collections.emptyList();
        }
        return testRunRepository.findByTestFiltered(test.getId(), ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY);
    }

    /**
     * Loads the issue by id for the type check before the repository is asked.
     */
    @Override
    public List<TestRun> getTestRunsForTestId(final Long testId)
    {
        if (!issueTypeService.isIssueOfType(issueManager.getIssueObject(testId), RavenIssueType.TEST))
        {
            return Collections.emptyList();
        }
        return testRunRepository.findByTest(testId);
    }

    /**
     * Returns the user's runs in the chosen statuses: a null draft flag means all statuses, true
     * only draft and false only non-draft statuses; no user or a blank user name gives an empty
     * list.
     */
    @Nullable
    @Override
    public List<TestRun> getTestRunsForUser(final @Nullable ApplicationUser user, final @Nullable Boolean draft)
    {
        if (user == null || StringUtils.isBlank(user.getUsername()))
        {
            return Collections.emptyList();
        }

        List<TestRunStatus> statuses;
        if (draft == null)
        {
            statuses = testStatusManager.getAll();
        } else
        {
            if (draft)
            {
                statuses = testStatusManager.getDraftStatuses();
            } else
            {
                statuses = testStatusManager.getNonDraftStatuses();
            }
        }

        if (CollectionUtils.isEmpty(statuses))
        {
            log.debug("Couldn't get the list of test run statuses");
            return Collections.emptyList();
        }

        return testRunDao.findByUserAndStatuses(user, statuses);
    }

    /**
     * Bulk lookup by test ids with no type check and no validity filtering of the runs.
     */
    @Override
    public List<TestRun> getTestRunsForIssues(final Collection<Issue> issues, final ArchiveFilterMode archiveFilter)
    {
        log.trace("     ~^~^~^~^ #### Bulk retrieving all Test Runs for a given list of {} Tests", issues.size());
        long startTimestamp = System.nanoTime();
        Long[] testIds = issues.stream().map(Issue::getId).toArray(Long[]::new);
        List<TestRun> testRuns = testRunRepository.findByTests(testIds, archiveFilter);
        long endTimestamp = System.nanoTime();
        log.trace("     ~^~^~^~^ #### Found {} Test Runs. Elapsed Time: {}", testRuns.size(), TimeUnit.NANOSECONDS.toMillis(endTimestamp - startTimestamp));
        return testRuns;
    }

    @Override
    public List<TestRun> getTestRunsForTestIds(final List<Long> testIds, final ArchiveFilterMode archiveFilter)
    {
        log.trace("     ~^~^~^~^ #### Bulk retrieving all Test Runs for a given list of {} Test ids", testIds.size());
        long startTimestamp = System.nanoTime();
        List<TestRun> testRuns = testRunRepository.findByTests(testIds.toArray(new Long[testIds.size()]), archiveFilter);
        long endTimestamp = System.nanoTime();
        log.trace("     ~^~^~^~^ #### Found {} Test Runs. Elapsed Time: {}", testRuns.size(), TimeUnit.NANOSECONDS.toMillis(endTimestamp - startTimestamp));
        return testRuns;
    }

    /**
     * Bulk lookup by run ids; the repository decides the order of the result.
     */
    @Override
    public List<TestRun> getTestRunsByIds(Set<Long> testRunIds)
    {
        log.trace("     ~^~^~^~^ #### Bulk retrieving all Test Runs for a given list of {} Test run ids", testRunIds.size());
        long startTimestamp = System.nanoTime();
        List<TestRun> testRuns = testRunRepository.findByIds(testRunIds);
        long endTimestamp = System.nanoTime();
        log.trace("     ~^~^~^~^ #### Found {} Test Runs. Elapsed Time: {}", testRuns.size(), TimeUnit.NANOSECONDS.toMillis(endTimestamp - startTimestamp));
        return testRuns;
    }

    /**
     * Returns the test's runs that were open on the given day together with their execution
     * issues; the comparison allows one extra day on both sides.
     */
    @Override
    public List<TestRunAdapter> getTestRunsActiveOn(final Issue test, final DateTime dateTime)
    {
        if (!issueTypeService.isIssueOfType(test, RavenIssueType.TEST))
        {
            return Collections.emptyList();
        }
        log.debug("     ~^~^~^~^ #### Retrieving all Test Runs for Test {} that were created/finished before/after {}", test.getKey(), dateTime);
        long startTimestamp = System.nanoTime();
        List<TestRun> allTestRuns = testRunRepository.findByTestFiltered(test.getId(), ArchiveFilterMode.NO_FILTER);
        List<TestRun> testRunsActiveOnDate = allTestRuns.stream()
                .filter(tr -> {
                    DateTime startDate = new DateTime(tr.getStartDate());
                    DateTime finishDate = new DateTime(tr.getFinishDate());
                    // A run started 1 March 10:00 and finished 3 March 09:00 is included for 4
                    // March 08:00, since that instant is before the finish plus one day; Joda
                    // reads a null start or finish date as the current instant.
                    return (startDate.isBefore(dateTime.plusDays(1)) && dateTime.isBefore(finishDate.plusDays(1)));
                })
                .collect(Collectors.toList());
        long endTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Found a total of {} Test Runs. Elapsed Time: {}", testRunsActiveOnDate.size(), TimeUnit.NANOSECONDS.toMillis(endTimestamp - startTimestamp));
        log.debug("     ~^~^~^~^ #### Paring Test Runs with Test Execution issues...");
        long linkedIssuestartTimestamp = System.nanoTime();
        // Each adapter loads its execution issue separately, one issue lookup per run.
        List<TestRunAdapter> adapters = testRunsActiveOnDate.stream().map(tr -> new TestRunAdapter(tr, test, issueManager.getIssueObject(tr.getTestExecIssue()))).collect(Collectors.toList());
        long linkedIssuesendTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Test Execution issues preloaded. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(linkedIssuesendTimestamp - linkedIssuestartTimestamp));
        return adapters;
    }

    /**
     * Pairs each of the test's runs under the archive filter with its execution issue, loaded one
     * by one.
     */
    @Override
    public List<TestRunAdapter> getAllTestRunAdaptersForTest(final Issue test, final ArchiveFilterMode archiveFilter)
    {
        if (!issueTypeService.isIssueOfType(test, RavenIssueType.TEST))
        {
            return Collections.emptyList();
        }
        log.debug("     ~^~^~^~^ #### Retrieving all Test Runs for Test {}", test.getKey());
        long startTimestamp = System.nanoTime();
        List<TestRun> allTestRuns = testRunRepository.findByTestFiltered(test.getId(), archiveFilter);
        long endTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Found a total of {} Test Runs. Elapsed Time: {}", allTestRuns.size(), TimeUnit.NANOSECONDS.toMillis(endTimestamp - startTimestamp));
        log.debug("     ~^~^~^~^ #### Paring Test Runs with Test Execution issues...");
        long linkedIssuestartTimestamp = System.nanoTime();
        List<TestRunAdapter> adapters = allTestRuns.stream().map(tr -> new TestRunAdapter(tr, test, issueManager.getIssueObject(tr.getTestExecIssue()))).collect(Collectors.toList());
        long linkedIssuesendTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Test Execution issues preloaded. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(linkedIssuesendTimestamp - linkedIssuestartTimestamp));
        return adapters;
    }

    /**
     * Returns the test's runs that were not archived at the given moment, with execution issues
     * loaded in one bulk call.
     */
    @Override
    public List<TestRunAdapter> getUnarchivedTestRunsAt(final Issue test, final DateTime dateTime)
    {
        if (!issueTypeService.isIssueOfType(test, RavenIssueType.TEST))
        {
            return Collections.emptyList();
        }
        log.debug("     ~^~^~^~^ #### Retrieving Test Runs that were not archived at {}, for Test {}", dateTime, test.getKey());
        long startTimestamp = System.nanoTime();
        // The DAO gives the ids of runs that were archived at that moment; every other run of the
        // test is kept.
        Set<Integer> archivedTestRunIds = testRunDao.findArchivedTestRunIds(Collections.singletonList(test), dateTime);
        List<TestRun> notArchivedTestRuns = testRunRepository.findByTest(test.getId())
                .stream()
                .filter(run -> !archivedTestRunIds.contains(run.getID()))
                .collect(Collectors.toList());
        long endTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Found a total of {} Test Runs. Elapsed Time: {}",
                notArchivedTestRuns.size(), TimeUnit.NANOSECONDS.toMillis(endTimestamp - startTimestamp));
        log.debug("     ~^~^~^~^ #### Paring Test Runs with Test Execution issues...");
        long linkedIssuestartTimestamp = System.nanoTime();
        Set<Long> executionIds = notArchivedTestRuns.stream().map(TestRun::getTestExecIssue).collect(Collectors.toSet());
        Map<Long, Issue> objects = issueManager.getIssueObjects(executionIds).stream()
                .collect(Collectors.toMap(Issue::getId, i -> i, (i, j) -> i));
        List<TestRunAdapter> adapters = notArchivedTestRuns.stream()
                .map(tr -> new TestRunAdapter(tr, test, objects.get(tr.getTestExecIssue())))
                .collect(Collectors.toList());
        long linkedIssuesendTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Test Execution issues preloaded. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(linkedIssuesendTimestamp - linkedIssuestartTimestamp));
        return adapters;
    }

    /**
     * Builds adapters for the runs of many tests; null issues are skipped and runs whose test or
     * execution is not found are dropped.
     */
    @Override
    public List<TestRunAdapter> getTestRunAdaptersForIssues(final Collection<Issue> issues, final ArchiveFilterMode archiveFilter)
    {
        if (CollectionUtils.isEmpty(issues))
        {
            return Collections.emptyList();
        }
        log.debug("     ~^~^~^~^ #### Bulk retrieving all Test Runs for a given list of {} Tests", issues.size());
        long startTimestamp = System.nanoTime();
        Long[] testIds = issues.stream().filter(Objects::nonNull).map(Issue::getId).toArray(Long[]::new);
        List<TestRun> allTestRuns = testRunRepository.findByTests(testIds, archiveFilter);
        log.debug("     ~^~^~^~^ #### Creating a cache of Test Execution issues for Test Runs");
        long linkedIssuestartTimestamp = System.nanoTime();
        Set<Long> executionIds = allTestRuns.stream().map(TestRun::getTestExecIssue).collect(Collectors.toSet());
        // No runs means no execution ids, so the method returns before any issue lookup.
        if (executionIds.isEmpty())
        {
            return Collections.emptyList();
        }
        List<MutableIssue> executionIssues = issueManager.getIssueObjects(executionIds);
        Map<Long, Issue> objects = executionIssues.stream().collect(Collectors.toMap(Issue::getId, i -> i));
        long linkedIssuesendTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Found a total of {} Test Execution issues. Elapsed Time: {}", executionIssues.size(), TimeUnit.NANOSECONDS.toMillis(linkedIssuesendTimestamp - linkedIssuestartTimestamp));
        Map<Long, Issue> testIssues = issues.stream().filter(Objects::nonNull).collect(Collectors.toMap(Issue::getId, i -> i));
        List<TestRunAdapter> adapters = allTestRuns.stream()
                .map(tr -> new TestRunAdapter(tr, testIssues.get(tr.getTestIssueId()), objects.get(tr.getTestExecIssue())))
                .filter(adapter -> adapter.getTest() != null && adapter.getTestExecution() != null)
                .collect(Collectors.toList());
        long endTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Found a total of {} Test Runs. Elapsed Time: {}", adapters.size(), TimeUnit.NANOSECONDS.toMillis(endTimestamp - startTimestamp));
        return adapters;
    }

    @Override
    public List<TestRun> getAllTestRuns()
    {
        return testRunRepository.findAll();
    }

    @Override
    public List<TestRun> getTestRunsByStatus(TestRunStatus status)
    {
        // Spring's Assert rejects a null status with IllegalArgumentException before the
        // repository is queried.
        Assert.notNull(status);
        return testRunRepository.findByStatus(status.getId(), ArchiveFilterMode.NO_FILTER);
    }

    /**
     * Chooses the progress kind: runs without memento are estimated from their dataset or
     * definition, data-driven mementos count iterations, manual mementos count steps, and anything
     * else has undefined progress.
     */
    @Override
    public TestRunProgressBean getProgress(@Nonnull TestRun testRun)
    {
        boolean useTestMemento = testRun.getTestMemento() != null;
        if (!useTestMemento)
        {
            return getDataDrivenProgress(testRun);
        }

        if (DataDrivenTestChecks.isDataDriven(datasetMementoManager.getDatasetMemento(testRun)))
        {
            return getIterationProgress(testRun);
        }

        TestType kindByLegacyName = TestType.getKindByLegacyName(testRun.getTestMemento().getType());
        if (kindByLegacyName == TestType.MANUAL)
        {
            return getManualProgress(testRun);
        }

        return TestRunProgressBean.createUndefinedProgress();
    }

    /**
     * Estimates progress before the run has a memento, so the done part of each pair is always 0.
     */
    private TestRunProgressBean getDataDrivenProgress(TestRun testRun)
    {
        DatasetKey datasetKey = DatasetKey.of(testRun.getID(), DatasetEntityType.TEST_RUN);
        Optional<DatasetIterationCount> iterationCountOptional = datasetManager.getIterationCounts(Collections.singleton(datasetKey))
                .forKey(datasetKey);
        // A non-empty dataset decides alone: its iteration count becomes the total.
        if (iterationCountOptional.isPresent() && !DataDrivenTestChecks.isEmptyDataset(iterationCountOptional.get().getCount()))
        {
            return TestRunProgressBean.createDataDriven(Pair.of(iterationCountOptional.get().getCount(), 0));
        }

        int testVersionId = testVersionManager.getTestVersionForIssueId(testRun.getTestVersionId(), testRun.getTestIssueId()).getID();
        // Manual versions count steps, including those of called tests.
        if (testVersionManager.isManualVersion(testVersionId))
        {
            int testStepsCount = countTestSteps(testRun.getTestIssueId(), testVersionId);
            return TestRunProgressBean.createProgress(Pair.of(testStepsCount, 0));
        }

        // The label lets the Cucumber branch fall through to undefined progress when the outline
        // has too few example rows.
        noOptOut:
        if (testVersionManager.isCucumberVersion(testVersionId))
        {
            // when data set does not exist
            if (!iterationCountOptional.isPresent() || iterationCountOptional.get().getCount() == 0)
            {
                MutableIssue issue = issueManager.getIssueObject(testRun.getTestIssueId());
                int size = cucumberDefinitionManager.countExampleRowsOfIssue(issue, testVersionId);

                // Only more than one example row gives outline progress; one row or none leads to
                // undefined progress.
                boolean createOutlineProgress = size > 1;
                if (!createOutlineProgress)
                {
                    break noOptOut;
                }

                return TestRunProgressBean.createDataDriven(Pair.of(size, 0));
            }
        }
        return TestRunProgressBean.createUndefinedProgress();
    }

    /**
     * Total is the number of iterations and done is the number whose run status is final.
     */
    private TestRunProgressBean getIterationProgress(TestRun testRun)
    {
        List<TestRunIteration> iterations = datasetMementoManager.getIterations(testRun.getID());
        return TestRunProgressBean.createDataDriven(Pair.of(iterations.size(), countFinalIterations(iterations)));
    }

    private int countFinalIterations(List<TestRunIteration> iterations)
    {
        return (int) iterations.stream()
                .map(TestRunIteration::getStatus)
                .map(testStatusManager::getById)
                .filter(TestRunStatus::isFinal)
                .count();
    }

    /**
     * Total is the number of step mementos and done the number of final step statuses.
     */
    private TestRunProgressBean getManualProgress(TestRun testRun)
    {
        int totalSteps = mementoManager.getStepMementos(testRun).size();
        int finalSteps = countFinalSteps(testRun, totalSteps);

        return TestRunProgressBean.createProgress(Pair.of(totalSteps, finalSteps));
    }

    private int countFinalSteps(TestRun testRun, int totalSteps)
    {
        return (int) getStepStatuses(testRun, null, totalSteps).stream()
                .filter(this::isFinalStatus).count();
    }

    /**
     * Returns the step statuses for the given iteration.
     * When there are no step results, the list is filled with the iteration's default step status.
     *
     * @param testRun         - test run
     * @param iteration       - iteration for which step statuses needs to be computed
     * @param totalStepsCount - expected total number of step statuses
     * @return List of step statuses
     */
    private List<Integer> getStepStatuses(TestRun testRun, @Nullable TestRunIteration iteration, int totalStepsCount)
    {
        Integer defaultStepStatus = getIterationStatusId(iteration);
        List<TestStepResult> stepResults = Optional.ofNullable(iteration)
                .map(TestRunIteration::getID)
                .map(iterationId -> testStepResultService.findByRunAndLatest(testRun, iterationId))
                .orElseGet(() -> testStepResultService.findResultsForRun(testRun));

        List<Integer> stepStatuses = stepResults.stream().map(TestStepResult::getStatus).collect(Collectors.toList());

        // Stored results are returned as they are, without padding, even when they are fewer than
        // the expected total.
        if (CollectionUtils.isNotEmpty(stepStatuses))
        {
            return stepStatuses;
        }

        List<Integer> paddedStepStatuses = IntStream.range(0, totalStepsCount - stepStatuses.size())
                .boxed().map(i -> defaultStepStatus)
                .collect(Collectors.toList());

        return Stream.concat(stepStatuses.stream(), paddedStepStatuses.stream()).collect(Collectors.toList());
    }

    private Integer getIterationStatusId(@Nullable TestRunIteration iteration)
    {
        return Optional.ofNullable(iteration)
                .map(TestRunIteration::getStatus)
                .map(testStatusManager::getById)
                .map(StepStatusMapper::toStepStatus)
                .map(TestStepStatus::getId)
                .orElseGet(NativeTestStepStatus.TODO::getId);
    }

    /**
     * Counts steps of a manual test and of all tests it calls, excluding the call steps; a null
     * test id, a negative version id or a missing test issue gives 0.
     */
    private int countTestSteps(Long testIssueId, int testVersionId)
    {
        if ((testIssueId == null) || (testVersionId < 0))
        {
            return 0;
        }
        Issue testIssue = issueManager.getIssueObject(testIssueId);
        if (testIssue == null)
        {
            return 0;
        }
        List<Long> calledTestIssueIds = collectCallTestIssues(0, testIssue, testVersionId);
        boolean isProgressUndefined = calledTestIssueIds.stream()
                .map(issueManager::getIssueObject)
                .allMatch(customFieldValueProvider::isManualTest);
        // Every called test must be manual by the custom field provider; one non-manual called
        // test makes the count 0.
        if (!isProgressUndefined)
        {
            // one or more called tests can't contribute to the step count
            return 0;
        }
        int progress = 0;
        // Called tests are counted at their latest version, and a test reached through two calls
        // is counted twice; own steps 3 plus one called test with 2 give 5.
        for (int i = 0; i < calledTestIssueIds.size(); i++)
        {
            Long calledTestIssueId = calledTestIssueIds.get(i);
            progress += testStepService.countTestStepsOfTestVersionExcludingCallTests(calledTestIssueId, testVersionManager.getLatestVersionId(calledTestIssueId));
        }
        progress += testStepService.countTestStepsOfTestVersionExcludingCallTests(testIssueId, testVersionId);
        return progress;
    }

    /**
     * Gathers called test ids depth first, each followed by the tests it calls in turn, down to
     * five levels of calls.
     */
    private List<Long> collectCallTestIssues(int n, final Issue testIssue, int testVersionId)
    {
        int limit = 5;
        List<Long> calledTests = new ArrayList<>();
        // The depth cap also ends cycles of tests calling each other, since every recursion raises
        // n by one.
        if (n >= limit || testIssue == null)
        {
            return calledTests;
        }

        // Only the first level uses the given version; deeper levels use each called test's latest
        // version.
        List<Long> calledTestIssueIds = testCallRepository.findCalledTestIds(testIssue.getId(), testVersionId);
        for (Long id : calledTestIssueIds)
        {
            if (id != null)
            {
                Issue calledTestIssue = issueManager.getIssueObject(id);
                if (calledTestIssue != null)
                {
                    calledTests.add(id);
                    calledTests.addAll(collectCallTestIssues(n + 1, calledTestIssue, testVersionManager.getLatestVersionId(calledTestIssue.getId())));
                }
            }
        }

        return calledTests;
    }

    /**
     * A step status is final when the run status it maps to is final; an unknown id or a status
     * without a mapped run status counts as not final.
     */
    private boolean isFinalStatus(Integer status)
    {
        TestStepStatus testStepStatus = testStepStatusManager.getById(status);
        if (testStepStatus != null)
        {
            TestRunStatus testRunStatus = testStepStatus.getTestRunStatus();
            return ((testRunStatus != null) && testRunStatus.isFinal());
        }
        return false;
    }

    //------------------------------------------------------------------------------------------------------------------
    // TEST EXAMPLE RESULTS
    //------------------------------------------------------------------------------------------------------------------


    @Override
    public List<TestExampleResult> getExampleResults(TestRun testRun)
    {
        // Null is rejected with IllegalArgumentException rather than returning an empty list.
        if (testRun == null)
        {
            throw new IllegalArgumentException("null testRun");
        }
        return testExampleResultRepository.findByTestRun(testRun);
    }

    @Override
    public ExampleResultsByTable getExampleResultsByTable(TestRun testRun)
    {
        // Wraps the run's example rows in a bean that groups them by examples table.
        List<TestExampleResult> results = getExampleResults(testRun);
        return new ExampleResultsByTable(results);
    }

    @Override
    public List<TestExampleResult> getExampleResultsForResult(TestRunResult testRunResult)
    {
        if (testRunResult == null)
        {
            throw new IllegalArgumentException("null test run result");
        }
        return testExampleResultRepository.findByTestRunResult(testRunResult);
    }

    @Override
    public List<TestRunResult> getRunResults(final TestRun testRun)
    {
        if (testRun == null)
        {
            throw new IllegalArgumentException("null testRun");
        }
        return testRunResultRepository.findByTestRun(testRun);
    }

    /**
     * Saves with the single-update flag set, so a status change on a non-archived run publishes a
     * status event.
     */
    @Override
    public void saveTestRun(TestRun testRun)
    {
        updateTestRun(testRun, true);
    }

    /**
     * Stores the run, evicts it from the cache and, when asked, publishes a status event if the
     * status differs from the stored copy.
     */
    @Override
    public void updateTestRun(final TestRun testRun, boolean isMultipleUpdate)
    {
        if (testRun == null)
        {
            throw new IllegalArgumentException("null testRun");
        }
        // The stored copy is read before the update, since afterwards the status difference could
        // no longer be seen.
        TestRun old = testRunRepository.findById(testRun.getID());
        testRunRepository.update(testRun);
        testRunCache.invalidate(testRun.getID());

        // Batch callers pass false and publish one event for all runs themselves.
        if (isStatusChanged(testRun, old) && isMultipleUpdate)
        {
            eventPublisher.publish(new TestRunStatusUpdatedEvent(testRun));
        }
    }

    private boolean isStatusChanged(TestRun testRun, TestRun old)
    {
        // Archived runs never count as changed, so changing an archived run's status publishes no
        // event.
        return old.getStatus() != testRun.getStatus() && archivableEntityFilter.isNotArchived(testRun);
    }

    /**
     * Persists a new status on a test run and updates the test execution workflow.
     *
     * @param run    test run on which status will be updated
     * @param status new status for the test run
     * @return true if test execution was modified by workflow
     */
    @Override
    public boolean changeTestRunStatus(TestRun run, TestRunStatus status)
    {
        return changeTestRunStatusWithErrors(run, status, ErrorCollections.empty());
    }

    /**
     * Applies a user's status choice: initialises the run, sets the executing user, timestamps,
     * saves, syncs child results when enabled, sends emails, logs activity and transitions the
     * execution; returns whether the execution's workflow moved.
     */
    @Override
    public boolean changeTestRunStatusWithErrors(TestRun testRun, TestRunStatus status, ErrorCollection errors)
    {
        // Initialisation comes first so a run without memento gets one before its status is
        // recorded.
        validateTestRun(testRun);
        TestRunStatus oldStatus = testStatusManager.getById(testRun.getStatus());
        boolean statusValueChanged = status.getId() != oldStatus.getId();

        // The executing user is replaced only on a real change, so setting the same status again
        // keeps the former user.
        if (statusValueChanged)
        {
            setCurrentUser(testRun);
        }

        testRun.setStatus(status.getId());
        // Requirement coverage of the run is flagged for recomputation rather than computed here.
        testRunRequirementRepository.markForRecalculation(testRun.getID());

        applyStatusTimestamps(testRun, status);

        long recalculationTimestamp = System.nanoTime();
        saveTestRun(testRun);
        long recalculationEndTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Update Test Run. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(recalculationEndTimestamp - recalculationTimestamp));

        // Child syncing covers step results, example rows and iterations; the batch path leaves
        // iterations out.
        if (ravenConfiguration.isStepStatusSyncEnabled())
        {
            updateStepResultStatuses(testRun, status);
            updateExampleResultStatuses(testRun, status);
            updateIterationStatuses(testRun, status);
        }

        notifyFinalStatus(testRun, status);
        notifyPrecedentTestRun(testRun, status);

        statusChangeActivityService.logStatusChange(testRun, oldStatus);

        long workflowTimestamp = System.nanoTime();
        // The execution's workflow runs last, after the run is saved, so it sees the new status.
        boolean result = executionWorkflowHelper.transitionIssueForExecution(testRun.getTestExecIssue(), errors);
        long workflowEndTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Update Test Execution Workflow. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(workflowEndTimestamp - workflowTimestamp));

        return result;
    }

    /**
     * Status change guarded by the per-run lock; a lock already held fails at once with an "update
     * underway" message instead of waiting.
     */
    @Override
    public OperationResult<TestRunStatus> changeTestRunStatusLocked(TestRun run, TestRunStatus targetStatus)
    {
        ClusterLock lock = testRunLockService.getLock(run.getID());
        if (lock.tryLock())
        {
            try
            {
                // A final status with required custom fields left empty is refused before any data
                // changes.
                if (targetStatus.isFinal() && !customFieldsValidationService.isValid(run))
                {
                    return OperationResult.fail(i18nHelper.getText("test-run.custom-fields.error.final-status-with-empty-required-cfs"));
                }
                changeTestRunStatusWithErrors(run, targetStatus, ErrorCollections.empty());
                // Time tracking is adjusted here, after the status change, since
                // changeTestRunStatusWithErrors does not touch it.
                updateTimeTracking(run, targetStatus);
                return OperationResult.success(targetStatus);
            } finally
            {
                lock.unlock();
            }
        }

        return OperationResult.fail(i18nHelper.getText("test-execution.workflow-status.update-underway"));
    }

    /**
     * Sets the start date only once; final statuses set the finish date to now and other statuses
     * clear it, so reopening a passed run to EXECUTING removes its finish date.
     */
    private void applyStatusTimestamps(TestRun testRun, TestRunStatus targetStatus)
    {
        if (testRun.getStartDate() == null)
        {
            testRun.setStartDate(new Date());
        }

        if (!targetStatus.isFinal())
        {
            testRun.setFinishDate(null);
        } else
        {
            testRun.setFinishDate(new Date());
        }
    }

    /**
     * An email goes out only for final statuses that are also among the configured notification
     * statuses, matched by id.
     */
    private boolean isSendingFinalStatus(TestRunStatus status)
    {
        return status.isFinal() && ravenConfigurationService.getNotificationStatuses().stream().
                map(TestRunStatus::getId).anyMatch(e -> e == status.getId());
    }

    /**
     * Changes many runs to one status: runs already in it are skipped, each remaining run is
     * changed one at a time, activity entries are written in one batch, and the execution workflow
     * sees all changed runs at the end.
     */
    @Override
    public boolean changeStatusForRuns(List<TestRun> runs, TestRunStatus targetStatus, ErrorCollection errors)
    {
        List<TestRun> filtered = runs.stream().filter(e -> e.getStatus() != targetStatus.getId()).collect(Collectors.toList());

        ActivityLogBatch activityLogBatch = new ActivityLogBatch();
        filtered.forEach(tr -> changeStatusInBatch(tr, targetStatus, activityLogBatch));

        // Flushing after the loop writes the queued activity entries in one go.
        activityLogBatch.flush();

        // notify only if state of the test runs was affected
        if (!filtered.isEmpty())
        {
            // Only the last changed run is used to notify the assignee of the run that follows it.
            notifyPrecedentTestRun(filtered.get(filtered.size() - 1), targetStatus);
        }

        // One event covers all changed runs; it is published even when no run changed, then
        // carrying an empty array.
        eventPublisher.publish(new TestRunStatusUpdatedEvent(filtered.toArray(new TestRun[0])));

        Integer[] testRunIds = filtered.stream().map(Entity::getID).toArray(Integer[]::new);

        // Requirement recomputation is flagged in bulk here, which is why changeStatusInBatch does
        // not flag each run.
        testRunRequirementRepository.markAllForRecalculation(testRunIds);

        return executionWorkflowHelper.transitionTestRuns(filtered, errors);
    }

    /**
     * Per-run part of changeStatusForRuns: the same steps as the single change, but without a
     * per-run event, without iteration syncing and with time tracking adjusted right away.
     */
    private void changeStatusInBatch(TestRun run, TestRunStatus status, ActivityLogBatch batch)
    {
        validateTestRun(run);
        TestRunStatus oldStatus = testStatusManager.getById(run.getStatus());
        boolean statusValueChanged = status.getId() != oldStatus.getId();

        // The activity entry is queued in the batch even when the status is unchanged.
        batch.add(new TestExecActivityLogBean(run.getTestExecIssue(), run.getTestIssueId(), status.getId()));

        if (statusValueChanged)
        {
            setCurrentUser(run);
        }

        run.setStatus(status.getId());

        applyStatusTimestamps(run, status);

        // False suppresses the per-run status event; the caller publishes one event for all runs.
        updateTestRun(run, false);

        updateTimeTracking(run, status);

        if (ravenConfiguration.isStepStatusSyncEnabled())
        {
            updateStepResultStatuses(run, status);
            updateExampleResultStatuses(run, status);
        }

        notifyFinalStatus(run, status);

        // Status names are lowercased for the activity log, and the log is written even when old
        // and new status are the same.
        TestRunActivityItemBean statusChangedItem = new TestRunActivityItemBean("Status", oldStatus.getName().toLowerCase(), status.getName().toLowerCase());
        testRunActivityManager.logChanges(run, TestRunActivityType.CHANGE_STATUS, null, Lists.newArrayList(statusChangedItem));
    }

    /**
     * Records the logged-in user as executor; runs with a memento also get their Cucumber example
     * rows rebuilt.
     */
    private void setCurrentUser(TestRun actualTestRun)
    {
        // Requires a logged-in user, since its key is read without a null check.
        actualTestRun.setUser(UserUtil.getLoggedInUser().getKey());
        TestMemento memento = actualTestRun.getTestMemento();
        if (memento != null)
        {
            try
            {
                // Parse failures and missing pieces are only logged, so a broken outline does not
                // stop the status change.
                refreshCucumberDefinition(actualTestRun, memento);
            } catch (ParserException.CompositeParserException | NullPointerException ex)
            {
                log.warn("Error parsing cucumber scenario outline: {}", ExceptionUtil.getMessage(ex));
            }
        }
    }

    private void refreshCucumberDefinition(final TestRun actualTestRun, final TestMemento memento)
    {
        TestType mementoTestType = TestType.getKindByLegacyName(memento.getType());
        if (mementoTestType == TestType.CUCUMBER)
        {
            List<TestRunResult> runResults = testRunResultRepository.findByTestRun(actualTestRun);
            if (CollectionUtils.isNotEmpty(runResults))
            {
                // Example rows go before the run results they may point to.
                testExampleResultRepository.deleteByTestRun(actualTestRun);
                testRunResultRepository.deleteByTestRun(actualTestRun);

                ScenarioType parsedType = ScenarioType.valueOf(memento.getCucumberType());
                if (parsedType == ScenarioType.SCENARIO_OUTLINE)
                {
                    Issue actualTest = issueManager.getIssueObject(actualTestRun.getTestIssueId());
                    // Rows are only rebuilt for a test issue that still exists and is created.
                    if (actualTest != null && actualTest.isCreated())
                    {
                        TestVersion testVersion = testVersionManager.getTestVersion(actualTestRun.getTestVersionId(), actualTest);
                        cucumberDefinitionManager.getDefinitionOrDefault(actualTest.getId(), testVersion.getID())
                                .ifPresent(bean -> createExampleResults(bean.getValue(), actualTestRun));
                    }
                }
            }
        }
    }

    @Override
    public void assignTestRun(TestRun testRun, @Nonnull ApplicationUser assignee, boolean sendEmail)
    {
        setAssignee(testRun, assignee.getKey(), sendEmail);
    }

    /**
     * Changes the assignee key, saves, optionally emails old and new assignee, and logs the
     * change; setting the current value again does nothing, with null handled by Objects.equals.
     */
    @Override
    public void setAssignee(TestRun testRun, @Nullable String assignedTo, boolean notify)
    {
        String currentAssignedTo = testRun.getAssignee();
        if (Objects.equals(currentAssignedTo, assignedTo))
        {
            return;
        }
        testRun.setAssignee(assignedTo);
        saveTestRun(testRun);

        if (notify)
        {
            // Users are resolved after saving; the activity log below keeps the raw keys rather
            // than the resolved users.
            notifyAssigneeChange(testRun, resolveAssigneeUser(testRun, currentAssignedTo), resolveAssigneeUser(testRun, assignedTo));
        }

        TestRunActivityItemBean assigneeChangeItem = new TestRunActivityItemBean("Assignee", currentAssignedTo, assignedTo);
        testRunActivityManager.logChanges(testRun, TestRunActivityType.CHANGE_ASSIGNEE, null, Lists.newArrayList(assigneeChangeItem));
    }

    /**
     * Loads the user for a key and falls back to the execution's assignee when no user is found,
     * unless the key is the marker string that stands for an explicit unassignment.
     */
    private ApplicationUser resolveAssigneeUser(TestRun testRun, String key)
    {
        ApplicationUser user = userManager.getUserByKey(key);
        if (user == null && !"\u241eunassigned\u241e".equals(key))
        {
            user = issueManager.getIssueObject(testRun.getTestExecIssue()).getAssignee();
        }
        return user;
    }

    @Override
    public ApplicationUser getAssignee2(final TestRun testRun)
    {
        return getAssigneeUser(testRun, null);
    }

    /**
     * Works out the effective assignee: the marker string gives null, a stored key gives that user
     * even if unknown, and a run without a user falls back to the execution's assignee.
     */
    @Override
    public ApplicationUser getAssigneeUser(TestRun testRun, Issue testExecution)
    {
        ApplicationUser assignee = null;

        if ("\u241eunassigned\u241e".equals(testRun.getAssignee()))
        {
            // Test Run is explicitly unassigned
            return null;
        }

        if (StringUtils.isNotEmpty(testRun.getAssignee()))
        {
            assignee = userManager.getUserByKeyEvenWhenUnknown(testRun.getAssignee());
        }

        // Callers that already hold the execution issue pass it to avoid a lookup; otherwise it is
        // loaded by the run's execution id.
        Issue testExecutionIssue = Optional.ofNullable(testExecution)
                .orElseGet(() -> issueManager.getIssueObject(testRun.getTestExecIssue()));

        if (assignee == null && testExecutionIssue != null && testExecutionIssue.getAssignee() != null)
        {
            // If the Test Run has no assignee, it will inherit its Parent Test Execution's assignee
            assignee = userManager.getUserByKeyEvenWhenUnknown(testExecutionIssue.getAssignee().getKey());
        }
        return assignee;
    }

    @Nullable
    @Override
    public ApplicationUser getUser(TestRun testRun)
    {
        return getOptionalUser(testRun).orElse(null);
    }

    /**
     * A blank or missing user key gives an empty result; other keys resolve even when the user is
     * unknown.
     */
    private Optional<ApplicationUser> getOptionalUser(TestRun testRun)
    {
        return Optional.ofNullable(testRun.getUser())
                .filter(StringUtils::isNotBlank)
                .map(userManager::getUserByKeyEvenWhenUnknown);
    }

    /**
     * Updates the step results of a test run after its status has changed.
     *
     * For PASS and TODO, every step result gets the new status.
     *
     * If {@link RavenConfiguration#isFailTodoStepsEnabled()} is enabled and the new status is FAIL,
     * step results still in TODO get the new status as well.
     *
     * @param testRun the test run
     * @param status the new test run status given by user
     */
    private void updateStepResultStatuses(TestRun testRun, TestRunStatus status)
    {
        Set<NativeTestRunStatus> applicableStatuses = EnumSet.of(NativeTestRunStatus.PASS, NativeTestRunStatus.TODO);
        if (applicableStatuses.contains(status))
        {
            for (TestStepResult testStepResult : testStepResultRepository.findByTestRun(testRun))
            {
                // Results already in the target status are not saved again.
                if (status.getId() != testStepResult.getStatus())
                {
                    testStepResult.setStatus(status.getId());
                    testStepResultRepository.save(testStepResult);
                }
            }
        }

        if (ravenConfiguration.isFailTodoStepsEnabled())
        {
            if (NativeTestRunStatus.FAIL == status)
            {
                for (TestStepResult testStepResult : testStepResultRepository.findByTestRun(testRun))
                {
                    if (testStepResult.getStatus() == NativeTestRunStatus.TODO.getId())
                    {
                        testStepResult.setStatus(status.getId());
                        testStepResultRepository.save(testStepResult);
                    }
                }
            }
        }
    }

    /**
     * Applies the run's new status to each iteration using the same rules as for step results.
     */
    private void updateIterationStatuses(final TestRun testRun, final TestRunStatus status)
    {
        List<TestRunIteration> testRunIterations = datasetMementoManager.getIterations(testRun.getID());

        testRunIterations.forEach(iteration -> updateIterationStatus(status, iteration));
    }

    private void updateIterationStatus(final TestRunStatus status, TestRunIteration iteration)
    {
        Set<NativeTestRunStatus> applicableStatuses = EnumSet.of(NativeTestRunStatus.PASS, NativeTestRunStatus.TODO);
        if (applicableStatuses.contains(status))
        {
            if (iteration.getStatus() != status.getId())
            {
                datasetMementoManager.updateIterationStatus(iteration, status, false);
            }
        }

        if (ravenConfiguration.isFailTodoStepsEnabled())
        {
            if (NativeTestRunStatus.FAIL == status)
            {
                if (iteration.getStatus() == NativeTestRunStatus.TODO.getId())
                {
                    datasetMementoManager.updateIterationStatus(iteration, status, false);
                }
            }
        }
    }

    /**
     * Updates the example results of a test run after its status has changed.
     *
     * For PASS and TODO, every example result gets the new status.
     *
     * If {@link RavenConfiguration#isFailTodoStepsEnabled()} is enabled and the new status is FAIL,
     * example results still in TODO get the new status as well.
     *
     * @param testRun the test run
     * @param status the new test run status given by user
     */
    private void updateExampleResultStatuses(TestRun testRun, TestRunStatus status)
    {
        // Example rows are handled like step results, header rows included, since they carry a
        // status too.
        Set<NativeTestRunStatus> applicableStatuses = EnumSet.of(NativeTestRunStatus.PASS, NativeTestRunStatus.TODO);
        if (applicableStatuses.contains(status))
        {
            for (TestExampleResult testExampleResult : testExampleResultRepository.findByTestRun(testRun))
            {
                if (status.getId() != testExampleResult.getStatus())
                {
                    testExampleResult.setStatus(status.getId());
                    testExampleResultRepository.save(testExampleResult);
                }
            }
        }

        if (ravenConfiguration.isFailTodoStepsEnabled())
        {
            if (NativeTestRunStatus.FAIL == status)
            {
                for (TestExampleResult testExampleResult : testExampleResultRepository.findByTestRun(testRun))
                {
                    if (testExampleResult.getStatus() == NativeTestRunStatus.TODO.getId())
                    {
                        testExampleResult.setStatus(status.getId());
                        testExampleResultRepository.save(testExampleResult);
                    }
                }
            }
        }
    }

    /**
     * Saves the new comment and logs both the old and the new text as one activity change.
     */
    @Override
    public void setComment(TestRun testRun, String comment)
    {
        String earlyComment = testRun.getComment();
        testRun.setComment(comment);
        saveTestRun(testRun);

        TestRunActivityItemBean commentChangeItem = new TestRunActivityItemBean("Comment", earlyComment, comment);
        testRunActivityManager.logChanges(testRun, TestRunActivityType.CHANGE_COMMENT, null, Lists.newArrayList(commentChangeItem));
    }

    /**
     * Updates an example row's status by name and sets all its steps to it; the run status is
     * recomputed only when the row's status really changed.
     */
    @Override
    public com.soldara.raven.model.OperationResult<TestExampleResult> updateExampleResultStatus(int testExampleResultId, String status)
    {
        com.soldara.raven.model.OperationResult<TestExampleResult> result = new com.soldara.raven.model.OperationResult<>();
        TestExampleResult er = testExampleResultRepository.findById(testExampleResultId);
        // A missing row returns errors with no object set.
        if (er == null)
        {
            result.setErrors(Collections.singletonList(i18nHelper.getText("public-rest-api.test-example-result-withId", testExampleResultId)));
            return result;
        }

        List<TestRunActivityItemBean> items = new ArrayList<>();

        boolean statusUpdated = false;
        if (status != null)
        {
            // The name is uppercased before lookup, so "pass" and "PASS" find the same status.
            int newStatusId = testStatusManager.getByName(status.toUpperCase()).getId();
            TestRunStatus oldStatus = testStatusManager.getById(er.getStatus());
            if (newStatusId != er.getStatus())
            {
                // only run if status is changed
                er.setStatus(newStatusId);
                statusUpdated = true;
                // The run's executor becomes the logged-in user, but this is only stored if a
                // later save of the run happens.
                er.getTestRun().setUser(UserUtil.getLoggedInUser().getKey());
                items.add(new TestRunActivityItemBean("Status", oldStatus.getName().toLowerCase(), status.toLowerCase()));
            }
            // update all steps
            if (ArrayUtils.isNotEmpty(er.getTestExampleSteps()))
            {
                Stream.of(er.getTestExampleSteps()).forEach(es -> {
                    es.setStatus(newStatusId);
                    testExampleStepRepository.save(es);
                });
            }
        }

        testExampleResultRepository.save(er);


        if (statusUpdated)
        {
            TestRun testRun = er.getTestRun();
            ErrorCollection errors = ErrorCollections.empty();
            // The errors of the recomputation, such as workflow errors, are returned as the
            // result's errors.
            recalculateTestRunStatus(testRun, errors);

            result.setErrors(errors.getErrorMessages());
        }

        if (!items.isEmpty())
        {
            int rank = er.getTestExampleRank();
            // The activity entry is keyed by the row's rank as text.
            testRunActivityManager.logChanges(er.getTestRun(), TestRunActivityType.EDIT_TEST_EXAMPLE_RESULT, Integer.toString(rank), items);
        }

        result.setObj(er);
        return result;
    }

    /**
     * Folds iteration statuses into one run status; an empty list gives PASS.
     */
    private TestRunStatus computeStatusFromIterations(List<TestRunIteration> testRunIterations)
    {
        TestRunStatusComparator comparator = new TestRunStatusComparator();
        // Starts at PASS and keeps the status that ranks highest by TestRunStatusComparator, so one FAIL
        // iteration decides the run status.
        TestRunStatus newStatus = NativeTestRunStatus.PASS;
        int priorityModifier = -1;
        for (TestRunIteration iteration : testRunIterations)
        {
            TestRunStatus testRunStatus = testStatusManager.getById(iteration.getStatus());

            if (testRunStatus.getId() != NativeTestRunStatus.TODO.ordinal())
            {
                priorityModifier = iteration.getStatus();
            }

            if (comparator.compare(testRunStatus, newStatus) > 0)
            {
                newStatus = testRunStatus;
            }
        }

        if (priorityModifier > -1 && newStatus.getId() == NativeTestRunStatus.TODO.ordinal())
        {
            newStatus = NativeTestRunStatus.EXECUTING;
        }
        return newStatus;
    }

    /**
     * Computes the run or iteration status as the worst step status by TestRunStatusComparator, with each
     * step status mapped to its run status.
     */
    private TestRunStatus computeStatusFromSteps(List<TestStepResult> stepResults, TestRun testRun)
    {
        TestRunStatusComparator comparator = new TestRunStatusComparator();
        TestRunStatus newStatus = NativeTestRunStatus.PASS;
        int priorityModifier = -1;
        // Each step status is first mapped to its run status before it is ranked.
        if (!stepResults.isEmpty())
        {
            for (TestStepResult res : stepResults)
            {
                TestStepStatus stepStatus = testStepStatusManager.getById(res.getStatus());
                TestRunStatus mappedStatus = stepStatus.getTestRunStatus();

                if (mappedStatus.getId() != NativeTestRunStatus.TODO.ordinal())
                {
                    priorityModifier = res.getStatus();
                }

                if (comparator.compare(mappedStatus, newStatus) > 0)
                {
                    newStatus = mappedStatus;
                }
            }
        }

        // Example rows of the whole run are read, skipping the first stored row, which
        // createExampleResults writes as the first table's header.
        Iterable<TestExampleResult> exampleResults = Iterables.skip(testExampleResultRepository.findByTestRun(testRun), 1);
        if (!Iterables.isEmpty(exampleResults))
        {
            for (TestExampleResult res : exampleResults)
            {
                if (res.getStatus() != NativeTestRunStatus.TODO.ordinal())
                {
                    priorityModifier = res.getStatus();
                }

                // Example rows are ranked by raw status id, not by the comparator used for steps.
                if (res.getStatus() > newStatus.getId())
                {
                    newStatus = testStatusManager.getById(res.getStatus());
                }
            }
        }

        if (priorityModifier > -1 && newStatus.getId() == NativeTestRunStatus.TODO.ordinal())
        {
            newStatus = NativeTestRunStatus.EXECUTING;
        }

        return newStatus;
    }

    /**
     * Changes an iteration with notification and forced recalculation, and recomputes the run
     * status afterwards.
     */
    @Override
    public OperationResult<TestRunStatus> changeIterationStatus(TestRun testRun, TestRunIteration iteration, TestRunStatus status)
    {
        return changeIterationStatusWithSync(testRun, iteration, status, true, true);
    }

    /**
     * Changes the iteration and its steps but leaves the run status as it is.
     */
    @Override
    public OperationResult<TestRunStatus> changeIterationStatusNotified(TestRun testRun, TestRunIteration iteration, TestRunStatus status, boolean isNotified, boolean forceRecalculation)
    {
        return changeIterationStatusFull(testRun, iteration, status, isNotified, forceRecalculation, false);
    }

    /**
     * Changes the iteration and then recomputes the run status from all iterations.
     */
    @Override
    public OperationResult<TestRunStatus> changeIterationStatusWithSync(TestRun testRun, TestRunIteration iteration, TestRunStatus status, boolean isNotified, boolean forceRecalculation)
    {
        return changeIterationStatusFull(testRun, iteration, status, isNotified, forceRecalculation, true);
    }

    /**
     * Stores the iteration status, logs it when forced, pushes it to the iteration's step results
     * and optionally recomputes the run.
     */
    public OperationResult<TestRunStatus> changeIterationStatusFull(TestRun testRun, TestRunIteration iteration, TestRunStatus status, boolean isNotified, boolean forceRecalculation, boolean updateTestRunStatus)
    {
        TestRunStatus oldStatus = testStatusManager.getById(iteration.getStatus());

        datasetMementoManager.updateIterationStatus(iteration, status, isNotified);

        if (forceRecalculation)
        {
            // The activity log entry is written only when recalculation is forced.
            statusChangeActivityService.logIterationStatusChange(testRun, iteration, oldStatus);
        }

        updateStepResultsForIteration(testRun, status, iteration.getID());

        if (updateTestRunStatus)
        {
            OperationResult<TestRunStatus> operationResult = applyStatusById(testRun, status.getId(), ErrorCollections.empty(), forceRecalculation);
            // A refused final run status still reports the iteration change as successful, with
            // the refusal message attached.
            if (operationResult.failed())
            {
                return OperationResult.success(status, operationResult.getMessage());
            }
        }

        return OperationResult.success(status);
    }

    private void updateStepResultsForIteration(TestRun testRun, TestRunStatus status, Long iterationID)
    {
        Set<NativeTestRunStatus> applicableStatuses = EnumSet.of(NativeTestRunStatus.PASS, NativeTestRunStatus.TODO);
        if (applicableStatuses.contains(status))
        {
            // Steps already in the status are filtered out, so they get neither an update nor an
            // event.
            List<TestStepResult> testStepResultsToUpdate = testStepResultRepository.findByTestRunAndIteration(testRun, iterationID).stream()
                    .filter(stepResult -> status.getId() != stepResult.getStatus())
                    .collect(Collectors.toList());

            List<Integer> testStepResultsIds = testStepResultsToUpdate.stream()
                    .map(Entity::getID)
                    .collect(Collectors.toList());

            testStepResultRepository.updateStatuses(testStepResultsIds, status);

            testStepResultsToUpdate.forEach(testStepResult ->
                    xrayEventPublisherService.publish(new TestRunEvent(TestRunEventType.STEP_RESULT_STATUS_UPDATE, testRunHelperService.createStepResultEventData(testStepResult, status))));
        }

        if (ravenConfiguration.isFailTodoStepsEnabled())
        {
            if (NativeTestRunStatus.FAIL == status)
            {
                List<TestStepResult> stepResultsToUpdate = testStepResultRepository.findByTestRunAndIteration(testRun, iterationID).stream()
                        .filter(stepResult -> stepResult.getStatus() == NativeTestRunStatus.TODO.getId())
                        .collect(Collectors.toList());

                List<Integer> stepResultIds = stepResultsToUpdate.stream()
                        .map(Entity::getID).collect(Collectors.toList());

                testStepResultRepository.updateStatuses(stepResultIds, status);

                stepResultsToUpdate.forEach(testStepResult ->
                        xrayEventPublisherService.publish(new TestRunEvent(TestRunEventType.STEP_RESULT_STATUS_UPDATE, testRunHelperService.createStepResultEventData(testStepResult, status))));
            }
        }
    }

    /**
     * Recomputes an iteration from its step results and stores it without notification; no results
     * leaves the iteration unchanged.
     */
    @Override
    public void recalculateIterationStatus(TestRun testRun, ErrorCollection errors, TestRunIteration iteration)
    {
        List<TestStepResult> iterationStepResults = testStepResultRepository.findByTestRunAndIteration(testRun, iteration.getID());
        if (!CollectionUtils.isEmpty(iterationStepResults))
        {
            // computeStatusFromSteps also reads the whole run's example rows, not just this
            // iteration's.
            TestRunStatus iterationStatus = computeStatusFromSteps(iterationStepResults, testRun);
            datasetMementoManager.updateIterationStatus(iteration, iterationStatus, false);
        }

    }

    /**
     * Iterations decide the run status when the run has any; otherwise its step results and
     * example rows decide.
     */
    @Override
    public OperationResult<TestRunStatus> recalculateTestRunStatus(TestRun run, ErrorCollection errors)
    {
        List<TestRunIteration> testRunIterations = datasetMementoManager.getIterations(run.getID());

        TestRunStatus newStatus;
        if (!CollectionUtils.isEmpty(testRunIterations))
        {
            newStatus = computeStatusFromIterations(testRunIterations);
        } else
        {
            List<TestStepResult> stepResults = testStepResultRepository.findByTestRun(run);
            newStatus = computeStatusFromSteps(stepResults, run);
        }
        return applyTestRunStatus(run, errors, newStatus, true);
    }

    /**
     * Stores a computed status, with final statuses blocked by empty required custom fields;
     * emails and activity follow only a real change, and the execution workflow always runs.
     */
    @Override
    public OperationResult<TestRunStatus> applyTestRunStatus(final TestRun run, final ErrorCollection errors, final TestRunStatus newStatus, boolean forceRecalculation)
    {
        boolean isFinalNotAllowedWithEmptyRequiredCFs = false;
        TestRunStatus updatedStatus = newStatus;
        // A blocked final status is stored as EXECUTING, and the method reports failure with the
        // custom field message.
        if (newStatus.isFinal() && !customFieldsValidationService.isValid(run))
        {
            isFinalNotAllowedWithEmptyRequiredCFs = true;
            updatedStatus = NativeTestRunStatus.EXECUTING;
        }

        TestRunStatus oldStatus = testStatusManager.getById(run.getStatus());
        run.setStatus(updatedStatus.getId());
        testRunRequirementRepository.markForRecalculation(run.getID());

        if (run.getStartDate() == null)
        {
            run.setStartDate(new Date());
        }

        if (updatedStatus.isFinal())
        {
            run.setFinishDate(new Date());
        } else
        {
            // if go back from a finalized status.
            run.setFinishDate(null);
        }
        saveTestRun(run);
        // Time tracking follows the stored status, not the requested one.
        updateTimeTracking(run, updatedStatus);

        if (updatedStatus.getId() != oldStatus.getId())
        {
            notifyFinalStatus(run, updatedStatus);
            notifyPrecedentTestRun(run, updatedStatus);

            // update activity if the status has changed
            if (forceRecalculation)
            {
                statusChangeActivityService.logStatusChange(run, oldStatus);
            }
        }

        executionWorkflowHelper.transitionIssueForExecution(run.getTestExecIssue(), errors);

        return isFinalNotAllowedWithEmptyRequiredCFs ?
                OperationResult.fail(i18nHelper.getText("test-run.custom-fields.error.final-status-with-empty-required-cfs")) :
                OperationResult.success(updatedStatus);
    }

    private void updateTimeTracking(TestRun run, TestRunStatus status)
    {
        if (!ravenConfiguration.isTimeTrackingEnabled())
        {
            testRunTimeTrackingManager.stop(run);
            return;
        }
        if (status.equals(NativeTestRunStatus.TODO))
        {
            testRunTimeTrackingManager.reset(run, false);
        } else if (status.equals(NativeTestRunStatus.EXECUTING))
        {
            testRunTimeTrackingManager.start(run);
        } else
        {
            testRunTimeTrackingManager.stop(run);
        }
    }

    /**
     * Writes the status id straight to the repository; the cache, events, dates and workflow are
     * left untouched.
     */
    @Override
    public void updateTestRunStatusId(final TestRun testRun, final int newStatus)
    {
        if (testRun == null)
        {
            throw new IllegalArgumentException("null testRun");
        }
        testRunRepository.updateStatus(testRun.getID(), newStatus);
    }

    /**
     * Deletes the run of a test in an execution, failing with IllegalArgumentException when there
     * is none.
     */
    @Override
    public void deleteTestRun(Issue testExecutionIssue, Issue testIssue)
    {
        TestRun testRun = testRunRepository.findByExecutionAndTest(testExecutionIssue.getId(), testIssue.getId());
        if (testRun == null)
        {
            throw new IllegalArgumentException("Can't find test run with Test Execution Key = " + testExecutionIssue.getKey() + " and Test Key = " + testIssue.getKey());
        }

        deleteSingleTestRun(testRun, true);
    }

    /**
     * Records the tests as removed from the execution's change history after their runs were
     * deleted; a missing execution issue records nothing.
     */
    private void linkIssuesToTestExec(Long testExecId, Set<Long> testIssueIds)
    {
        MutableIssue testExecissue = issueManager.getIssueObject(testExecId);
        if (testExecissue == null)
        {
            return;
        }
        List<MutableIssue> testIssues = issueManager.getIssueObjects(testIssueIds);
        changeHistoryService.recordTestsRemoved(testIssues, testExecissue, UserUtil.getLoggedInUser());
    }

    /**
     * Records the tests as added to the execution's change history; a missing execution issue
     * records nothing.
     */
    private void unlinkIssues(Long testExecId, Set<Long> testIssueIds)
    {
        MutableIssue testExecissue = issueManager.getIssueObject(testExecId);
        if (testExecissue == null)
        {
            return;
        }
        List<MutableIssue> testIssues = issueManager.getIssueObjects(testIssueIds);
        changeHistoryService.recordTestsAdded(testIssues, testExecissue);
    }

    /**
     * Removes attachments and detaches defects run by run and stops at the first failure; only
     * runs handled before it are returned, so with runs A, B, C and a failure on B only A is
     * deleted.
     */
    private List<TestRun> deleteTestRunsSafely(List<TestRun> testRuns)
    {
        List<TestRun> deletedTestRuns = new ArrayList<>();
        for (TestRun testRun : testRuns)
        {
            try
            {
                deleteTestRunAttachments(testRun);
                defectManager.detachDefects(testRun);

                deletedTestRuns.add(testRun);
            } catch (Exception ex)
            {
                log.error("Error deleting testrun {} attachment or defect", testRun.getID(), ex);
                break;
            }
        }

        return deletedTestRuns;
    }

    @Override
    public void deleteTestRuns(List<TestRun> testRuns)
    {
        deleteTestRunsInternal(testRuns, true);
    }

    @Override
    public void deleteTestRunsSilently(List<TestRun> testRuns)
    {
        deleteTestRunsInternal(testRuns, false);
    }

    @Override
    public void deleteTestRunsAndReindex(List<TestRun> testRuns) {
        deleteTestRunsInternal(testRuns, true)
                .stream()
                .collect(Collectors.groupingBy(TestRun::getTestExecIssue, Collectors.mapping(TestRun::getTestIssueId, Collectors.toSet())))
                .forEach(this::linkIssuesToTestExec);
    }

    /**
     * Deletes runs in stages: attachments and defects, custom field values, datasets, then the
     * rows, with an optional deleted event; returns the runs actually deleted.
     */
    private List<TestRun> deleteTestRunsInternal(List<TestRun> testRuns, boolean publishRemovalEvent)
    {
        log.debug("     ~^~^~^~^ #### Started deleting Test Runs.");
        long startTimestamp = System.nanoTime();

        // attachments and defects go first; only the test runs processed without error are deleted afterwards
        List<TestRun> deletedTestRuns = deleteTestRunsSafely(testRuns);

        long attachmentsElapsedTime = System.nanoTime() - startTimestamp;
        log.debug("     ~^~^~^~^ #### Test Run attachments and defects were deleted. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(attachmentsElapsedTime));

        // Custom field mementos are deleted only for runs whose attachments and defects were
        // deleted.
        deleteCustomFieldMementos(deletedTestRuns);

        deleteDatasets(deletedTestRuns);

        long entityDeletionTimestamp = System.nanoTime();
        // Only runs whose cleanup succeeded reach the repository, so a failed run keeps its row.
        testRunRepository.deleteAll(deletedTestRuns);
        long entityDeletionEndTimestamp = System.nanoTime();

        log.debug("     ~^~^~^~^ #### Test Run entities deleted from datatabse. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(entityDeletionEndTimestamp - entityDeletionTimestamp));

        if (publishRemovalEvent)
        {
            eventPublisher.publish(new TestRunDeletedEvent(deletedTestRuns.toArray(new TestRun[0])));
        }

        long reindexTimestamp = System.nanoTime();
        long reindexEndTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Relevant issues were reindexed. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(reindexEndTimestamp - reindexTimestamp));

        return deletedTestRuns;
    }

    private void deleteCustomFieldMementos(final List<TestRun> testRuns)
    {
        long mementoStartTimestamp = System.nanoTime();
        testRuns.forEach(this::deleteCustomFieldMemento);
        long mementoEndTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Test Run custom field mementos deleted. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(mementoEndTimestamp - mementoStartTimestamp));
    }

    /**
     * Clears the run's custom field values held by the memento manager.
     */
    private void deleteCustomFieldMemento(final TestRun testRun)
    {
        mementoManager.clearFieldValues(testRun);
    }

    /**
     * Cleans up one run; the finally block deletes the row and publishes the deleted event even
     * when cleanup throws.
     */
    private void deleteSingleTestRun(TestRun testRun, boolean shouldPublishEvent)
    {
        try
        {
            deleteTestRunAttachments(testRun);
            defectManager.detachDefects(testRun);
            deleteCustomFieldMemento(testRun);
            deleteDatasetIfPresent(DatasetKey.of(testRun.getID(), DatasetEntityType.TEST_RUN));
        } finally
        {
            testRunRepository.delete(testRun);
            eventPublisher.publish(new TestRunDeletedEvent(testRun));
        }
    }

    /**
     * Deletes all runs of an execution; attachments, custom field values and datasets are cleared
     * first, and the finally block removes the rows and publishes the event even on failure.
     */
    @Override
    public void deleteTestRunsOfIssue(Issue exeIssue, boolean deleteTestRunResults)
    {
        List<TestRun> testRuns = testRunRepository.findAllByExecution(exeIssue.getId());
        try
        {
            for (TestRun testRun : testRuns)
            {
                // Defects are not detached on this path, unlike single and batch deletion.
                deleteTestRunAttachments(testRun);
            }
            deleteCustomFieldMementos(testRuns);
            deleteDatasets(testRuns);
        } finally
        {
            testRunRepository.deleteByExecution(exeIssue.getId());
            eventPublisher.publish(new TestRunDeletedEvent(testRuns.toArray(new TestRun[0])));
        }
    }

    @Override
    public void deleteTestRunsForIssue(Issue exeIssue)
    {
        deleteTestRunsOfIssue(exeIssue, true);
    }

    @Override
    public void deleteTestRunAttachments(TestRun testRun)
    {
        deleteAttachments(testRun, false);
    }

    @Override
    public void deleteStepResultAttachments(TestRun testRun)
    {
        deleteAttachments(testRun, true);
    }

    /**
     * Deletes step result attachments and, unless told otherwise, the run's own attachments; every
     * failure is logged and the loop carries on.
     */
    private void deleteAttachments(TestRun testRun, boolean deleteOnlyFromStepResult)
    {
        for (TestStepResult stepResult : testStepResultRepository.findByTestRun(testRun))
        {
            try
            {
                attachmentService.deleteAttachments(stepResult.getID(), AttachmentEntityType.TEST_STEP_RESULT, true);
            } catch (Exception ex)
            {
                log.error("Error occurred deleting attachments of entity({}) {}", AttachmentEntityType.TEST_STEP_RESULT.name(), stepResult.getID(), ex);
            }
        }
        if (!deleteOnlyFromStepResult)
        {
            try
            {
                attachmentService.deleteAttachments(testRun.getID(), AttachmentEntityType.TEST_RUN, true);
            } catch (Exception ex)
            {
                log.error("Error occurred deleting attachments of entity({}) {}", AttachmentEntityType.TEST_RUN.name(), testRun.getID(), ex);
            }
        }
    }

    /**
     * Deletes all runs of a test; the deleted event is published only when there was at least one
     * run.
     */
    @Override
    public void deleteAllTestRunsForIssue(Issue testIssue)
    {
        List<TestRun> testRuns = testRunRepository.findByTest(testIssue.getId());
        try
        {
            for (TestRun testRun : testRuns)
            {
                deleteTestRunAttachments(testRun);
            }
            deleteCustomFieldMementos(testRuns);
            deleteDatasets(testRuns);
        } finally
        {
            testRunRepository.deleteByTest(testIssue.getId());
            if (!testRuns.isEmpty())
            {
                eventPublisher.publish(new TestRunDeletedEvent(testRuns.toArray(new TestRun[0])));
            }
        }
    }

    /**
     * Clears the dataset of every given run.
     */
    private void deleteDatasets(List<TestRun> testRuns)
    {
        testRuns.stream()
            .map(testRun -> DatasetKey.of(testRun.getID(), DatasetEntityType.TEST_RUN))
            .forEach(this::deleteDatasetIfPresent);
    }

    /**
     * A dataset is cleared by saving an empty one under the same key; a run without dataset is
     * skipped.
     */
    private void deleteDatasetIfPresent(DatasetKey key)
    {
        if (datasetManager.exists(key))
        {
            datasetManager.save(key, new DatasetBean(Collections.emptyList(), key));
        }
    }

    /**
     * Sets the start date once; the activity entry, save and workflow transition happen only when
     * the run had no start date before.
     */
    @Override
    public void startTestRun(final TestRun testRun, final Date startDate)
    {
        if (testRun == null)
        {
            throw new IllegalArgumentException("null testRun");
        }
        if (startDate == null)
        {
            throw new IllegalArgumentException("null startDate");
        }
        boolean needSave = false;
        if (testRun.getStartDate() == null)
        {
            testRun.setStartDate(startDate);
            needSave = true;

            testRunActivityManager.logActivity(testRun, TestRunActivityType.START_EXEC);
        }
        if (needSave)
        {
            saveTestRun(testRun);
            executionWorkflowHelper.transitionIssueForExecution(testRun.getTestExecIssue(), ErrorCollections.empty());
        }
    }

    /**
     * @param testRun the test run to check
     * @return false if the test run has no memento,
     * otherwise true when the memento type is not the same as the given version type
     */
    @Override
    public boolean isTestTypeChanged(final TestRun testRun, final TestVersion version)
    {
        if (testRun == null)
        {
            throw new IllegalArgumentException("null testRun");
        }

        // A run without memento never counts as changed.
        final TestMemento memento = testRun.getTestMemento();
        if (memento == null)
        {
            return false;
        }

        final MutableIssue issue = issueManager.getIssueObject(testRun.getTestIssueId());
        // Builds a fresh memento bean from the current test and version and compares its type with
        // the stored memento's type.
        return (MementoBeanFactory.createTestMementoBean(issue, version, testRun).getType() != TestType.getKindByLegacyName(memento.getType()));
    }

    @Override
    public boolean hasMementoChanged(TestRun testRun, Issue test)
    {
        // Resolves the run's version on the given test before asking whether the memento differs
        // from it.
        TestVersion version = testVersionManager.getTestVersion(testRun.getTestVersionId(), test);

        return mementoManager.hasChanges(testRun, version);
    }

    @Override
    public TestRunValidationResults resetTestRunToDefault(TestRun testRun)
    {
        return resetTestRun(testRun, true);
    }

    /**
     * Resets without deleting run-level attachments; only step result attachments are removed, and
     * defects are still detached.
     */
    @Override
    public TestRunValidationResults resetTestRunKeepingResults(TestRun testRun)
    {
        return resetTestRunInternal(testRun, true, true, false);
    }

    /**
     * Brings a run up to date with its test: matching dataset parameters merge the run, otherwise
     * it is reset keeping run-level attachments; a missing or uncreated test returns empty
     * results.
     */
    @Override
    public TestRunValidationResults mergeTestRun(final TestRun testRun)
    {
        com.atlassian.jira.issue.Issue testIssue = issueManager.getIssueObject(testRun.getTestIssueId());
        if (testIssue == null || !testIssue.isCreated())
        {
            return TestRunValidationResults.empty();
        }

        TestRunValidationResults.empty();
        testVersionManager.getTestVersion(testRun.getTestVersionId(), testIssue);

        DatasetKey key = DatasetKey.of(testRun.getID(), DatasetEntityType.TEST_RUN);
        TestRunValidationResults validationResults;
        Dataset dataset = datasetManager.getDataset(key);
        // The dataset decides between keeping results by merging and resetting.
        if (isDatasetMatching(testRun, dataset))
        {
            validationResults = mergeTestRunWithDatasets(testIssue, testRun, dataset.getDatasetBean());
            saveValidationResult(testRun, validationResults);
        } else
        {
            validationResults = resetTestRunKeepingResults(testRun);
        }

        // Any stored iteration marks the run as data-driven in the analytics event.
        boolean dataDriven = datasetMementoManager.getIterations(testRun.getID()).size() > 0;
        xrayEventPublisherService.publish(new TestRunEvent(TestRunEventType.MERGE, testRunHelperService.createTestRunEventData(testRun, dataDriven)));
        return validationResults;
    }

    private void saveValidationResult(TestRun testRun, TestRunValidationResults validationResults)
    {
        validationResultsManager.mergeResults(testRun, validationResults);
    }

    /**
     * Compares the dataset's parameter names with those of the run's first iteration; dataset
     * {browser, user} against {browser} fails and causes a reset, and a run without iterations
     * only matches a dataset with no rows.
     */
    private boolean isDatasetMatching(TestRun testRun, Dataset dataset)
    {
        Set<String> datasetParams = getDatasetParamNames(dataset.getDatasetBean());
        List<TestRunIteration> testRunIterations = datasetMementoManager.getIterations(testRun.getID());

        Set<String> iterationDatasetKeys = getIterationDatasetKeys(testRunIterations);

        return datasetParams.size() == iterationDatasetKeys.size() && datasetParams.equals(iterationDatasetKeys);
    }

    /**
     * Returns the names of the data set parameters used by the first iteration.
     *
     * @param testRunIterations the iterations of the test run
     * @return set of data set keys
     */
    private Set<String> getIterationDatasetKeys(List<TestRunIteration> testRunIterations)
    {
        Set<DatasetParameter> datasetParams = testRunIterations.stream()
                .findFirst()
                .map(testRunIteration -> Sets.newHashSet(datasetMementoManager.getIterationParameters(testRunIteration.getID())))
                .orElseGet(Sets::newHashSet);
        return datasetParams.stream().map(DatasetParameter::getName).collect(Collectors.toSet());
    }

    /**
     * Returns the names of all the parameters which were defined as data set elements
     *
     * @param dataset the data set which holds the information about the execution driven values
     * @return set of parameter names
     */
    private Set<String> getDatasetParamNames(DatasetBean dataset)
    {
        return dataset.getRows().stream().map(DatasetRow::getParamDefinition)
                .map(ParamDefinition::getName)
                .collect(Collectors.toSet());
    }

    @Override
    public TestRunValidationResults resetTestRun(TestRun testRun, boolean sendCFMessageNotification)
    {
        return resetTestRunInternal(testRun, sendCFMessageNotification, true, true);
    }

    @Override
    public TestRunValidationResults resetTestRun(TestRun testRun, boolean sendCFMessageNotification, boolean publishStatusEvent)
    {
        return resetTestRunInternal(testRun, sendCFMessageNotification, publishStatusEvent, true);
    }

    @Override
    public void resetTestRunResults(TestRun testRun, boolean createExampleResults)
    {
        if (testRun == null)
        {
            throw new IllegalArgumentException("null testRun");
        }
        // Step, example and scenario results and the iterations go with the memento. The memento is
        // then built again from the test, with the iterations of the run's dataset, which makes the
        // step results (to do) anew.
        mementoManager.deleteMemento(testRun);
        testRunCache.invalidate(testRun.getID());
        validateTestRun(testRun);
        // Example rows are only made from the outline when the caller will not store scenario
        // results of its own, since those bring their own rows.
        if (createExampleResults && !hasExampleResults(testRun))
        {
            processCucumberMemento(testRun);
        }
    }

    private TestRunValidationResults resetTestRunInternal(TestRun testRun, boolean sendCFMessageNotification, boolean publishStatusEvent, boolean deleteTestCallAttachments)
    {
        if (testRun == null)
        {
            throw new IllegalArgumentException("null testRun");
        }
        testRun.setUser(null);

        // The flag chooses between all attachments and step result attachments only; defects are
        // detached in both cases.
        if (deleteTestCallAttachments)
        {
            deleteTestRunAttachments(testRun);
            defectManager.detachDefects(testRun);
        } else
        {
            deleteStepResultAttachments(testRun);
            defectManager.detachDefects(testRun);
        }

        testRun.setStartDate(new Date());
        testRun.setComment(null);
        // reset also the finish date
        testRun.setFinishDate(null);

        TestRunStatus oldStatus = testStatusManager.getById(testRun.getStatus());
        TestRunStatus newStatus = NativeTestRunStatus.TODO;
        testRun.setStatus(newStatus.getId());
        testRunTimeTrackingManager.reset(testRun, false);
        testRunRequirementRepository.markForRecalculation(testRun.getID());
        // The cache is cleared before the memento is deleted and the run stored, so no reader
        // keeps the old memento.
        testRunCache.invalidate(testRun.getID());
        mementoManager.deleteMemento(testRun);
        testRunRepository.update(testRun);

        testRunActivityManager.logActivity(testRun, TestRunActivityType.RESET_EXEC);

        boolean dataDriven = datasetMementoManager.getIterations(testRun.getID()).size() > 0;

        // The data-driven flag is read after the memento was deleted, so it reflects whatever
        // iterations remain.
        xrayEventPublisherService.publish(new TestRunEvent(TestRunEventType.RESET, testRunHelperService.createTestRunEventData(testRun, dataDriven)));

        if (newStatus.getId() != oldStatus.getId())
        {
            statusChangeActivityService.logStatusChange(testRun, oldStatus);
        }

        TestRunValidationResults result = TestRunValidationResults.empty();
        // Only this branch rebuilds the memento; without it the run stays without memento until
        // validateTestRun runs again.
        if (sendCFMessageNotification)
        {
            result = validateTestRun(testRun);

            // Custom field configuration comes from the execution's project; a run whose execution
            // cannot be loaded logs an empty list.
            List customFieldConfig =
                    getProjectOptional(testRun).map(project -> customFieldConfigurationService.getCustomFields(project, testRun))
                            .orElseGet(Collections::emptyList);

            customFieldActivityLogger.logInitialValues(testRun, customFieldConfig);
        }
        if (publishStatusEvent)
        {
            eventPublisher.publish(new TestRunStatusUpdatedEvent(testRun));
        }
        return result;
    }

    /**
     * Stores a run from a bean and initialises it in import mode, so the memento is built right
     * away.
     */
    @Override
    public TestRun createTestRunFromBean(final long testExecId, final long testId, final TestRunBean bean)
    {
        TestRun testRun = testRunRepository.createFromBean(testExecId, testId, bean);

        importTestRunResults(testRun);
        return testRun;
    }

    /**
     * Overwrites a run with imported values: attachments, defects and memento are removed, the
     * bean's status, users, comment and dates are copied, and the run is initialised again in
     * import mode.
     */
    @Override
    public TestRun updateTestRunFromBean(final TestRun testRun, final TestRunBean bean, boolean updateCFs)
    {
        if (testRun == null)
        {
            // A null run raises the module's own exception type rather than
            // IllegalArgumentException.
            throw new NullTestRunException("Test Run is null.");
        }

        clearCache(testRun);
        deleteTestRunAttachments(testRun);

        defectManager.detachDefects(testRun);
        testRunRequirementRepository.markForRecalculation(testRun.getID());

        mementoManager.deleteMemento(testRun);

        // The bean's dates are copied as given, so a null start or finish date clears the stored
        // one.
        testRun.setStatus(bean.getStatus());
        testRun.setUser(bean.getUser());
        testRun.setAssignee(bean.getAssignee());
        testRun.setComment(bean.getComment());
        testRun.setStartDate(bean.getStartedDate());
        testRun.setFinishDate(bean.getFinishDate());

        testRunRepository.update(testRun);

        testRunActivityManager.logActivity(testRun, TestRunActivityType.RESET_EXEC);

        boolean dataDriven = datasetMementoManager.getIterations(testRun.getID()).size() > 0;
        xrayEventPublisherService.publish(new TestRunEvent(TestRunEventType.RESET, testRunHelperService.createTestRunEventData(testRun, dataDriven)));

        importTestRunResults(testRun);

        return testRun;
    }

    private void clearCache(final TestRun testRun)
    {
        testRunCache.invalidate(testRun.getID());
    }

    /**
     * Merges memento and custom field memento with the test, syncs with the dataset, then
     * recomputes each iteration and the run; a failed test call validation returns before any
     * activity or status change.
     */
    private TestRunValidationResults mergeTestRunWithDatasets(com.atlassian.jira.issue.Issue testIssue, TestRun testRun, DatasetBean dataset)
    {
        mementoManager.mergeMemento(testIssue, testRun);
        mementoManager.mergeCustomFieldMemento(testRun, testIssue);

        TestRunValidationResults validationResults = mementoManager.syncFromIssue(testIssue, testRun, dataset);

        if (validationResults.getTestCallValidationResult().map(TestCallValidationResult::isUnsuccessful).orElse(Boolean.FALSE))
        {
            return validationResults;
        }

        testRunActivityManager.logActivity(testRun, TestRunActivityType.MERGE_EXEC);

        ErrorCollection errors = ErrorCollections.empty();

        datasetMementoManager.getIterations(testRun.getID()).forEach(iteration -> recalculateIterationStatus(testRun, errors, iteration));

        if (hasAnyResults(testRun))
        {
            // recalculate test run status based on iteration statuses
            recalculateTestRunStatus(testRun, errors);
        } else
        {
            // set test run status to TODO
            changeTestRunStatusWithErrors(testRun, NativeTestRunStatus.TODO, errors);
        }

        return validationResults;
    }

    /**
     * Any iteration counts as a result, even without step results.
     */
    private boolean hasAnyResults(final TestRun testRun)
    {
        List<TestRunIteration> testRunIterations = datasetMementoManager.getIterations(testRun.getID());
        if (CollectionUtils.isNotEmpty(testRunIterations))
        {
            return true;
        }

        List<TestStepResult> testStepResults = testStepResultService.findResultsForRun(testRun);
        if (CollectionUtils.isNotEmpty(testStepResults))
        {
            return true;
        }

        return false;
    }

    private void resetMergedTestRun(final com.atlassian.jira.issue.Issue testIssue, final TestRun testRun)
    {
        if (testRun == null)
        {
            throw new IllegalArgumentException("null testRun");
        }
        mementoManager.mergeMemento(testIssue, testRun);
        testRun.setFinishDate(null);
        TestRunStatus oldStatus = testStatusManager.getById(testRun.getStatus());
        TestRunStatus newStatus = NativeTestRunStatus.TODO;
        testRun.setStatus(newStatus.getId());
        testRunRequirementRepository.markForRecalculation(testRun.getID());
        mementoManager.resetMemento(testRun);
        testRunRepository.update(testRun);

        testRunActivityManager.logActivity(testRun, TestRunActivityType.MERGE_EXEC);

        if (newStatus.getId() != oldStatus.getId())
        {
            statusChangeActivityService.logStatusChange(testRun, oldStatus);
        }

        validateTestRun(testRun);

        eventPublisher.publish(new TestRunStatusUpdatedEvent(testRun));
    }

    @Override
    public int countAllTestRuns()
    {
        return testRunRepository.count();
    }

    /**
     * Returns a test's runs in a date range, optionally restricted to a status; with no status a
     * null id is passed to the repository.
     */
    @Override
    public List<TestRun> getTestRunsByDateRange(final Issue testIssue, final TestRunStatus status, final Date startDate, final Date endDate)
    {
        if (!issueTypeService.isIssueOfType(testIssue, RavenIssueType.TEST))
        {
            return Collections.emptyList();
        }
        Integer statusId = null;
        if (status != null)
        {
            statusId = status.getId();
        }
        return testRunRepository.findByTestAndDateRange(testIssue.getId(), statusId, startDate, endDate);
    }

    @Override
    public int countTestStepResults()
    {
        return testStepResultRepository.count();
    }


    @Override
    public int countStepResultsToFix()
    {
        return testStepResultRepository.countToFix();
    }

    /**
     * Finds runs whose test or execution is invalid, joins both lists into a set so a run bad on
     * both sides appears once, and deletes them in chunks of MAX_BATCH_SIZE pairs.
     */
    @Override
    public int deleteInvalidTestRuns()
    {
        log.debug("     ~^~^~^~^ #### Finding invalid Test Runs...");
        List<Pair<Long, Long>> badTestRunsByTestIssues = testRunDao.findRunsWithInvalidTests();
        List<Pair<Long, Long>> badTestRunsByExecutionIssues = testRunDao.findRunsWithInvalidExecutions();
        Set<Pair<Long, Long>> totalInvalidRuns = Stream
                .of(badTestRunsByTestIssues, badTestRunsByExecutionIssues)
                .flatMap(List::stream)
                .collect(Collectors.toSet());

        AtomicInteger invalidCount = new AtomicInteger(0);
        StreamSupport.stream(Iterables.partition(totalInvalidRuns, MAX_BATCH_SIZE).spliterator(), false)
                .forEach(list -> {
                    List<TestRun> invalidRuns = testRunRepository.findByIssuePairs(list);
                    // The count adds every run found, whether or not its deletion then completed.
                    invalidCount.addAndGet(invalidRuns.size());
                    if (!invalidRuns.isEmpty())
                    {
                        log.warn("     ~^~^~^~^ #### Started deleting invalid Test Runs...");
                        deleteTestRuns(invalidRuns);
                        log.warn("     ~^~^~^~^ #### Test Run entities deleted from datatabse. Elapsed Time.");
                    }
                });
        return invalidCount.get();
    }

    /**
     * For every (execution, test) pair with several runs keeps the one preferred by finish date
     * and deletes the rest; the return value is the number of runs queued for deletion.
     */
    @Override
    public int fixDuplicateTestRuns()
    {
        List<Pair<Long, Long>> duplicateTestRunIds = testRunDao.findDuplicates();
        Map<Pair<Long, Long>, TestRun> newestRunPerTestIssueAndTestExec = new HashMap<>();
        List<TestRun> runsToDelete = new ArrayList<>();

        for (Pair<Long, Long> testExec : duplicateTestRunIds)
        {
            List<TestRun> runs = testRunRepository.findAllByExecutionAndTest(testExec.getLeft(), testExec.getRight());

            for (TestRun run : runs)
            {
                // Pairs whose test id is null or 0 never compare; each run just replaces the
                // previous candidate and nothing is queued.
                if (newestRunPerTestIssueAndTestExec.containsKey(testExec) && testExec.getRight() != null && testExec.getRight() != 0)
                {
                    TestRun currentRun = newestRunPerTestIssueAndTestExec.get(testExec);
                    // The candidate is replaced whenever DateUtil.compare does not return a
                    // positive value, and the replaced run is deleted. Otherwise the new run is
                    // deleted.
                    if (DateUtil.compare(currentRun.getFinishDate(), run.getFinishDate()) <= 0)
                    {
                        newestRunPerTestIssueAndTestExec.put(testExec, run);
                        runsToDelete.add(currentRun);
                    } else
                    {
                        runsToDelete.add(run);
                    }
                } else
                {
                    newestRunPerTestIssueAndTestExec.put(testExec, run);
                }
            }

        }
        log.warn("Fixing Xray integrity violation of duplicated Test Runs entities.");
        deleteTestRuns(runsToDelete);

        return runsToDelete.size();
    }

    @Override
    public boolean hasStepResultIntegrityIssues()
    {
        return testStepResultRepository.hasIntegrityIssues();
    }

    @Override
    public boolean hasOrphanStepResults()
    {
        return testStepResultRepository.hasOrphans();
    }

    @Override
    public boolean hasInvalidTestRuns()
    {
        log.debug("     ~^~^~^~^ #### Finding invalid Test Runs...");
        // Short-circuits, so the execution check runs only when no run with an invalid test
        // exists.
        return !testRunDao.findRunsWithInvalidTests().isEmpty() || !testRunDao.findRunsWithInvalidExecutions().isEmpty();
    }

    @Override
    public boolean hasInvalidArchivedTestRuns()
    {
        log.debug("     ~^~^~^~^ #### Finding invalid archived Test Runs...");
        long repoTimestamp = System.nanoTime();
        // The archiver is looked up from the plugin container on every call rather than injected.
        RavenEntityArchiver archiver = ComponentAccessor.getOSGiComponentInstanceOfType(RavenEntityArchiver.class);
        boolean result = !archiver.findInconsistentArchivedTestRuns().isEmpty() || !archiver.findInconsistentRestoredTestRuns().isEmpty();
        long repoEndTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Finished finding archived/unarchived test runs. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(repoEndTimestamp - repoTimestamp));
        return result;
    }

    @Override
    public void fixArchivedTestRuns()
    {
        log.debug("     ~^~^~^~^ #### Finding invalid archived/unarchived Test Runs...");
        long repoTimestamp = System.nanoTime();
        RavenEntityArchiver archiver = ComponentAccessor.getOSGiComponentInstanceOfType(RavenEntityArchiver.class);
        // Inconsistent restored runs are handled before inconsistent archived ones.
        archiver.restoreInconsistentTestRuns();
        archiver.archiveInconsistentTestRuns();
        long repoEndTimestamp = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Fixed invalid archived/unarchived test runs. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(repoEndTimestamp - repoTimestamp));
    }

    @Override
    public boolean hasArchivedIntegrityIssues()
    {
        // Reports true when the duplicate query finds any pair.
        return !testRunDao.findDuplicates().isEmpty();
    }

    @Override
    public List<Long> getTestRunIdsForExecution(long testExecutionIssueId)
    {
        return testRunRepository.findIdsByExecution(testExecutionIssueId);
    }

    @Override
    public List<TestRun> getTestRunsForIssueIds(Issue testExecution, Set<Long> testRunId)
    {
        return testRunRepository.findByExecutionAndIds(testExecution, testRunId);
    }

    /**
     * Full run access or an unrestricted configuration allows viewing; otherwise only the
     * effective assignee, execution fallback included, may view, compared by key without regard to
     * case.
     */
    @Override
    public boolean canViewTestRun(TestRun testRun)
    {
        Issue issue = issueManager.getIssueObject(testRun.getTestIssueId());

        Project project = issue.getProjectObject();

        // With nobody logged in the key is null and the assignee comparison below gives false.
        String userKey = UserUtil.getLoggedInUserOpt().map(ApplicationUser::getKey).orElse(null);

        if (permissionService.hasFullTestRunAccess(project))
        {
            return true;
        }

        if (!ravenConfiguration.isTestRunViewRestricted())
        {
            return true;
        }

        return Optional.ofNullable(getAssignee2(testRun))
                .map(ApplicationUser::getKey)
                .map(s -> s.equalsIgnoreCase(userKey))
                .orElse(Boolean.FALSE);
    }

    @Override
    public boolean hasDuplicateTestRuns()
    {
        return testRunRepository.hasDuplicates();
    }

    @Override
    public boolean isRestricted(Issue testExecutionIssue, Issue testIssue, TestRun testRun)
    {
        // Any one of the four checks is enough to restrict the run, archived runs included.
        return !permissionService.canViewTestExecution(testExecutionIssue)
                || !permissionService.canViewTest(testIssue)
                || !canViewTestRun(testRun)
                || archivableEntityFilter.isArchived(testRun);
    }

    @Override
    public boolean isTestRunRestricted(TestRun testRun)
    {
        return isRestricted(issueManager.getIssueObject(testRun.getTestExecIssue()), issueManager.getIssueObject(testRun.getTestIssueId()), testRun);
    }

    private void notifyAssigneeChange(TestRun testRun, ApplicationUser oldAssignee, ApplicationUser newAssignee)
    {
        emailService.sendAssigneeNotification(EmailEventType.TEST_RUN_ASSIGNEE, oldAssignee, newAssignee, testRun);
    }

    /**
     * Emails the final status only when isSendingFinalStatus allows it.
     */
    private void notifyFinalStatus(TestRun run, TestRunStatus status)
    {
        if (isSendingFinalStatus(status))
        {
            emailService.sendStatusNotification(EmailEventType.TEST_RUN_FINAL_STATUS, status, run);
        }
    }

    private void notifyPrecedentTestRun(TestRun run, TestRunStatus status)
    {
        if (isSendingFinalStatus(status))
        {
            getNextTestRun(run)
                    .filter(testRun -> testRun.getStatus() == NativeTestRunStatus.TODO.getId()
                            && isAssigneeDifferent(run, testRun))
                    .ifPresent(testRun ->
                            emailService.sendPrecedentNotification(EmailEventType.PRECEDENT_TEST_RUN_FINAL_STATUS, status, run, testRun));
        }
    }

    /**
     * Compares effective assignees, using the execution's assignee for a run without one; with
     * neither previous assignee set, a later run counts as different only when it names someone
     * other than the unassigned marker.
     */
    private boolean isAssigneeDifferent(final TestRun previousRun, final TestRun currentRun)
    {
        if (previousRun.getAssignee() == null)
        {
            ApplicationUser assignee = issueManager.getIssueObject(previousRun.getTestExecIssue()).getAssignee();
            if (assignee == null)
            {
                return currentRun.getAssignee() != null && !currentRun.getAssignee().equals("\u241eunassigned\u241e");
            } else
            {
                return !assignee.getKey().equals(currentRun.getAssignee());
            }
        }

        if (currentRun.getAssignee() == null)
        {
            ApplicationUser executionAssignee = issueManager.getIssueObject(currentRun.getTestExecIssue()).getAssignee();
            return executionAssignee != null && !previousRun.getAssignee().equals(executionAssignee.getKey());
        }

        return !previousRun.getAssignee().equals(currentRun.getAssignee());
    }

    /**
     * The next run in the order returned for the execution, archived runs included; the last run
     * has none.
     */
    private Optional<TestRun> getNextTestRun(final TestRun run)
    {
        List<TestRun> runs = getAllTestRunsForExecution(issueManager.getIssueObject(run.getTestExecIssue()));
        int i = runs.indexOf(run);

        if (i < runs.size() - 1)
        {
            return Optional.of(runs.get(i + 1));
        }

        return Optional.empty();
    }

    /**
     * Publishes one created event for the runs marked as new and returns the list unchanged.
     */
    @NotNull
    private List<Pair<TestRun, Boolean>> publishCreatedRuns(List<Pair<TestRun, Boolean>> testRuns, boolean shouldPublishEvent)
    {
        TestRun[] updated = testRuns.stream().filter(Pair::getRight).map(Pair::getLeft).toArray(TestRun[]::new);
        if (ArrayUtils.isNotEmpty(updated) && shouldPublishEvent)
        {
            eventPublisher.publish(new TestRunCreatedEvent(updated));
        }
        return testRuns;
    }

    /**
     * Looks up the step result, checks it may be edited and updates its status; a null result from
     * updateResult is filtered out by the OperationResult chain.
     */
    @Override
    public OperationResult<TestStepResult> updateStepResultStatus(int stepResultId, String status)
    {
        return getStepResultOrFail(stepResultId)
                .flatMap(this::checkStepResultEditable)
                .map(stepResult -> Optional.ofNullable(testStepResultManager.updateResult(stepResult, status, null, null)))
                .filter(Optional::isPresent)
                .map(Optional::get);
    }

    @Override
    public OperationResult<TestStepResult> updateStepResultComment(int stepResultId, String comment)
    {
        // Same checks as the status update before the comment is set.
        return getStepResultOrFail(stepResultId)
                .flatMap(this::checkStepResultEditable)
                .flatMap(stepResult -> testStepResultManager.setComment(stepResult, comment));
    }

    /**
     * A missing step result is logged and returned as a failure with the same message.
     */
    private OperationResult<TestStepResult> getStepResultOrFail(int stepResultId)
    {
        Optional<TestStepResult> stepResult = testStepResultService.findById(stepResultId);
        if (!stepResult.isPresent())
        {
            log.error(i18nHelper.getText("common.error.test-step-result-notfound", stepResultId));
            return OperationResult.fail(i18nHelper.getText("common.error.test-step-result-notfound", stepResultId));
        }

        return OperationResult.success(stepResult.get());
    }

    /**
     * Archived runs fail first; restricted runs fail with the non-executable message.
     */
    private OperationResult<TestStepResult> checkStepResultEditable(TestStepResult stepResult)
    {
        if (archivableEntityFilter.isArchived(stepResult.getTestRun()))
        {
            return OperationResult.fail(i18nHelper.getText("execute-test-action.error.archived"));
        }

        if (isTestRunRestricted(stepResult.getTestRun()))
        {
            log.error(i18nHelper.getText("execute-test-action.testrun-date-nonexecutablestatus"));
            return OperationResult.fail(i18nHelper.getText("execute-test-action.testrun-date-nonexecutablestatus"));
        }

        return OperationResult.success(stepResult);
    }

    /**
     * Updates a step result and recomputes the run if the step's mapped run status differs from
     * the run's; returns null for an unknown id.
     */
    @Nullable
    @Override
    public TestStepResult updateStepResult(int stepResultId, String status, String comment, List<String> actualResultAttachments, String actualResult)
    {
        Optional<TestStepResult> stepResultOpt = testStepResultService.findById(stepResultId);
        if (!stepResultOpt.isPresent())
        {
            return null;
        }

        TestStepResult stepResult = testStepResultManager.updateResult(stepResultOpt.get(), status, comment, actualResultAttachments, actualResult);

        // The step status is mapped to its run status, which only decides whether recomputation is
        // needed.
        int testRunStatus = testStepStatusManager.getById(stepResult.getStatus()).getTestRunStatus().getId();

        applyStatusIfChanged(stepResultOpt.get().getTestRun(), testRunStatus, ErrorCollections.empty());

        return stepResult;
    }

    /**
     * This method takes into account the addition of TestRunIterations as well as the possibility for updating a TestRun's status.
     */
    @Nullable
    @Override
    public OperationResult<TestStepResult> updateStepResultWithStatus(final int stepResultId, final String status, final String comment, final List<String> actualResultAttachments)
    {
        // Fails for an unknown step result or unknown status name before anything is changed.
        Optional<TestStepResult> stepResultOpt = testStepResultService.findById(stepResultId);
        if (!stepResultOpt.isPresent())
        {
            return OperationResult.fail(i18nHelper.getText("common.error.test-step-result-notfound", stepResultId));
        }
        Optional<TestStepStatus> testStepStatusOpt = testStepStatusManager.findByName(status);
        if (!testStepStatusOpt.isPresent())
        {
            return OperationResult.fail(i18nHelper.getText("raven.update-test-step-status.invalid-test-status-name", status));
        }

        int testRunStatus = testStepStatusOpt.get().getTestRunStatus().getId();

        TestStepResult stepResult = testStepResultManager.updateResult(stepResultOpt.get(), status, comment, actualResultAttachments);

        // The iteration is recomputed first so the run can then be derived from iteration
        // statuses.
        updateIterationIfChanged(testRunStatus, stepResult, ErrorCollections.empty());

        OperationResult<TestRunStatus> operationResult;
        // Steps inside an iteration compare the run with the iteration's status; other steps
        // compare it with their own mapped status.
        if (stepResult.getTestRunIteration() != null)
        {
            operationResult = applyStatusById(stepResult.getTestRun(), stepResult.getTestRunIteration().getStatus(), ErrorCollections.empty(), true);
        } else
        {
            operationResult = applyStatusIfChanged(stepResult.getTestRun(), testRunStatus, ErrorCollections.empty());
        }

        if (operationResult.failed())
        {
            // A refused final status still counts as success for the step, with the message
            // attached.
            return OperationResult.success(stepResult, operationResult.getMessage());
        }

        return OperationResult.success(stepResult);
    }

    /**
     * Legacy result variant: an unknown status name gives an error result, an unknown step result
     * gives an empty result, and errors of the update and of recomputation are returned together.
     */
    @Override
    public com.soldara.raven.model.OperationResult<TestStepResult> updateStepResultWithLegacyResult(int stepResultId, String status, String comment, List<String> actualResultAttachments)
    {
        Optional<TestStepResult> stepResultOpt = testStepResultService.findById(stepResultId);
        com.soldara.raven.model.OperationResult<TestStepResult> result = new com.soldara.raven.model.OperationResult<>();
        if (stepResultOpt.isPresent())
        {
            Optional<Integer> optTestRunStatus = testStepStatusManager.findByName(status).map(TestStepStatus::getTestRunStatus).map(TestRunStatus::getId);
            if (!optTestRunStatus.isPresent())
            {
                String errorMessage = "Test step status with name '" + status + "' was not found.";
                log.error(errorMessage);
                return new com.soldara.raven.model.OperationResult<>(Collections.singletonList(errorMessage), false);
            }

            TestStepResult stepResult = stepResultOpt.get();
            result = testStepResultManager.updateResultWithOperation(stepResult, status, comment, actualResultAttachments);
            ErrorCollection errorCollection = ErrorCollections.empty();
            errorCollection.setErrorMessages(result.getErrors());

            if (stepResult.getTestRunIteration() != null)
            {
                updateIterationIfChanged(optTestRunStatus.get(), stepResultOpt.get(), errorCollection);

                applyStatusById(stepResultOpt.get().getTestRun(), stepResultOpt.get().getTestRunIteration().getStatus(), errorCollection, true);
            } else
            {
                applyStatusIfChanged(stepResultOpt.get().getTestRun(), optTestRunStatus.get(), errorCollection);
            }

            result.setErrors(errorCollection.getErrorMessages());
        }

        return result;
    }

    /**
     * Recomputes the iteration only when the step's mapped status differs from the iteration's
     * current status.
     */
    private void updateIterationIfChanged(final int testRunStatus, TestStepResult stepResult, ErrorCollection errors)
    {
        if (stepResult.getTestRunIteration() != null &&
                stepResult.getTestRunIteration().getStatus() != testRunStatus)
        {
            recalculateIterationStatus(stepResult.getTestRun(), errors, stepResult.getTestRunIteration());
        }
    }

    /**
     * When the run's status differs from the given id, the run is recomputed from all its
     * iterations rather than set to that id; otherwise the given status is reported as success.
     */
    private OperationResult<TestRunStatus> applyStatusById(TestRun run, int testRunStatus, ErrorCollection errors, boolean forceRecalculation)
    {
        if (run.getStatus() != testRunStatus)
        {
            List<TestRunIteration> iterations = datasetMementoManager.getIterations(run.getID());
            TestRunStatus newStatus = computeStatusFromIterations(iterations);

            return applyTestRunStatus(run, errors, newStatus, forceRecalculation);
        }
        return OperationResult.success(testStatusManager.getById(testRunStatus));
    }

    /**
     * Recomputes the whole run only when its status differs from the given id.
     */
    private OperationResult<TestRunStatus> applyStatusIfChanged(TestRun run, int testRunStatus, ErrorCollection errors)
    {
        if (run.getStatus() != testRunStatus)
        {
            return recalculateTestRunStatus(run, errors);
        }
        return OperationResult.success(testStatusManager.getById(testRunStatus));
    }

    @Override
    public Optional<Issue> getTestExecIssueOptional(TestRun run)
    {
        return Optional.ofNullable(run).map(TestRun::getTestExecIssue).map(issueManager::getIssueObject);
    }

    @Override
    public Optional<Issue> getTestIssueOptional(TestRun run)
    {
        return Optional.ofNullable(run).map(TestRun::getTestIssueId).map(issueManager::getIssueObject);
    }

    /**
     * Resolves the project through the execution issue, not the test issue.
     */
    @Override
    public Optional<Project> getProjectOptional(TestRun run)
    {
        return Optional.ofNullable(run)
                .map(TestRun::getTestExecIssue)
                .map(issueManager::getIssueObject)
                .map(Issue::getProjectObject);
    }

    @Override
    public List<TestStepStatus> getAllStepStatuses()
    {
        return testStepStatusManager.getAll();
    }

    /**
     * Archived runs are forbidden; a run the user cannot view or whose execution is not viewable
     * gives the not-logged-in reason; otherwise an empty collection is returned.
     */
    @Override
    public ErrorCollection validateViewAccess(TestRun testRun)
    {
        if (archivableEntityFilter.isArchived(testRun))
        {
            return new SimpleErrorCollection(i18nHelper.getText("execute-test-action.error.archived"), ErrorCollection.Reason.FORBIDDEN);
        }
        if (!canViewTestRun(testRun) || !isAccessible(testRun))
        {
            String errorMessage = i18nHelper.getText("general-action-config.error.view-test-run-user-not-allowed");
            return new SimpleErrorCollection(errorMessage, ErrorCollection.Reason.NOT_LOGGED_IN);
        }
        return new SimpleErrorCollection();
    }

    @Override
    public List<TestRun> getTestRunsByIdCollection(Collection<Long> testRunIds)
    {
        return testRunRepository.findAllByIds(testRunIds);
    }

    /**
     * Prefers the time tracker's value and falls back to the span between start and finish dates.
     */
    @Override
    public Long getElapsedTime(final TestRun testRun)
    {
        return getTimeTrackingElapsed(testRun).orElseGet(() -> calculateElapsedTime(testRun));
    }

    /**
     * A running tracker adds the time since its start to the stored elapsed time: 60000 ms stored
     * and started two minutes ago give 180000 ms; a paused tracker returns its stored time.
     */
    @Override
    public Optional<Long> getTimeTrackingElapsed(final TestRun testRun)
    {
        TimeTracking timeTracking = testRun.getTimeTracking();
        if (timeTracking == null || (timeTracking.getElapsedTime() <= 0 && timeTracking.getStartDate() <= 0))
        {
            return Optional.empty();
        }

        long elapsedTime = timeTracking.getElapsedTime();
        long startDate = timeTracking.getStartDate();

        Long finalElapsedTime;
        if (startDate > 0)
        {
            finalElapsedTime = new Date().getTime() - startDate + elapsedTime;
            return Optional.of(finalElapsedTime);
        }

        return Optional.of(elapsedTime);
    }

    /**
     * Without a start date gives 0; an unfinished run counts up to now.
     */
    @Override
    public Long calculateElapsedTime(final TestRun testRun)
    {
        Date start = testRun.getStartDate();
        Date finish = testRun.getFinishDate();
        if (start == null)
        {
            return 0L;
        }

        return finish != null ?
                finish.getTime() - start.getTime() :
                new Date().getTime() - start.getTime();
    }

    /**
     * Converts milliseconds to seconds and formats with the configured hours per day and days per
     * week, cut to whole numbers, so 7.5 hours per day counts as 7.
     */
    @Override
    public String formatDuration(long time)
    {
        BigDecimal daysPerWeek = timeTrackingConfiguration.getDaysPerWeek();
        BigDecimal hoursPerDay = timeTrackingConfiguration.getHoursPerDay();

        return DateUtils.getDurationString(time / 1000, hoursPerDay.intValue(), daysPerWeek.intValue());
    }

    /**
     * Without context gives the version's own type name; with context uses the version name only
     * when its type key matches the context's, else the context's type, and a NONE display name
     * falls back to the context's type name.
     */
    @Override
    public String getTestTypeName(TestRun run, TestRunContext context)
    {
        int versionId = getTestVersionId(run);
        if (context == null)
        {
            return testVersionManager.getTestTypeName(versionId);
        }

        TestType latestVersionType = testVersionManager.getTestType(versionId);
        String version = latestVersionType != null && latestVersionType.getKey().equalsIgnoreCase(context.getTestType().getKey()) ?
                testVersionManager.getTestTypeName(versionId) :
                TestType.getKindByLegacyName(context.getTestTypeName()).getDescriptor().getName();

        if(TestType.NONE.getDisplayName().equals(version))
        {
            version = context.getTestTypeName();
        }

        return version;
    }


    /**
     * False when the run's execution issue cannot be loaded.
     */
    private boolean isAccessible(TestRun run)
    {
        return getTestExecIssueOptional(run)
                .map(permissionService::canViewTestExecution)
                .orElse(Boolean.FALSE);
    }

    /**
     * Formats as hours, minutes and seconds, dropping zero parts: 3723000 ms gives "1h 2m 3s",
     * 90000 ms gives "1m 30s", and under one second gives "-"; hours are not folded into days.
     */
    @Override
    public String formatTimeSpan(long milliseconds)
    {
        long hours = milliseconds / 3600000;
        long minutes = (milliseconds % 3600000) / 60000;
        long seconds = (milliseconds % 60000) / 1000;

        StringBuilder formatted = new StringBuilder();

        if (hours > 0)
        {
            formatted.append(String.format("%dh", hours));
        }

        if (minutes > 0)
        {
            formatted.append(String.format(" %dm", minutes));
        }

        if (seconds > 0)
        {
            formatted.append(String.format(" %ds", seconds));
        }

        String result = formatted.toString().trim();
        return result.length() > 0 ? result : "-";
    }

    @Override
    public ErrorCollection checkEditPermissions(TestRun testRun)
    {
        // A run the user may not see cannot be edited either; the view errors come first.
        ErrorCollection viewErrors = validateViewAccess(testRun);
        if (viewErrors.hasAnyErrors())
        {
            return viewErrors;
        }
        return validateExecutable(testRun);
    }

    /**
     * A missing test or execution, or no execute permission, gives a forbidden error; only then is
     * the assignee restriction checked.
     */
    @Override
    public ErrorCollection validateExecutable(TestRun testRun)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        Optional<Issue> testExecution = getTestExecIssueOptional(testRun);
        Optional<Issue> test = getTestIssueOptional(testRun);
        if (!testExecution.isPresent() || !test.isPresent()
                || !permissionService.canExecute(testExecution.get(), test.get()))
        {
            String userName = UserUtil.getLoggedInUserOpt().map(ApplicationUser::getDisplayName).orElse(null);
            errors.addErrorMessage(i18nHelper.getText("execute-test-action.user.permission.execute.error", userName),
                    ErrorCollection.Reason.FORBIDDEN);
        }
        else if (!isAllowedToExecute(testRun))
        {
            errors.addErrorMessage(i18nHelper.getText("raven-admin-config.general.restricted-to-assignee.title"),
                    ErrorCollection.Reason.FORBIDDEN);
        }
        return errors;
    }

    @Override
    public boolean isAllowedToExecute(TestRun testRun)
    {
        // With execution restricted to the assignee, only the run's effective assignee may execute it, compared
        // by key without regard to case. A run nobody is assigned to stays open to everyone.
        if (!ravenConfiguration.isRestrictTestExecutionToAssignee())
        {
            return true;
        }
        ApplicationUser assignee = getAssignee2(testRun);
        if (assignee == null)
        {
            return true;
        }
        return UserUtil.getLoggedInUserOpt()
                .map(ApplicationUser::getKey)
                .map(key -> key.equalsIgnoreCase(assignee.getKey()))
                .orElse(Boolean.FALSE);
    }

    @Override
    public boolean hasTestStepResults(TestRun testRun)
    {
        // Counts step results through the memento manager by run id.
        return mementoManager.countStepResults(testRun.getID()) > 0;
    }

    @Override
    public TestVersion getTestVersion(TestRun testRun)
    {
        // Returns the run's version resolved against its test issue.
        return testVersionManager.getTestVersionForIssueId(testRun.getTestVersionId(), testRun.getTestIssueId());
    }

    @Override
    public void setActualResult(int stepResultId, String actualResult)
    {
        // An unknown step result id is ignored without error.
        testStepResultService.findById(stepResultId)
                .ifPresent(stepResult -> testStepResultManager.applyActualResult(stepResult, actualResult));
    }

    /**
     * Stores the new version id through saveTestRun; the memento is not rebuilt here.
     */
    @Override
    public void changeTestVersion(TestRun testRun, int testVersionId)
    {
        testRun.setTestVersionId(testVersionId);
        saveTestRun(testRun);
    }

    /**
     * Pairs every run with its test issue, loaded one at a time; the execution issue is the one
     * given.
     */
    @Override
    public List<TestRunEntry> getTestRunEntries(Issue testExecution)
    {
        return getAllTestRunsForExecution(testExecution).stream()
                .map(run -> new TestRunEntry(run, issueManager.getIssueObject(run.getTestIssueId()), testExecution))
                .collect(Collectors.toList());
    }

    @Override
    public List<Pair<TestRun, Boolean>> addTestRunsWithAssignees(Issue testExec, Map<Issue, String> assigneeKeysByTest)
    {
        // Tests with the same assignee are created in one batch, with that user as the runs' assignee.
        Map<String, List<Issue>> testsByAssigneeKey = new LinkedHashMap<>();
        // LinkedHashMap keeps the assignees in the order they first appear; a null key groups the
        // tests without assignee.
        assigneeKeysByTest.forEach((test, assigneeKey) ->
                testsByAssigneeKey.computeIfAbsent(assigneeKey, key -> new ArrayList<>()).add(test));

        List<Pair<TestRun, Boolean>> result = new ArrayList<>();
        // The resolved user is passed as the creating user of each batch; a null or unknown key
        // passes null.
        testsByAssigneeKey.forEach((assigneeKey, tests) -> result.addAll(
                createTestRuns(testExec, tests, assigneeKey == null ? null : userManager.getUserByKey(assigneeKey))));
        return result;
    }

    @Override
    public List<TestRun> getTestRunsForRanking(Issue testExecution)
    {
        // Run id breaks rank ties so the order is stable.
        Comparator<TestRun> byRank = Comparator.comparingInt(TestRun::getRank).thenComparingInt(TestRun::getID);
        Comparator<TestRun> order = testRunColumnLayoutManager.getSortPreferences()
                .map(sort -> rankingOrder(sort, byRank))
                .orElse(byRank);
        return getActiveTestRunsForExecution(testExecution).stream()
                .sorted(order)
                .collect(Collectors.toList());
    }

    /**
     * The order of the execution's runs table for the sort: the table sorts on rank and status only, so
     * any other column leaves the rank order.
     */
    private Comparator<TestRun> rankingOrder(ColumnSortPreferences sort, Comparator<TestRun> byRank)
    {
        // Status order sorts by status name with unknown statuses last; descending reverses the
        // whole order, nulls included.
        Comparator<TestRun> order;
        if (StringUtils.equals(sort.getColumn(), DataTableColumn.STATUS.getColumn().getId()))
        {
            order = Comparator.comparing((TestRun run) -> getStatusName(run.getStatus()), Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparingInt(TestRun::getID);
        } else if (StringUtils.equals(sort.getColumn(), DataTableColumn.RANK.getColumn().getId()))
        {
            order = byRank;
        } else
        {
            return byRank;
        }
        return sort.isAscending() ? order : order.reversed();
    }

    private String getStatusName(int statusId)
    {
        // Unknown status ids give null, which the status comparator sorts last.
        TestRunStatus status = testStatusManager.getStatus(statusId);
        return status == null ? null : status.getName();
    }

    @Override
    public List<TestRunDefect> addDefect(TestRun testRun, Issue defect)
    {
        return defectManager.addLocalDefects(testRun, Collections.singleton(defect));
    }

    @Override
    public List<TestRunDefect> addRemoteDefect(TestRun testRun, ApplicationLink applicationLink, RemoteIssueLinkBean2 remoteIssue)
    {
        // The global id combines the application link's id with the remote issue id, identifying
        // the remote defect across links.
        String globalId = RemoteIssueUtils.getGlobalId(applicationLink.getId().get(), remoteIssue.getIssueId());
        return defectManager.addRemoteDefects(testRun, Collections.singleton(new RemoteDefectBean(globalId, applicationLink, remoteIssue)));
    }
}
