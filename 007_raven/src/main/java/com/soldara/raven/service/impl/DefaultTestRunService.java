/*
 * Carries out test run operations for the REST and UI layers: lookup, deletion, status and
 * iteration changes, assignment, comments, defects, evidence, attachments, custom fields and
 * definition rendering. Most public methods first resolve the run, either by ID or by its test and
 * execution issues. They then check archive state and a permission taken from the execution or
 * test issue, and hand storage work to managers such as TestRunManager, DefectManager and
 * EvidenceManager. Outcomes come back as a ServiceResultBean, an OperationResult, an error-message
 * Optional or a JAX-RS Response, with texts looked up through I18nHelper. Status, step and
 * iteration writes take a per-run ClusterLock with tryLock and answer 422 'update underway'
 * instead of waiting. Parameterized runs get dataset iteration values substituted into definitions
 * and preconditions through the regex constants.
 */
package com.soldara.raven.service.impl;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.renderer.wiki.WikiRendererFactory;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.ErrorCollection.Reason;
import com.atlassian.jira.util.ErrorCollections;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.SimpleWarningCollection;
import com.atlassian.jira.util.collect.MapBuilder;
import com.atlassian.jira.web.util.AttachmentException;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.soldara.raven.activity.TestRunActivityManager;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.activity.helper.TestRunCustomFieldActivityLogger;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.attachment.RavenAttachmentUtils;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.CucumberDefinitionResultBean;
import com.soldara.raven.beans.PreCondResultBean;
import com.soldara.raven.beans.RemoteDefectBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.TestDefinitionResultBean;
import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.beans.TestRunIterationInfoBean;
import com.soldara.raven.beans.TestStepsResultWikiBean;
import com.soldara.raven.beans.TransportBeanFactory;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.rest.TestRunCustomFieldBean;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.beans.execution.UpdateTestRunCustomFields;
import com.soldara.raven.beans.factory.RemoteDefectBeanFactory;
import com.soldara.raven.beans.testdefinition.CucumberDefinitionBean;
import com.soldara.raven.beans.testdefinition.GenericDefinitionBean;
import com.soldara.raven.beans.user.TestRunPreConditionMementoBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.CustomFieldBeanValidator;
import com.soldara.raven.customfield.CustomFieldFactory;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.OperationResult;
import com.soldara.raven.model.PreCondResult;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestMemento;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.model.TestRunContext;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.util.DataDrivenTestChecks;
import com.soldara.raven.parameterizedtest.status.StepStatusMapper;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetMementoService;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.requirement.RequirementItem;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.rest.api.attachment.beans.AttachmentBeanFactory;
import com.soldara.raven.rest.api.beans.CollectionBean;
import com.soldara.raven.rest.api.beans.testrun.TestExampleResultBean;
import com.soldara.raven.rest.api.beans.testrun.TestRunBeanFactory;
import com.soldara.raven.beans.TestRunDefectBean;
import com.soldara.raven.rest.api.beans.testrun.TestStepResultWikiBean;
import com.soldara.raven.rest.api.beans.testrun.UpdateTestStepResultBean;
import com.soldara.raven.rest.api.v2.dataset.beans.TestRunIterationResponseBean;
import com.soldara.raven.rest.api.v2.testrun.beans.CustomFieldValue;
import com.soldara.raven.rest.api.v2.testrun.beans.IterationStatusBean;
import com.soldara.raven.rest.api.v2.testrun.beans.TestRunBeanV2;
import com.soldara.raven.rest.api.v2.testrun.beans.TestStepResultBeanV2;
import com.soldara.raven.rest.api.v2.testrun.beans.TestStepResultResponseBean;
import com.soldara.raven.rest.api.v2.testrun.beans.UpdateTestRunIteration;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.testrun.beans.ChangeTestRunVersion;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.ErrorFieldTypeHelper;
import com.soldara.raven.service.EvidenceManager;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.MementoManager;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RavenTestRunWikiRendererService;
import com.soldara.raven.service.RemoteIssueService;
import com.soldara.raven.service.TestRunCustomFieldConfigurationService;
import com.soldara.raven.service.TestRunCustomFieldsValidationService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.TestStepResultService;
import com.soldara.raven.service.automatedsteps.TestStepsSyntaxHelper;
import com.soldara.raven.service.enterprise.EnterpriseService;
import com.soldara.raven.service.testdefinition.CucumberDefinitionService;
import com.soldara.raven.service.testdefinition.GenericDefinitionService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.testrunlockservice.TestRunLockService;
import com.soldara.raven.util.RemoteIssueUtils;
import com.soldara.raven.util.TextUtils;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.util.dataset.ParamConverterUtil;
import com.soldara.raven.util.teststepcustomfield.CustomFieldCloneUtil;
import com.soldara.raven.workflow.TestRunStatusWorkflow;
import com.soldara.raven.workflow.TestRunStatusWorkflowProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTestRunService implements TestRunService {

    private static final Logger logger = LoggerFactory.getLogger(DefaultTestRunService.class);
    /**
     * Bytes in one megabyte as used here (1024 × 1024 = 1048576); bytesToMegabytes divides by it
     * to report the attachment size limit in MB.
     */
    private static final long megabyteBytes = 1024L * 1024L;
    /**
     * Shared Gson instance that serialises the small assignee and executed-by maps into JSON
     * strings.
     */
    private static final Gson gson = new Gson();
    /**
     * Assignee input that resolveAssignee reads as "give the run the execution issue's current
     * assignee", not as a user key or name.
     */
    private static final String unassignedValue = "-1";
    /**
     * Matches a parameter marker in a generic definition written as {test-param}name{test-param};
     * the named group placeholder holds the name, so "{test-param}browser{test-param}" yields
     * "browser". Names are limited to the characters of the class: letters, digits, whitespace and
     * a few separators.
     */
    private static final String testParamPattern = "\\{test-param\\}(?<placeholder>[A-Za-z0-9-_ \n\t]*)\\{test-param\\}";
    /**
     * Matches Cucumber-style placeholders written as <name>, so "Given user <login>" yields the
     * placeholder "login"; used for Cucumber definitions and Cucumber preconditions.
     */
    private static final String angleParamPattern = "\\<(?<placeholder>[A-Za-z0-9-_ \n\t]*)\\>";
    /**
     * Matches raven-test-param tags in rendered HTML. The lazy match with lookahead skips any
     * attributes up to the first ">" of the opening tag, then the placeholder group captures the
     * text before the closing tag. Unlike the wiki pattern, newlines and tabs are not allowed in
     * the name.
     */
    private static final String raventestParamPattern = "\\<raven-test-param.+?(?=>)" +
            ">(?<placeholder>[A-Za-z0-9-_ ]*)\\<\\/raven-test-param\\>";
    /**
     * Issue ID handed to the wiki renderer in getTestDefinitionResponse when the run's test issue
     * cannot be loaded, so rendering still receives a Long.
     */
    private static final Long missingIdSentinel = -1L;

    private final TestRunManager testRunManager;
    private final TestStatusManager testStatusManager;
    private final I18nHelper i18n;
    private final RavenAttachmentService attachmentService;
    private final TestRunActivityManager activityManager;
    private final UserManager userManager;
    private final RavenFieldManager fieldManager;
    private final TestRunBeanFactory testRunBeanFactory;
    private final CustomFieldFactory customFieldFactory;
    private final CustomFieldBeanValidator customFieldBeanValidator;
    private final ErrorFieldTypeHelper errorFieldTypeHelper;
    private final PermissionService permissionService;
    private final TestStepResultService stepResultService;
    private final DefectManager defectManager;
    private final EvidenceManager evidenceManager;
    private final IssueTypeMappingManager issueTypeMappingManager;
    private final IssueManager issueManager;
    private final IssueLinkManager issueLinkManager;
    private final TestRunCustomFieldsValidationService customFieldsValidationService;
    private final TestRunCustomFieldActivityLogger customFieldActivityLogger;
    private final TestRunStatusWorkflowProvider statusWorkflowProvider;
    private final RemoteIssueService remoteIssueService;
    private final RemoteDefectBeanFactory remoteDefectBeanFactory;
    private final AttachmentBeanFactory attachmentBeanFactory;
    /**
     * Second RavenAttachmentService reference. The attach-permission check and file creation go
     * through this one, while attachment lookups and deletes use attachmentService.
     */
    private final RavenAttachmentService attachmentCreationService;
    private final RavenIssueTypeService issueTypeService;
    private final TestRunCustomFieldConfigurationService customFieldConfigService;
    private final DatasetService datasetService;
    private final DatasetMementoService datasetMementoService;
    private final MementoManager mementoManager;
    private final TransportBeanFactory transportBeanFactory;
    private final RavenTestRunWikiRendererService wikiRendererService;
    private final TestRunLockService testRunLockService;
    private final TestVersionManager testVersionManager;
    private final RavenConfiguration configuration;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final EnterpriseService enterpriseService;
    private final DatasetManager datasetManager;
    private final TestStepsSyntaxHelper syntaxHelper;
    private final CucumberDefinitionService cucumberDefinitionService;
    private final GenericDefinitionService genericDefinitionService;

    /**
     * Every collaborator arrives through constructor injection and is stored as a final field; the
     * service keeps no mutable state of its own, so per-request data lives only in locals and in
     * the collaborators.
     */
    public DefaultTestRunService(TestRunManager testRunManager, TestStatusManager testStatusManager,
                                 RavenConfiguration configuration, I18nHelper i18n, RavenAttachmentService attachmentService,
                                 TestRunActivityManager activityManager, UserManager userManager, RavenFieldManager fieldManager, TestRunBeanFactory testRunBeanFactory,
                                 CustomFieldFactory customFieldFactory, CustomFieldBeanValidator customFieldBeanValidator,
                                 ErrorFieldTypeHelper errorFieldTypeHelper, PermissionService permissionService, TestStepResultService stepResultService,
                                 DefectManager defectManager, EvidenceManager evidenceManager, IssueTypeMappingManager issueTypeMappingManager,
                                 IssueManager issueManager, IssueLinkManager issueLinkManager,
                                 TestRunCustomFieldsValidationService customFieldsValidationService,
                                 TestRunCustomFieldActivityLogger customFieldActivityLogger,
                                 TestRunStatusWorkflowProvider statusWorkflowProvider, RemoteIssueService remoteIssueService,
                                 RemoteDefectBeanFactory remoteDefectBeanFactory, AttachmentBeanFactory attachmentBeanFactory,
                                 RavenAttachmentService attachmentCreationService, RavenIssueTypeService issueTypeService,
                                 TestRunCustomFieldConfigurationService customFieldConfigService, DatasetService datasetService,
                                 DatasetMementoService datasetMementoService,
                                 MementoManager mementoManager, TransportBeanFactory transportBeanFactory,
                                 RavenTestRunWikiRendererService wikiRendererService,
                                 TestVersionManager testVersionManager, TestRunLockService testRunLockService,
                                 ArchivableEntityFilter archivableEntityFilter, EnterpriseService enterpriseService, DatasetManager datasetManager,
                                 TestStepsSyntaxHelper syntaxHelper, CucumberDefinitionService cucumberDefinitionService,
                                 GenericDefinitionService genericDefinitionService) {

        this.testRunManager = testRunManager;
        this.testStatusManager = testStatusManager;
        this.configuration = configuration;
        this.i18n = i18n;
        this.attachmentService = attachmentService;
        this.activityManager = activityManager;
        this.userManager = userManager;
        this.fieldManager = fieldManager;
        this.customFieldFactory = customFieldFactory;
        this.testRunBeanFactory = testRunBeanFactory;
        this.customFieldBeanValidator = customFieldBeanValidator;
        this.errorFieldTypeHelper = errorFieldTypeHelper;
        this.permissionService = permissionService;
        this.stepResultService = stepResultService;
        this.defectManager = defectManager;
        this.evidenceManager = evidenceManager;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.issueManager = issueManager;
        this.issueLinkManager = issueLinkManager;
        this.customFieldsValidationService = customFieldsValidationService;
        this.customFieldActivityLogger = customFieldActivityLogger;
        this.statusWorkflowProvider = statusWorkflowProvider;
        this.remoteIssueService = remoteIssueService;
        this.remoteDefectBeanFactory = remoteDefectBeanFactory;
        this.attachmentBeanFactory = attachmentBeanFactory;
        this.attachmentCreationService = attachmentCreationService;
        this.issueTypeService = issueTypeService;
        this.customFieldConfigService = customFieldConfigService;
        this.datasetService = datasetService;
        this.datasetMementoService = datasetMementoService;
        this.mementoManager = mementoManager;
        this.transportBeanFactory = transportBeanFactory;
        this.wikiRendererService = wikiRendererService;
        this.testVersionManager = testVersionManager;
        this.testRunLockService = testRunLockService;
        this.archivableEntityFilter = archivableEntityFilter;
        this.enterpriseService = enterpriseService;
        this.datasetManager = datasetManager;
        this.syntaxHelper = syntaxHelper;
        this.cucumberDefinitionService = cucumberDefinitionService;
        this.genericDefinitionService = genericDefinitionService;
    }

    /**
     * Resolves a run by ID and checks browse permission on its test execution. The permission
     * check only applies when the run exists, so an unknown ID yields NOT_FOUND and an existing
     * but hidden run yields FORBIDDEN. Most ID-based methods below start here and inherit both
     * outcomes.
     */
    @Override
    public ServiceResultBean<TestRun> getTestRunResult(int idTestRun) {
        Optional<TestRun> testRunOpt = this.testRunManager.findTestRunOptionalById(idTestRun);
        if (testRunOpt.isPresent()
            && !hasViewPermission(testRunOpt.get())) {
            return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.UserBrowsePermissions"), Reason.FORBIDDEN);
        }

        if (!testRunOpt.isPresent()) {
            return ServiceResultBean.error(i18n.getText("execute-test-action.testrun-notfound", Integer.toString(idTestRun)), Reason.NOT_FOUND);
        }
        return ServiceResultBean.success(testRunOpt.get());
    }

    /**
     * Finds the run that joins a test and a test execution, after checking browse permission on
     * the execution only; the NOT_FOUND message names both issue keys.
     */
    @Override
    public ServiceResultBean<TestRun> getTestRunForIssues(Issue testIssue, Issue testExecIssue) {
        if (!permissionService.canBrowse(testExecIssue)) {
            return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.UserBrowsePermissions"), Reason.FORBIDDEN);
        }
        return testRunManager.findTestRunOptional(testExecIssue,testIssue)
                .map(ServiceResultBean::success)
                .orElseGet(() ->
                        ServiceResultBean.error(i18n.getText("public-rest-api.testrun-notfound", testExecIssue.getKey(), testIssue.getKey()), Reason.NOT_FOUND));
    }

    /**
     * Requires edit permission on the execution. The run is read before it is deleted so it can be
     * returned in the success result; when no run links the two issues, nothing is deleted and
     * NOT_FOUND is returned.
     */
    @Override
    public ServiceResultBean<TestRun> deleteTestRunForIssues(Issue testIssue, Issue testExecIssue) {
        if (!permissionService.canEdit(testExecIssue)) {
            return ServiceResultBean.error(i18n.getText("public-rest-api.testexec.edit-permission"), Reason.FORBIDDEN);
        }
        Optional<TestRun> runToDelete = this.testRunManager.findTestRunOptional(testExecIssue,testIssue);
        if (runToDelete.isPresent()) {
            testRunManager.deleteTestRun(testExecIssue, testIssue);
        }

        return runToDelete
            .map(ServiceResultBean::success)
            .orElseGet(() -> ServiceResultBean.error(i18n.getText("public-rest-api.testrun-notfound", testExecIssue.getKey(), testIssue.getKey()), Reason.NOT_FOUND));
    }

    /**
     * The permission check is all-or-nothing: if the user cannot edit the execution of any run in
     * the list, nothing is deleted. Otherwise the runs are deleted in one manager call and each
     * run's dataset is then removed by run ID. An empty list passes the check and returns success.
     */
    @Override
    public ServiceResultBean bulkDeleteTestRuns(List<TestRun> toDelete) {
        if (toDelete.stream()
                .map(TestRun::getTestExecIssue)
                .map(issueManager::getIssueObject)
                .anyMatch(execution -> !permissionService.canEdit(execution))) {
            return ServiceResultBean.error(i18n.getText("public-rest-api.testexec.edit-permission.multiple"), Reason.FORBIDDEN);
        }
        this.testRunManager
                .deleteTestRuns(toDelete);

        // delete any associated dataset
        toDelete.forEach(testRun -> datasetService.deleteDataset(testRun.getID(), DatasetEntityType.TEST_RUN));

        return ServiceResultBean.successWithoutResult();
    }

    /**
     * Loads every run of the test, filtered by requirement scope and archive mode, and picks the
     * latest with no time bound (maxTime null); the elapsed time is only written to the debug log.
     */
    @Override
    public TestRun findLatestTestRun(Issue testIssue, RequirementScope requirementScope, ArchiveFilterMode archive) {

        logger.debug("Calculating latest test run for '{}'", testIssue.getKey());
        long currentTimeinNanos = System.nanoTime();
        TestRun latestTestRun = selectLatestTestRun(getTestRunsForIssue(testIssue, requirementScope, archive), null);

        logger.debug("Latest test run for Test '{}' found. Elapsed Time: {}", testIssue.getKey(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - currentTimeinNanos));
        return latestTestRun;
    }

    /**
     * Uses the configured "only final statuses" setting to choose between the two selection modes
     * of selectLatestTestRunBefore.
     */
    @Override
    public TestRun selectLatestTestRun(Collection<RequirementItem> testRunItems, DateTime maxTime) {
        return selectLatestTestRunBefore(testRunItems, maxTime, configuration.isOnlyFinalStatusesEnabled());
    }

    /**
     * Picks the run that counts as latest for a test, or null for a null or empty collection.
     * Items are sorted newest first: executed items (with an execution date) come before
     * never-executed ones. Executed items are ordered by execution date, never-executed ones by
     * creation date, and ties go to the higher run ID. Example: A (executed 10:00, ID 5), B
     * (executed 10:00, ID 7) and C (not executed, created 09:00, ID 9) sort as B, A, C.
     */
    @Override
    public TestRun selectLatestTestRunBefore(Collection<RequirementItem> testRunItems, final DateTime maxTime, final boolean onlyFinal) {
        RequirementItem selectedTestRunItem = null;

        // check for test runs
        if (testRunItems != null && !testRunItems.isEmpty()) {

            Ordering<RequirementItem> ordering = Ordering.from(new Comparator<RequirementItem>() {
                @Override
                public int compare(RequirementItem item1, RequirementItem item2) {
                    // items w/out last date of execution
                    if (item1.getExecutionDate() == null
                        && item2.getExecutionDate() == null) {

                        if (item1.getCreationDate() != null
                            && item2.getCreationDate() != null) {
                            // if items have creation time set, compare them
                            DateTimeComparator dateTimeComparator = DateTimeComparator.getInstance();
                            int compareCreationTime = dateTimeComparator.compare(item1.getCreationDate(), item2.getCreationDate());

                            // if the two items have the same creation time, compare by their IDs
                            if (compareCreationTime == 0) {
                                return Integer.compare(item1.getTestRun().getID(), item2.getTestRun().getID());
                            } else { // otherwise compare by their creation time
                                return compareCreationTime;
                            }
                        } else { // When no creation time exists we will do the same comparison based on the ID
                            return Integer.valueOf(item1.getTestRun().getID()).compareTo(item2.getTestRun().getID());
                        }

                    } else if (item1.getExecutionDate() == null) { // item1 has null last execution date
                        // A missing execution date sorts lower, which after reverse() places
                        // unexecuted items behind all executed ones.
                        return -1;

                    } else if (item2.getExecutionDate() == null) { // item2 has null last execution date
                        return 1;
                    }

                    // items with last date of execution
                    // compare the last date of execution
                    DateTimeComparator dateTimeComparator = DateTimeComparator.getInstance();
                    int compareStartDate = dateTimeComparator.compare(item1.getExecutionDate(), item2.getExecutionDate());

                    // if two items have the exact same date, check their IDs
                    if (compareStartDate == 0) {
                        return Integer.valueOf(item1.getTestRun().getID()).compareTo(item2.getTestRun().getID());

                        // otherwise compare only the dates
                    } else {
                        return compareStartDate;
                    }
                }
            }).reverse();

            // sortedCopy leaves the caller's collection untouched. The sorted list is reused by
            // the final-status search, its fallback and the executed-run fallback of the other
            // branch.
            List<RequirementItem> sortedTestRunItems = ordering.sortedCopy(testRunItems);

            // filter only final
            if (onlyFinal) {

                // search first final and before a certain date (if specified)
                selectedTestRunItem = Iterables.find(sortedTestRunItems, new Predicate<RequirementItem>() {
                    @Override
                    public boolean apply(RequirementItem input) {
                        // With maxTime set, an item matches only if its status is final and its
                        // time is strictly before maxTime. The time is the execution date, or the
                        // run's start date when no execution date exists. Iterables.find returns
                        // the null default instead of throwing when nothing matches.
                        if (maxTime != null) {
                            DateTime time = (input.getExecutionDate() == null) ? new DateTime(input.getTestRun().getStartDate()) : input.getExecutionDate();
                            return input.getStatus().isFinal()
                                && time.isBefore(maxTime);
                        } else {
                            return input.getStatus().isFinal();
                        }
                    }
                }, null);

                // not found, return first test run
                if (selectedTestRunItem == null) {
                    // Fallback when no final item qualifies: the first item of the sorted list,
                    // taken regardless of status and without the maxTime filter.
                    selectedTestRunItem = Iterables.getFirst(sortedTestRunItems, null);
                }

                // any other status
            } else {
                // only search for non executed test runs
                // those with a creation date set (> null)
                List<RequirementItem> nonExecutedTestRunItems;

                // Ranks all items, executed or not, by creation date with the newest first. When
                // either item lacks a creation date, or both dates are equal, the higher run ID
                // ranks first.
                Ordering<RequirementItem> nonExecutedOrdering = Ordering.from(new Comparator<RequirementItem>() {
                    @Override
                    public int compare(RequirementItem item1, RequirementItem item2) {
                        if (item1.getCreationDate() == null
                            || item2.getCreationDate() == null) {
                            return Integer.valueOf(item1.getTestRun().getID()).compareTo(item2.getTestRun().getID());
                        }

                        DateTimeComparator dateTimeComparator = DateTimeComparator.getInstance();
                        int compareStartDate = dateTimeComparator.compare(item1.getCreationDate(), item2.getCreationDate());
                        if (compareStartDate == 0) {
                            return Integer.valueOf(item1.getTestRun().getID()).compareTo(item2.getTestRun().getID());
                        } else {
                            return compareStartDate;
                        }

                    }
                }).reverse();

                nonExecutedTestRunItems = nonExecutedOrdering.sortedCopy(testRunItems);

                if (maxTime == null) {
                    // Without a time bound, the most recently created run wins, even if an older
                    // run was executed more recently.
                    selectedTestRunItem = Iterables.getFirst(nonExecutedTestRunItems, null);

                } else {

                    // With a time bound, the newest run created strictly before maxTime is chosen;
                    // items without a creation date never match here.
                    selectedTestRunItem = Iterables.find(nonExecutedTestRunItems, new Predicate<RequirementItem>() {
                        @Override
                        public boolean apply(RequirementItem item) {
                            // creation date of (none)executed test runs
                            if (item.getCreationDate() != null) {
                                return item.getCreationDate().isBefore(maxTime);
                            }
                            return false;
                        }
                    }, null);

                    // executed test runs
                    if (selectedTestRunItem == null) {
                        // If no run was created before maxTime, the method falls back to the
                        // newest executed run with a final status whose execution date is before
                        // maxTime. When there is none, the result stays null.
                        selectedTestRunItem = Iterables.find(sortedTestRunItems, new Predicate<RequirementItem>() {
                            @Override
                            public boolean apply(RequirementItem item) {
                                return item.getExecutionDate() != null
                                    && item.getStatus().isFinal()
                                    && item.getExecutionDate().isBefore(maxTime);
                            }
                        }, null);
                    }
                }

            }
        }

        // Returns the run of the chosen item, or null when the input was empty or no candidate
        // matched.
        return selectedTestRunItem != null ? selectedTestRunItem.getTestRun() : null;
    }

    /**
     * Single-test wrapper over loadTestRuns.
     */
    @Override
    public List<RequirementItem> getTestRunsForIssue(Issue testIssue, RequirementScope requirementScope, ArchiveFilterMode archive) {
        return loadTestRuns(Lists.newArrayList(testIssue), requirementScope, archive);
    }

    /**
     * Loads run adapters for all given tests in one manager call and wraps each as a
     * RequirementItem with its status resolved through testStatusManager. With a scope, the
     * distinct issue IDs of the adapters go to RequirementScope.filter, and only runs whose issue
     * ID survives are kept; a null scope keeps every run. When nothing is loaded, the immutable
     * Collections.emptyList is returned.
     */
    @Override
    public List<RequirementItem> loadTestRuns(Collection<Issue> testIssues, RequirementScope requirementScope, ArchiveFilterMode archive) {
        logger.debug("Loading test runs for '{}' tests.", testIssues.size());
        long currentTimeinNanos = System.nanoTime();

        List<RequirementItem> foundTestRunItems = Collections.emptyList();
        Collection<TestRunAdapter> testRuns = this.testRunManager.getTestRunAdaptersForIssues(testIssues, archive);
        if (!testRuns.isEmpty()) {
            Stream<TestRunAdapter> filteredTestRuns;

            if (requirementScope != null) {
                Collection<Long> requirementIds = testRuns.stream()
                                                          .map(testRunAdapter -> testRunAdapter.getIssueId())
                                                          .collect(Collectors.toSet());
                Collection<Long> scopeRequirementIds = requirementScope.filter(requirementIds);
                filteredTestRuns = testRuns.stream()
                                           .filter(testRunAdapter -> scopeRequirementIds.contains(testRunAdapter.getIssueId()));

            } else {
                filteredTestRuns = testRuns.stream();
            }

            foundTestRunItems = filteredTestRuns.map(trda -> RequirementItem.of(trda, testStatusManager))
                    .collect(Collectors.toList());
        }

        // The logged count is the number of runs loaded before scope filtering, not the size of
        // the returned list.
        logger.debug("     ~^~^~^~^ #### Found {} Test Runs. Elapsed Time: {}", testRuns.size(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - currentTimeinNanos));
        return foundTestRunItems;
    }

    /**
     * Changes a run's status by name under the run's cluster lock. The checks run in this order:
     * archived, execute permission on test and execution, status exists, same status, workflow
     * allows the move, and for final statuses, required run custom fields filled. tryLock does not
     * wait: when another caller holds the lock, the method answers 422 with the "update underway"
     * text.
     */
    @Override
    public ServiceResultBean<String> updateTestRunStatus(TestRun testRun, String statusName) {
        ClusterLock lock = testRunLockService.getLock(testRun.getID());
        if(lock.tryLock()){
            try {
                if(this.archivableEntityFilter.isArchived(testRun)){
                    return ServiceResultBean.error(i18n.getText("execute-test-action.error.archived"), Reason.FORBIDDEN);
                }
                if(!hasExecutePermission(testRun)){
                    return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.ExecutePermissions"), Reason.FORBIDDEN);
                }
                TestRunStatus targetStatus = testStatusManager.getStatus(statusName);
                if(targetStatus == null){
                    return ServiceResultBean.error(i18n.getText("public-rest-api.status-notfound", statusName), Reason.NOT_FOUND);
                }
                // A run already at the target status ID returns success without calling
                // changeTestRunStatus.
                if(testRun.getStatus() == targetStatus.getId()){
                    return ServiceResultBean.successWithoutResult();
                }

                if (!statusWorkflowProvider.getWorkflow().isAllowedStatus(testRun, targetStatus)) {
                    return ServiceResultBean.error(i18n.getText("execute-test-action.status-cantchange"), Reason.VALIDATION_FAILED);
                }
                if (targetStatus.isFinal() && !customFieldsValidationService.isValid(testRun)) {
                    return ServiceResultBean.error(i18n.getText("test-run.custom-fields.error.final-status-with-empty-required-cfs"),
                            Reason.PRECONDITION_FAILED);
                }
                testRunManager.changeTestRunStatus(testRun, targetStatus);
            } finally {
                // Unlocking in finally makes every early return inside the checks, and any
                // exception, release the lock.
                lock.unlock();
            }
            return ServiceResultBean.successWithoutResult();
        }
        return ServiceResultBean.error(i18n.getText("test-execution.workflow-status.update-underway"), 422);
    }

    /**
     * ID-based variant whose success result carries the new status bean. Instead of the
     * execute-permission check, it relies on testRunManager.validateExecutable. A workflow refusal
     * names both the current and the target status. There is no same-status shortcut here, so that
     * case goes to the workflow check.
     */
    @Override
    public ServiceResultBean updateTestRunStatusById(int idTestRun, int statusId) {
        ClusterLock lock = testRunLockService.getLock(idTestRun);
        if (lock.tryLock()) {
            try {
                Optional<TestRun> testRunObj = this.testRunManager.findTestRunOptionalById(idTestRun);

                if (!testRunObj.isPresent()) {
                    return ServiceResultBean.error(i18n.getText("execute-test-action.testrun-notfound", idTestRun), Reason.NOT_FOUND);
                }
                if (this.archivableEntityFilter.isArchived(testRunObj.get())) {
                    return ServiceResultBean.error(i18n.getText("execute-test-action.error.archived"), Reason.FORBIDDEN);
                }
                // All messages from validateExecutable are joined with newlines into one FORBIDDEN
                // error.
                ErrorCollection ec = this.testRunManager.validateExecutable(testRunObj.get());
                if (ec.hasAnyErrors()) {
                    return ServiceResultBean.error(StringUtils.join(ec.getErrorMessages(), "\n"), Reason.FORBIDDEN);
                }
                TestRunStatus newStatus = testStatusManager.getStatusById(statusId);

                if (newStatus == null) {
                    return ServiceResultBean.error(i18n.getText("execute-test-action.status-notfound", statusId), Reason.NOT_FOUND);
                }
                if (!statusWorkflowProvider.getWorkflow().isAllowedStatus(testRunObj.get(), newStatus)) {
                    return ServiceResultBean.error(
                            i18n.getText("test-execution.workflow-status.error-message",
                                    testStatusManager.getStatusById(testRunObj.get().getStatus()).getName(),
                                    newStatus.getName()
                            ),
                            Reason.FORBIDDEN);
                }
                if(newStatus.isFinal() && !customFieldsValidationService.isValid(testRunObj.get())){
                    return ServiceResultBean.error(i18n.getText("test-run.custom-fields.error.final-status-with-empty-required-cfs"), Reason.PRECONDITION_FAILED);
                }
                // changeTestRunStatusLocked yields either the new status or a failure message. On
                // success the run is read again so the bean shows the stored status and its
                // allowed next statuses; the message of a failure becomes VALIDATION_FAILED.
                return this.testRunManager.changeTestRunStatusLocked(testRunObj.get(), newStatus)
                        .map(status -> buildTestRunStatusResult(idTestRun))
                        .orElseGet(message -> ServiceResultBean.error(message, Reason.VALIDATION_FAILED));
            } finally {
                lock.unlock();
            }
        }

        return ServiceResultBean.error(i18n.getText("test-execution.workflow-status.update-underway"), 422);
    }

    /**
     * Builds the status transport bean from a fresh read of the run plus the workflow's allowed
     * next statuses, wrapped in an OperationResult; NOT_FOUND if the run can no longer be found.
     */
    private ServiceResultBean buildTestRunStatusResult(int idTestRun) {
        Optional<TestRun> testRunOpt = testRunManager.findTestRunOptionalById(idTestRun);
        TestRunStatusWorkflow statusWorkflow = statusWorkflowProvider.getWorkflow();
        return testRunOpt.map(run -> transportBeanFactory.createTestRunStatusBean(run, statusWorkflow.getAllowedStatuses(run)))
            .map(OperationResult::new)
            .map(ServiceResultBean::success)
            .orElseGet(() ->
                ServiceResultBean.error(i18n.getText("execute-test-action.testrun-notfound", idTestRun), Reason.NOT_FOUND));
    }

    /**
     * Removes one evidence attachment from a run and returns an error text, or empty on success.
     * The attachment must exist and be owned by this run, so an ID belonging to another run or to
     * a step result is refused. Only a delete with no error text logs a REMOVE_ATTACHMENT activity
     * with the file name. Permission is not checked here; updateTestRunEvidences checks edit
     * permission before calling in.
     */
    @Override
    public Optional<String> removeTestRunEvidence(TestRun testRun, Integer idEvidence) {
        if (this.archivableEntityFilter.isArchived(testRun)) {
            return Optional.of(i18n.getText("execute-test-action.error.archived"));
        }

        // A null from getAttachment becomes the not-found message below.
        Optional<Attachment> attachmentOpt = Optional.ofNullable(this.attachmentService.getAttachment(idEvidence));

        if (!attachmentOpt.isPresent()) {
            return Optional.of(i18n.getText("public-rest-api.attachment-id-notfound", Integer.toString(idEvidence)));
        }

        if (!isAttachmentOfTestRun(testRun, attachmentOpt.get())) {
            return Optional.of(i18n.getText(
                    "public-rest-api.testrun.error.evidenceNotOfTestRun",
                    Integer.toString(idEvidence),
                    Integer.toString(testRun.getID())));
        }

        Optional<String> removeEvidenceMsgEror = this.evidenceManager.deleteEvidence(idEvidence);

        if (!removeEvidenceMsgEror.isPresent()) {
            TestRunActivityItemBean bean = new TestRunActivityItemBean(i18n.getText(
                    "commom.label.attachment.removed"), attachmentOpt.get().getFileName(), null);

            activityManager.logActivity(testRun, TestRunActivityType.REMOVE_ATTACHMENT, null,
                    Lists.newArrayList(bean));
        }

        return removeEvidenceMsgEror;
    }

    /**
     * Ownership needs both: the entity ID equals the run ID, and the stored type equals the
     * TEST_RUN ordinal, because attachments keep their entity type as an int.
     */
    private boolean isAttachmentOfTestRun(TestRun testRun, Attachment attachment) {
        return testRun.getID() == attachment.getEntityId() && attachment.getType() == AttachmentEntityType.TEST_RUN.ordinal();
    }

    /**
     * Delegates to EvidenceManager with the run ID and the TEST_RUN type; the result carries the
     * created attachment IDs or a failure message. No archive or permission check is made here.
     */
    @Override
    public com.soldara.raven.util.OperationResult<List<Integer>> addTestRunEvidence(TestRun testRun, Issue issue, EvidenceBean evidenceBean) {
        return this.evidenceManager.createEvidence(testRun.getID(), issue, evidenceBean, AttachmentEntityType.TEST_RUN);
    }

    /**
     * Sets or clears a run's assignee after archive and assign-permission checks. resolveAssignee
     * turns the input into a user, or into null to unassign, and the run stores that user's key or
     * null. The returned JSON is built from the name as passed in, so "-1" is echoed as the
     * assignee text rather than the resolved key.
     */
    @Override
    public ServiceResultBean<String> assignTestRun(TestRun testRun, String userName) {
        if(this.archivableEntityFilter.isArchived(testRun)){
            return ServiceResultBean.error(i18n.getText("execute-test-action.error.archived"), Reason.FORBIDDEN);
        }
        if(!hasAssignPermission(testRun)){
            return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.AssignPermissions"), Reason.FORBIDDEN);
        }
        ServiceResultBean<ApplicationUser> serviceResultBean = resolveAssignee(testRun, userName);
        if(serviceResultBean.hasErrors()){
            return ServiceResultBean.error(serviceResultBean.getErrorCollection());
        }
        String assignee = Optional.ofNullable(serviceResultBean.getResult())
                .map(ApplicationUser::getKey)
                .orElse(null);
        this.testRunManager.setAssignee(testRun, assignee, true);
        return ServiceResultBean.success(buildAssigneeJson(userName));
    }

    /**
     * Blank input is mapped to a marker string and produces {"assigned":false}; any other value
     * gives {"assigned":true,"assignee":value}, for example "tester1" becomes
     * {"assigned":true,"assignee":"tester1"}.
     */
    private String buildAssigneeJson(String user){
        MapBuilder<String, Object> mapToJson = MapBuilder.newBuilder();
        String userToTest = StringUtils.isBlank(user) ? "\u241eunassigned\u241e" : user;

        if(StringUtils.equals(userToTest, "\u241eunassigned\u241e")){
            mapToJson.add("assigned", false);
        }else {
            mapToJson.add("assigned", true).add("assignee", userToTest);
        }

        return gson.toJson(mapToJson.toMap());
    }

    /**
     * Turns assignee input into a user. Blank means unassign and succeeds with null. "-1" means
     * the execution issue's current assignee, and an unassigned execution then fails as an invalid
     * user. Any other value is tried as a user key first, then as a user name. The resulting user
     * must be able to execute in the execution's project, otherwise FORBIDDEN names that user.
     */
    private ServiceResultBean<ApplicationUser> resolveAssignee(TestRun testRun, String userName){
        if(StringUtils.isBlank(userName)) return ServiceResultBean.success(null);
        ApplicationUser targetUser;
        if(userName.equals(unassignedValue)){
            Issue execution = this.issueManager.getIssueObject(testRun.getTestExecIssue());
            if(execution == null){
                return ServiceResultBean.error(i18n.getText("projectpanels.testexec.datatable.empty"), Reason.VALIDATION_FAILED);
            }
            targetUser = execution.getAssigneeUser();
        } else {
            targetUser = Optional.ofNullable(this.userManager.getUserByKey(userName))
                    .orElse(this.userManager.getUserByName(userName));
        }

        if(targetUser == null){
            return ServiceResultBean.error(i18n.getText("view-issue-testrun-section.action.associate-test-execution.rest.invalid-user", userName), Reason.VALIDATION_FAILED);
        }
        // A missing execution issue or project counts as no permission.
        boolean permission = Optional.ofNullable(this.issueManager.getIssueObject(testRun.getTestExecIssue()))
                .map(Issue::getProjectObject)
                .map(projectObj -> permissionService.canExecuteInProject(projectObj, targetUser))
                .orElse(false);

        if(!permission){
            return ServiceResultBean.error(i18n.getText("execute-test-action.user.permission.execute.error", targetUser.getDisplayName()), Reason.FORBIDDEN);
        }
        return ServiceResultBean.success(targetUser);
    }

    /**
     * Updates example result statuses in bulk after archive and edit checks. Each bean is handled
     * on its own: an ID that does not exist or belongs to another run adds a message and the loop
     * continues, so valid examples are still updated. The manager's errors and these messages are
     * returned together through toErrorResult.
     */
    @Override
    public ServiceResultBean<String> updateTestExampleResults(TestRun testRun, List<TestExampleResultBean> exampleResultBeans) {
        if(this.archivableEntityFilter.isArchived(testRun)){
            return ServiceResultBean.error(i18n.getText("execute-test-action.error.archived"), Reason.FORBIDDEN);
        }
        if(!hasEditPermission(testRun)){
            return ServiceResultBean.error(i18n.getText("admin.errors.issues.no.permission.to.edit"), Reason.FORBIDDEN);
        }

        List<String> errorMessages = new ArrayList<>();
        for (TestExampleResultBean exampleResultBean : exampleResultBeans) {
            Optional<TestExampleResult> testExampleResult = Optional.ofNullable(this.testRunManager.getExampleResultById(exampleResultBean.getId()));
            if (testExampleResult.isPresent() && this.isExampleOfTestRun(testExampleResult.get(), testRun)) {
                errorMessages.addAll(this.testRunManager.updateExampleResultStatus(exampleResultBean.getId(), exampleResultBean.getStatus()).getErrors());
            } else {
                errorMessages.add(i18n.getText("public-rest-api.testrun.error.exampleNotOfTestRun",
                        Integer.toString(exampleResultBean.getId()), Integer.toString(testRun.getID())));
            }

        }
        return toErrorResult(errorMessages);
    }

    /**
     * Puts the messages into an ErrorCollection with reason VALIDATION_FAILED; with no messages,
     * the collection is left without messages or reasons.
     */
    private <T> ServiceResultBean<T> toErrorResult(List<String> errors){
        ErrorCollection ec = ErrorCollections.empty();
        if(CollectionUtils.isNotEmpty(errors)){
            ec.setErrorMessages(errors);
            ec.setReasons(Collections.singleton(Reason.VALIDATION_FAILED));
        }
        return ServiceResultBean.error(ec);
    }

    /**
     * Compares by run ID, since the example's run object and the argument need not be the same
     * instance.
     */
    private boolean isExampleOfTestRun(TestExampleResult exampleResult, TestRun testRun) {
        return exampleResult.getTestRun().getID() == testRun.getID();
    }

    /**
     * Updates a single step result of a run. After the archive and execute checks, the run's
     * execution issue must load, because new evidence is attached through it. The work itself
     * happens in applyTestStepUpdate, whose failure message becomes VALIDATION_FAILED.
     */
    @Override
    public ServiceResultBean<TestStepResultResponseBean> updateTestStepResult(UpdateTestStepResultBean bean, TestRun testRun) {
        if(this.archivableEntityFilter.isArchived(testRun)){
            return ServiceResultBean.error(i18n.getText("execute-test-action.error.archived"), Reason.FORBIDDEN);
        }
        if(!hasExecutePermission(testRun)){
            return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.ExecutePermissions"), Reason.FORBIDDEN);
        }
        Optional<Issue> testExecIssue = testRunManager.getTestExecIssueOptional(testRun);
        if(!testExecIssue.isPresent()){
            return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.testExecNotFound"), Reason.VALIDATION_FAILED);
        }
        com.soldara.raven.util.OperationResult<TestStepResultResponseBean> operationResult =
            this.applyTestStepUpdate(bean, testRun, testExecIssue.get());
        if(operationResult.failed()){
            return ServiceResultBean.error(operationResult.getMessage(), Reason.VALIDATION_FAILED);
        }
        return ServiceResultBean.success(operationResult.get());
    }

    /**
     * Looks the step result up by the bean's ID and applies the update only if it belongs to this
     * run. A null ID, an unknown ID and a step of another run all yield the same not-found
     * failure, naming the run ID.
     */
    private com.soldara.raven.util.OperationResult<TestStepResultResponseBean> applyTestStepUpdate(UpdateTestStepResultBean bean,
        TestRun testRun, Issue issue){
        return Optional.ofNullable(bean.getId())
            .map(stepResultService::findById)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .filter(sr -> sr.getTestRun().getID() == testRun.getID())
            .map(sr ->  applyStepResultUpdate(bean, issue, sr))
            .orElseGet(() -> com.soldara.raven.util.OperationResult
                    .fail(i18n.getText("public-rest-api.testrun.error.testStepResultNotFound", Integer.toString(testRun.getID()))));
    }

    /**
     * Applies every part of a step update under the run's lock, in this order: status, comment and
     * added defects in one manager call, then actual result, removed defects, added evidence and
     * removed evidence. Errors from the first call are only checked at the end, so the later
     * changes are already made when such a failure is returned. Evidence problems do not fail the
     * update; they travel as messages in the response bean, next to the new evidence IDs.
     */
    private com.soldara.raven.util.OperationResult<TestStepResultResponseBean> applyStepResultUpdate(UpdateTestStepResultBean bean,
        Issue issue, TestStepResult stepResult) {
        ClusterLock lock = testRunLockService.getLock(stepResult.getTestRun().getID());
        if(lock.tryLock()){
            try {
                List<String> add = Optional.ofNullable(bean.getDefects())
                        .map(CollectionBean::getAdd)
                        .orElse(Collections.emptyList());
                Collection<String> errors = this.testRunManager.updateStepResultWithLegacyResult(bean.getId(), bean.getStatus(), bean.getComment(), add).getErrors();
                // A blank actual result is skipped, so this path cannot clear an existing actual
                // result.
                String actualResult = Optional.ofNullable(bean.getActualResult()).orElse("");
                if(StringUtils.isNotBlank(actualResult)) {
                    this.testRunManager.setActualResult(stepResult.getID(), actualResult);
                }
                List<String> remove = Optional.ofNullable(bean.getDefects())
                        .map(CollectionBean::getRemove)
                        .orElse(Collections.emptyList());
                if(CollectionUtils.isNotEmpty(remove)){
                    this.defectManager.removeStepDefects(bean.getId(), remove);
                }
                List<String> evidenceAddMsgErrors = new ArrayList<>();
                List<Integer> evidenceIds = new ArrayList<>();
                List<EvidenceBean> evidenceAdd = Optional.ofNullable(bean.getEvidences())
                        .map(CollectionBean::getAdd)
                        .orElse(Collections.emptyList());
                evidenceAdd.forEach(eb -> {
                    com.soldara.raven.util.OperationResult<List<Integer>> result = addStepEvidence(eb, issue, stepResult);
                    if(result.failed()) evidenceAddMsgErrors.add(result.getMessage());
                    result.mapToOptional().ifPresent(evidenceIds::addAll);
                });

                List<Integer> remove2 = Optional.ofNullable(bean.getEvidences())
                        .map(CollectionBean::getRemove)
                        .orElse(Collections.emptyList());
                // findStepEvidence checks ownership and also deletes; any error text it returns
                // joins the evidence messages.
                remove2.forEach(id -> findStepEvidence(stepResult, id).ifPresent(evidenceAddMsgErrors::add));

                if(CollectionUtils.isNotEmpty(errors)){
                    return com.soldara.raven.util.OperationResult.fail(String.join(" ", errors));
                }

                return com.soldara.raven.util.OperationResult
                        .success(new TestStepResultResponseBean(stepResult.getID(), evidenceIds, evidenceAddMsgErrors));

            } finally {
                lock.unlock();
            }
        }
        return com.soldara.raven.util.OperationResult.fail(i18n.getText("test-execution.workflow-status.update-underway"));
    }

    /**
     * Sets one step result's status by name under the lock keyed by testId. The archive and
     * executable checks use the step result's own run. On success, any messages from the manager
     * are returned next to the wiki bean of the updated step.
     */
    @Override
    public ServiceResultBean updateTestStepResultStatus(int testId, int testStepResultId, String statusName) {
        ClusterLock lock = testRunLockService.getLock(testId);
        if(lock.tryLock()) {
            try {
                Optional<TestStepResult> testStepResult = stepResultService.findById(testStepResultId);
                if (!testStepResult.isPresent()) {
                    return ServiceResultBean.error(i18n.getText("common.error.test-step-result-notfound",
                            testStepResultId), Reason.NOT_FOUND);
                }
                if (this.archivableEntityFilter.isArchived(testStepResult.get().getTestRun())) {
                    return ServiceResultBean.error(i18n.getText("execute-test-action.error.archived"), Reason.FORBIDDEN);
                }
                ErrorCollection ec = this.testRunManager.validateExecutable(testStepResult.get().getTestRun());

                if (ec.hasAnyErrors()) {
                    return ServiceResultBean.error(org.apache.commons.lang.StringUtils.join(ec.getErrorMessages(), "\n"), Reason.FORBIDDEN);
                }

                com.soldara.raven.util.OperationResult<TestStepResult> updatedTestStepResult = this.testRunManager.updateStepResultWithStatus(testStepResultId, statusName, null, null);
                Collection<String> messages = updatedTestStepResult.getMessages();

                // map turns the updated step into its wiki bean; orElseGet turns the message of a
                // failed OperationResult into VALIDATION_FAILED.
                return updatedTestStepResult.map(transportBeanFactory::createTestStepResultWikiBean)
                        .map(action -> ServiceResultBean.success(new OperationResult<>(action.get(), messages)))
                        .orElseGet(message -> ServiceResultBean.error(message, Reason.VALIDATION_FAILED));
            } finally {
                lock.unlock();
            }
        }
        return ServiceResultBean.error(i18n.getText("test-execution.workflow-status.update-underway"), 422);
    }

    /**
     * Deletes one evidence attachment of a step result and returns an error text, or whatever
     * deleteEvidence reports.
     */
    private Optional<String> findStepEvidence(TestStepResult stepResult, int evidenceId){
        Attachment attachment = this.attachmentService.getAttachment(evidenceId);

        if (attachment == null) {
            return Optional.of(i18n.getText("public-rest-api.attachment-id-notfound",Integer.toString(evidenceId)));
        }

        // Evidence is owned by entity ID and type. An attachment that is not this step result's is
        // refused, so an ID from another step cannot be removed through this step.
        if (stepResult.getID() != attachment.getEntityId() || attachment.getType() != AttachmentEntityType.TEST_STEP_RESULT.ordinal()) {
            return Optional.of(i18n.getText("public-rest-api.step.attachment-id-error",
                    Integer.toString(evidenceId),Integer.toString(stepResult.getID())));
        }
        return this.evidenceManager.deleteEvidence(evidenceId);
    }

    /**
     * Creates evidence owned by the step result (TEST_STEP_RESULT type), attached through the
     * given issue.
     */
    private com.soldara.raven.util.OperationResult<List<Integer>> addStepEvidence(EvidenceBean bean, Issue issue, TestStepResult stepResult){
        return this.evidenceManager.createEvidence(stepResult.getID(), issue, bean, AttachmentEntityType.TEST_STEP_RESULT);
    }

    /**
     * Builds the v2 bean and fills in the run's custom fields. If those cannot be loaded, empty is
     * returned rather than a bean without fields.
     */
    @Override
    public Optional<TestRunBeanV2> getTestRunBeanV2(TestRun testRun){

        TestRunBeanV2 testRunBeanV2 = testRunBeanFactory.createV2Bean(testRun);

        Optional<List<TestRunCustomFieldBean>> testRunCustomFieldBeans = fieldManager.getRunCustomFields(testRun).mapToOptional();

        if(testRunCustomFieldBeans.isPresent()){
            testRunBeanV2.setCustomFields(testRunCustomFieldBeans.get());
            return Optional.of(testRunBeanV2);
        }
        return Optional.empty();
    }

    /**
     * Validates and stores a batch of run custom field values. prepareCustomFieldUpdates repeats
     * the archive check and adds edit permission and all value validation; the prepared multimap
     * is then flattened into one bean per value. Previous values are read once before any write,
     * so each activity entry compares the old value with the new one. Writes happen one by one and
     * stop at the first failure, leaving earlier fields already updated.
     */
    @Override
    public ServiceResultBean<?> updateTestRunCustomFields(List<UpdateTestRunCustomFields<?>> bodyCustomFieldList,
                                                          TestRun testRun,
                                                          Issue testRunIssue,
                                                          CustomFieldConstants customFieldConstants){
        //Validate errors and archived
        if(this.archivableEntityFilter.isArchived(testRun)){
            return ServiceResultBean.error(
                    i18n.getText("execute-test-action.error.archived"),
                    Reason.FORBIDDEN);
        }
        ServiceResultBean<Multimap<Object, CustomFieldValueBean>> preparationResult = prepareCustomFieldUpdates(
                bodyCustomFieldList, testRun, testRunIssue, customFieldConstants);
        if(preparationResult.hasErrors()) {
            return preparationResult;
        }

        List<CustomFieldValueBean> customFieldValueBeans = this.customFieldFactory.flattenValues(preparationResult.getResult());

        List<CustomFieldValueBean> previousCustomFields = fieldManager.getRunFieldValues(testRun)
                .map(FieldValuesBean::getFields)
                .orElse(Collections.emptyList());
        for(CustomFieldValueBean customFieldValueBean: customFieldValueBeans){
            com.soldara.raven.util.OperationResult<String> createCustomFieldResult = fieldManager.updateRunFieldValue(testRun,customFieldValueBean);
            if(createCustomFieldResult.failed()){
                return ServiceResultBean.error(createCustomFieldResult.getMessage(), Reason.VALIDATION_FAILED);
            }
            // The previous value is matched by custom field ID. It is null when the field had no
            // value before, and the activity logger then receives null as the old value.
            CustomFieldValueBean currValue = previousCustomFields.stream().filter(cf -> StringUtils.equals(cf.getCustomField().getId(), customFieldValueBean.getCustomField().getId())).findFirst().orElse(null);
            customFieldActivityLogger.logChange(testRun, currValue, customFieldValueBean);
        }

        return ServiceResultBean.successWithoutResult();
    }

    /**
     * Validation-only counterpart of prepareCustomFieldUpdates, for a project and issue context
     * rather than a run. Fields come from the project's configuration for that context, edit
     * permission is checked on the project, and values are parsed without an issue render context.
     * Body entries are resolved against the configured fields, then built into typed values
     * (yyyy-MM-dd and yyyy-MM-dd'T'HH:mm'Z' formats). Required fields left empty are rejected,
     * then type validation runs. Nothing is stored.
     */
    @Override
    public ServiceResultBean<Multimap<Object, CustomFieldValueBean>> validateCustomFieldUpdates(List<UpdateTestRunCustomFields<?>> bodyCustomFieldList,
        Project project, String issueContext, CustomFieldConstants customFieldConstants) {
        if(!permissionService.canEditProject(project)){
            return ServiceResultBean.error(i18n.getText("admin.errors.issues.no.permission.to.edit"), Reason.FORBIDDEN);
        }

        List<CustomFieldBean> testRunCustomFieldsConfig = customFieldConfigService
            .getCustomFieldsForType(project, issueContext);

        com.soldara.raven.util.OperationResult createCustomFieldResult = this.customFieldFactory
            .mapRunFieldsToNames(bodyCustomFieldList, testRunCustomFieldsConfig, project);

        // A null mapping result means the body could not be resolved against the configuration;
        // its message is returned as is.
        Optional<Map> bodyCustomFields = Optional
            .ofNullable((Map) createCustomFieldResult.get());

        if(!bodyCustomFields.isPresent()) {
            return ServiceResultBean.error(createCustomFieldResult.getMessage(), Reason.VALIDATION_FAILED);
        }

        com.soldara.raven.util.OperationResult<Multimap<Object, CustomFieldValueBean>> convertFunctionResult = this.customFieldFactory
            .buildMultimap(bodyCustomFields.get(), testRunCustomFieldsConfig, "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm'Z'", customFieldConstants);

        if(convertFunctionResult.failed()){
            return ServiceResultBean.error(i18n.getText("view-issue-test-section.steps.error.updateTestStep",
                convertFunctionResult.getMessage()), Reason.VALIDATION_FAILED);
        }

        List<String> requiredEmptyFieldsErrorMessage = this.collectRequiredEmptyFields(convertFunctionResult.get());

        if(CollectionUtils.isNotEmpty(requiredEmptyFieldsErrorMessage)){
            return ServiceResultBean.error(i18n.getText("view-issue-test-section.steps.error.requiredEmptyValue",
                requiredEmptyFieldsErrorMessage.toString()), Reason.VALIDATION_FAILED);
        }

        // Type-specific validation errors are keyed per field; ErrorFieldTypeHelper turns them
        // into messages, which are joined with spaces into one error.
        Multimap validationErrors = this
            .customFieldBeanValidator.validate(convertFunctionResult.get());

        List<String> errorMessages = this.errorFieldTypeHelper.getErrorMessages(validationErrors, customFieldConstants);

        if(CollectionUtils.isNotEmpty(errorMessages)){
            return ServiceResultBean.error(String.join(" ",errorMessages), Reason.VALIDATION_FAILED);
        }

        return ServiceResultBean.success(convertFunctionResult.get());

    }

    /**
     * Same pipeline as validateCustomFieldUpdates, but for an existing run. It checks archive
     * state and edit permission on the given issue, uses the fields the run actually has, and
     * parses values with the issue's render context. The returned multimap is what
     * updateTestRunCustomFields writes.
     */
    @Override
    public ServiceResultBean<Multimap<Object, CustomFieldValueBean>> prepareCustomFieldUpdates(List<UpdateTestRunCustomFields<?>> bodyCustomFieldList,
            TestRun testRun, Issue issue, CustomFieldConstants customFieldConstants){
        if(this.archivableEntityFilter.isArchived(testRun)){
            return ServiceResultBean.error(i18n.getText("execute-test-action.error.archived"), Reason.FORBIDDEN);
        }
        if(!permissionService.canEdit(issue)){
            return ServiceResultBean.error(i18n.getText("admin.errors.issues.no.permission.to.edit"), Reason.FORBIDDEN);
        }

        Project project = issue.getProjectObject();
        List<CustomFieldBean> testRunCustomFieldsConfig = this.fieldManager.getRunFields(testRun, project);

        com.soldara.raven.util.OperationResult createCustomFieldResult = this.customFieldFactory
                .mapRunFieldsToNames(bodyCustomFieldList, testRunCustomFieldsConfig, issue.getProjectObject());

        Optional<Map> bodyCustomFields = Optional
                .ofNullable((Map) createCustomFieldResult.get());

        if(!bodyCustomFields.isPresent()){
            return ServiceResultBean.error(createCustomFieldResult.getMessage(), Reason.VALIDATION_FAILED);
        }

        com.soldara.raven.util.OperationResult<Multimap<Object, CustomFieldValueBean>> convertFunctionResult = this.customFieldFactory
            .buildMultimapWithContext(bodyCustomFields.get(), testRunCustomFieldsConfig, "yyyy-MM-dd",
                "yyyy-MM-dd'T'HH:mm'Z'", customFieldConstants, issue.getIssueRenderContext());

        if(convertFunctionResult.failed()){
            return ServiceResultBean.error(i18n.getText("view-issue-test-section.steps.error.updateTestStep",
                    convertFunctionResult.getMessage()), Reason.VALIDATION_FAILED);
        }

        List<String> requiredEmptyFieldsErrorMessage = this.collectRequiredEmptyFields(convertFunctionResult.get());

        if(CollectionUtils.isNotEmpty(requiredEmptyFieldsErrorMessage)){
            return ServiceResultBean.error(i18n.getText("view-issue-test-section.steps.error.requiredEmptyValue",
                    requiredEmptyFieldsErrorMessage.toString()), Reason.VALIDATION_FAILED);
        }

        Multimap validationErrors = this
            .customFieldBeanValidator.validate(convertFunctionResult.get());

       List<String> errorMessages = this.errorFieldTypeHelper.getErrorMessages(validationErrors, customFieldConstants);

       if(CollectionUtils.isNotEmpty(errorMessages)){
           return ServiceResultBean.error(String.join(" ",errorMessages), Reason.VALIDATION_FAILED);
       }

       return ServiceResultBean.success(convertFunctionResult.get());
    }

    /**
     * Returns the names of required fields whose value is empty, one entry per empty value; a
     * required "Environment" field sent as "  " yields ["Environment"]. Null beans in the multimap
     * are ignored.
     */
    private List<String> collectRequiredEmptyFields(Multimap<Object, CustomFieldValueBean> customFields){
        return Multimaps.filterValues(customFields, cf ->
            cf != null && this.isEmptyRequiredValue(cf.getValue(), cf.getCustomField()))
            .values()
            .stream()
            .map(CustomFieldValueBean::getCustomField)
            .map(CustomFieldBean::getName)
            .collect(Collectors.toList());
    }

    private boolean isEmptyRequiredValue(Object value, CustomFieldBean customFieldBean){
        return customFieldBean.getRequired() && isEmptyValue(value);
    }

    /**
     * Blank strings, empty collections and null count as empty; any other object, such as a number
     * or a date, counts as filled.
     */
    private boolean isEmptyValue(Object value){
        if(value instanceof String){
            return StringUtils.isBlank((String)value);
        }
        if(value instanceof Collection){
            return CollectionUtils.isEmpty((List<?>)value);
        }
        return value == null;
    }

    /**
     * Returns one custom field of the run by numeric ID, after a browse check on the execution. A
     * failed field load is treated like an empty list and gives NOT_FOUND.
     */
    @Override
    public ServiceResultBean<TestRunCustomFieldBean> getTestRunCustomField(TestRun testRun, long customFieldId) {
        if(!hasViewPermission(testRun)){
            return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.UserBrowsePermissions"), Reason.FORBIDDEN);
        }
        List<TestRunCustomFieldBean> listCfBeanRun = this.fieldManager.getRunCustomFields(testRun)
                .orElse(Collections.emptyList());
        return listCfBeanRun.stream().filter(cf -> cf.getId() == customFieldId)
                .findFirst()
                .map(ServiceResultBean::success)
                .orElseGet(() -> ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.TRFieldNotFound", Long.toString(customFieldId)), Reason.NOT_FOUND));
    }

    /**
     * Lists the project's field definitions for the TEST_RUN entity, guarded by browse permission
     * on the project.
     */
    @Override
    public ServiceResultBean<List<CustomFieldBean>> getTestRunCustomFields(Project project) {
        if(!permissionService.canBrowseProject(project)){
            return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.UserBrowsePermissions"), Reason.FORBIDDEN);
        }
        return ServiceResultBean.success(fieldManager.listProjectFields(project, FieldEntity.TEST_RUN));
    }

    /**
     * Only null is rejected, so an empty string clears the comment. The stored text is returned
     * together with its wiki rendering as HTML.
     */
    @Override
    public ServiceResultBean<WikiFieldBean> updateTestRunComment(TestRun testRun, String comment) {
        if(this.archivableEntityFilter.isArchived(testRun)){
            return ServiceResultBean.error(i18n.getText("execute-test-action.error.archived"), Reason.FORBIDDEN);
        }
        if(!hasEditPermission(testRun)){
            return ServiceResultBean.error(i18n.getText("admin.errors.issues.no.permission.to.edit"), Reason.FORBIDDEN);
        }
        if(comment == null){
            return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.nullComment"), Reason.VALIDATION_FAILED);
        }
        this.testRunManager.setComment(testRun, comment);
        String commentAsHtml = TextUtils.renderWikiFieldToHTML(comment);
        WikiFieldBean bean = new WikiFieldBean(comment, commentAsHtml);
        return ServiceResultBean.success(bean);
    }

    /**
     * Removes and adds defect links on a run, guarded by archive and link checks. Removals run
     * before the issue-linking check, so they are applied even when linking is disabled and the
     * call then returns FORBIDDEN. Each added key must not already be a defect of the run and must
     * be an issue of a configured defect type. Rejected keys become warnings, while the accepted
     * ones are still linked.
     */
    @Override
    public ServiceResultBean updateTestRunLinks(TestRun testRun, CollectionBean<String, String> collectionBean) {
        if(this.archivableEntityFilter.isArchived(testRun)){
            return ServiceResultBean.error(i18n.getText("execute-test-action.error.archived"), Reason.FORBIDDEN);
        }
        if(!hasLinkPermission(testRun)){
            return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.LinkPermissions"), Reason.FORBIDDEN);
        }
        // A null collection bean, or an empty removal list, skips removal.
        Optional.ofNullable(collectionBean)
                .map(CollectionBean::getRemove)
                .filter(CollectionUtils::isNotEmpty)
                .ifPresent(remove -> defectManager.removeDefects(testRun, remove));

        if (!issueLinkManager.isLinkingEnabled()) {
            return ServiceResultBean.error(i18n.getText("public-rest-api.issue.error.LinkingDisable"), Reason.FORBIDDEN);
        }
        List<String> errors = new ArrayList<>();
        // Keys of the defects already on the run, read once before the additions and not updated
        // while they are processed.
        Set<String> defectIssueKeys = this.getDefectIssueKeys(testRun);
        List<String> add = Optional.ofNullable(collectionBean)
                .map(CollectionBean::getAdd)
                .orElse(Collections.emptyList());

        // validateDefect filters out and reports each rejected key; the remaining keys are linked
        // in one call.
        if (CollectionUtils.isNotEmpty(add)) {
            List<String> issueKeys = add.stream()
                    .filter(key -> this.validateDefect(defectIssueKeys, key, errors))
                    .collect(Collectors.toList());
            this.defectManager.addDefects(testRun, issueKeys);
        }
        return toWarningResult(errors);
    }

    /**
     * Returns a result with an empty error collection and one warning per rejected-key message;
     * with no messages, both collections are empty.
     */
    private ServiceResultBean toWarningResult(List<String> errors){
        SimpleWarningCollection warningCollection = new SimpleWarningCollection();
        if(CollectionUtils.isNotEmpty(errors)){
            errors.forEach(warningCollection::addWarning);
        }
        return ServiceResultBean.error(ErrorCollections.empty(), warningCollection);
    }

    /**
     * Bulk form of updateTestStepResult: each bean goes through applyTestStepUpdate on its own, so
     * one bad step does not stop the rest. If any step failed, only the collected errors are
     * returned and the successful step beans are left out of the response, although their changes
     * have been made.
     */
    @Override
    public ServiceResultBean<List<TestStepResultResponseBean>> updateTestStepResults(TestRun testRun, Issue issue, List<UpdateTestStepResultBean> stepResultBeans) {
        if(this.archivableEntityFilter.isArchived(testRun)) {
            return ServiceResultBean.error(i18n.getText("execute-test-action.error.archived"), Reason.FORBIDDEN);
        }
        if(!hasExecutePermission(testRun)) {
            return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.ExecutePermissions"), Reason.FORBIDDEN);
        }
        ErrorCollection ec = ErrorCollections.empty();
        List<TestStepResultResponseBean> stepResults = new ArrayList<>();

        for (UpdateTestStepResultBean stepResult : stepResultBeans) {
            com.soldara.raven.util.OperationResult<TestStepResultResponseBean> operationResult =
                this.applyTestStepUpdate(stepResult, testRun, issue);
            if(operationResult.failed()){
                ec.addErrorMessage(operationResult.getMessage());
            }
            operationResult.mapToOptional().ifPresent(stepResults::add);
        }

        if(ec.hasAnyErrors()) return ServiceResultBean.error(ec);
        else return ServiceResultBean.success(stepResults);
    }

    /**
     * Removes, then adds, run evidence after archive and edit checks on the given issue. Problems
     * on either side are appended to the caller's warnings list instead of failing the call. The
     * result holds the IDs of the evidence actually created.
     */
    @Override
    public ServiceResultBean<List<Integer>> updateTestRunEvidences(TestRun testRun, Issue issue, CollectionBean<EvidenceBean, Integer> evidences, List<String> warnings) {
        if(this.archivableEntityFilter.isArchived(testRun)){
            return ServiceResultBean.error(i18n.getText("execute-test-action.error.archived"), Reason.FORBIDDEN);
        }
        if(!permissionService.canEdit(issue)){
            return ServiceResultBean.error(i18n.getText("admin.errors.issues.no.permission.to.edit"), Reason.FORBIDDEN);
        }

        Optional.ofNullable(evidences)
                .map(CollectionBean::getRemove)
                .map(evRemove -> this.getEvidenceMessages(testRun, evRemove))
                .ifPresent(warnings::addAll);

        List<Integer> evidenceIds = Optional.ofNullable(evidences)
                .map(CollectionBean::getAdd)
                .map(evAdd -> this.addEvidences(testRun, issue, evAdd, warnings))
                .orElse(Collections.emptyList());

        return ServiceResultBean.success(evidenceIds);
    }

    /**
     * Single-field wrapper over updateTestRunCustomFields, taking the value from
     * CustomFieldValue.getValue.
     */
    @Override
    public ServiceResultBean updateTestRunCustomField(TestRun testRun, Issue issue, int customFieldId, CustomFieldValue value,
                                                      CustomFieldConstants customFieldConstants) {
        return updateTestRunCustomFields(
            Collections.singletonList(new UpdateTestRunCustomFields(customFieldId, value.getValue())), testRun, issue, customFieldConstants);
    }

    /**
     * Shared reader for the step-result endpoints. It resolves the run with the browse check,
     * refuses data-driven runs, then maps each step result of the run with the given factory
     * function. The cast to G is unchecked.
     */
    private <T,G> ServiceResultBean<List<T>> mapTestStepResults(int testRunId, java.util.function.Function<G, T> toTransportBean){
        ServiceResultBean<TestRun> testRunServiceResult = this.getTestRunResult(testRunId);
        if(testRunServiceResult.hasErrors()){
            return ServiceResultBean.error(testRunServiceResult.getErrorCollection());
        }

        TestRun testRun = testRunServiceResult.getResult();

        // A run counts as data-driven according to its iteration count, as judged by
        // DataDrivenTestChecks.
        if (DataDrivenTestChecks.isDataDriven(datasetMementoService.getIterationCount(testRun))) {
            return ServiceResultBean.error(i18n.getText("raven-parameterized-tests.rest.can-not-get-steps.on-data-driven"), Reason.VALIDATION_FAILED);
        }

        List<T> stepResultBeans = this.stepResultService.findResultsForRun(testRun)
            .stream()
            .map(sr -> toTransportBean.apply((G) sr))
            .collect(Collectors.toList());

        return ServiceResultBean.success(stepResultBeans);
    }

    @Override
    public ServiceResultBean<List<TestStepResultWikiBean>> getTestStepResultWikiBeans(int testRunId){
        return mapTestStepResults(testRunId, testRunBeanFactory::createStepWikiBean);
    }

    @Override
    public ServiceResultBean<List<TestStepResultBeanV2>> getTestStepResultBeans(int testRunId) {
        return mapTestStepResults(testRunId, testRunBeanFactory::createStepV2Bean);
    }

    /**
     * Returns every example result of a run as a transport bean, after the browse check done by
     * getTestRunResult.
     */
    @Override
    public ServiceResultBean<List<TestExampleResultBean>> getTestExampleResults(int testRunId){

        ServiceResultBean<TestRun> testRunServiceResult = this.getTestRunResult(testRunId);

        if(testRunServiceResult.hasErrors()){
            return ServiceResultBean.error(testRunServiceResult.getErrorCollection());
        }

        TestRun testRun = testRunServiceResult.getResult();

        List<TestExampleResultBean> testExampleResults = this.testRunManager.getExampleResults(testRun)
            .stream()
            .map(ter -> TestExampleResultBean.create(ter, true))
            .collect(Collectors.toList());

        return ServiceResultBean.success(testExampleResults);
    }

    /**
     * Resolves the run's stored status ID to a TestRunStatus; an ID with no status definition
     * yields NOT_FOUND.
     */
    @Override
    public ServiceResultBean<TestRunStatus> getTestRunStatus(int testRunId) {
        ServiceResultBean<TestRun> testRunServiceResult = this.getTestRunResult(testRunId);
        if(testRunServiceResult.hasErrors()){
            return ServiceResultBean.error(testRunServiceResult.getErrorCollection());
        }
        return Optional.ofNullable(testStatusManager.lookupStatus(testRunServiceResult.getResult().getStatus()))
                .map(ServiceResultBean::success)
                .orElse(ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.status"), Reason.NOT_FOUND));
    }

    /**
     * A missing or blank comment is turned into an empty string, so the raw text in the bean is
     * never null.
     */
    @Override
    public ServiceResultBean<WikiFieldBean> getTestRunComment(int testRunId) {
        ServiceResultBean<TestRun> testRunServiceResult = this.getTestRunResult(testRunId);
        if(testRunServiceResult.hasErrors()){
            return ServiceResultBean.error(testRunServiceResult.getErrorCollection());
        }
        String comment = Optional.ofNullable(testRunServiceResult.getResult().getComment())
                .filter(StringUtils::isNotBlank)
                .orElse("");
        String html = TextUtils.renderWikiFieldToHTML(comment);
        return ServiceResultBean.success(new WikiFieldBean(comment, html));
    }

    /**
     * Lists the local and remote defects of a run. Null entries are skipped, and remote defects
     * whose link cannot be resolved (toTestRunDefectBean returns null) are left out.
     */
    @Override
    public ServiceResultBean<List<TestRunDefectBean>> getTestRunDefects(int testRunId) {
        ServiceResultBean<TestRun> testRunServiceResult = this.getTestRunResult(testRunId);
        if(testRunServiceResult.hasErrors()){
            return ServiceResultBean.error(testRunServiceResult.getErrorCollection());
        }

        List<TestRunDefectBean> defectBeans = this.defectManager.findDefectsOfRun(testRunServiceResult.getResult())
                .stream()
                .filter(Objects::nonNull)
                .map(this::toTestRunDefectBean)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        return ServiceResultBean.success(defectBeans);
    }

    /**
     * Links a defect from another application to the run. The remote issue is looked up through
     * the application link, a global ID is built from the app ID and the remote issue ID, and the
     * defect bean created from that global ID is added. Either lookup failing gives the same
     * remote-defect error, naming app and issue.
     */
    @Override
    public ServiceResultBean addRemoteDefect(int testRunId, String remoteDefectIssue, String appId) {
        ServiceResultBean<TestRun> testRunServiceResultBean = this.getTestRunResult(testRunId);
        if(testRunServiceResultBean.hasErrors()){
            return ServiceResultBean.error(testRunServiceResultBean.getErrorCollection());
        }
        if(!hasLinkPermission(testRunServiceResultBean.getResult())){
            return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.LinkPermissions"), Reason.FORBIDDEN);
        }
        if (this.archivableEntityFilter.isArchived(testRunServiceResultBean.getResult())) {
            return ServiceResultBean.error(i18n.getText("execute-test-action.error.archived"), Reason.FORBIDDEN);
        }
        RemoteIssueLinkBean2 linkBean = this.remoteIssueService.getRemoteLinkBean(remoteDefectIssue, appId);

        if(linkBean == null){
            return ServiceResultBean.error(i18n.getText("execute-test-action.remote-defect.error", appId, remoteDefectIssue), Reason.VALIDATION_FAILED);
        }
        String globalId = RemoteIssueUtils.getGlobalId(appId, linkBean.getIssueId());

        Optional<RemoteDefectBean> beanOpt = this.remoteDefectBeanFactory.createRemoteDefectBean(globalId);

        if(!beanOpt.isPresent()){
            return ServiceResultBean.error(i18n.getText("execute-test-action.remote-defect.error", appId, remoteDefectIssue), Reason.VALIDATION_FAILED);
        }
        this.defectManager.addRemoteDefects(testRunServiceResultBean.getResult(), Sets.newHashSet(beanOpt.get()));
        return ServiceResultBean.successWithoutResult();
    }

    /**
     * Counterpart of addRemoteDefect that removes the remote defect instead; it only handles
     * remote defects.
     */
    @Override
    public ServiceResultBean removeDefect(int testRunId, String remoteDefectIssue, String appId) {
        ServiceResultBean<TestRun> testRunServiceResultBean = this.getTestRunResult(testRunId);
        if(testRunServiceResultBean.hasErrors()){
            return ServiceResultBean.error(testRunServiceResultBean.getErrorCollection());
        }
        if(!hasLinkPermission(testRunServiceResultBean.getResult())){
            return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.LinkPermissions"), Reason.FORBIDDEN);
        }
        if (this.archivableEntityFilter.isArchived(testRunServiceResultBean.getResult())) {
            return ServiceResultBean.error(i18n.getText("execute-test-action.error.archived"), Reason.FORBIDDEN);
        }
        RemoteIssueLinkBean2 linkBean = this.remoteIssueService.getRemoteLinkBean(remoteDefectIssue, appId);

        if(linkBean == null){
            return ServiceResultBean.error(i18n.getText("execute-test-action.remote-defect.error", appId, remoteDefectIssue), Reason.VALIDATION_FAILED);
        }
        // The remote defect is looked up by the same global ID it was stored under when added.
        String globalId = RemoteIssueUtils.getGlobalId(appId, linkBean.getIssueId());

        Optional<RemoteDefectBean> beanOpt = this.remoteDefectBeanFactory.createRemoteDefectBean(globalId);

        if(!beanOpt.isPresent()){
            return ServiceResultBean.error(i18n.getText("execute-test-action.remote-defect.error", appId, remoteDefectIssue), Reason.VALIDATION_FAILED);
        }
        this.defectManager.removeRemoteDefectBeans(testRunServiceResultBean.getResult(), Sets.newHashSet(beanOpt.get()));
        return ServiceResultBean.successWithoutResult();
    }

    /**
     * Lists the attachments owned by the run, after the browse check.
     */
    @Override
    public ServiceResultBean<List<AttachmentBean>> getTestRunAttachments(int testRunId){
        ServiceResultBean<TestRun> testRunServiceResult = this.getTestRunResult(testRunId);
        if(testRunServiceResult.hasErrors()){
            return ServiceResultBean.error(testRunServiceResult.getErrorCollection());
        }
        List<AttachmentBean> attachmentBeans = this.attachmentBeanFactory.getBeansForTestRun(testRunServiceResult.getResult());
        return ServiceResultBean.success(attachmentBeans);
    }

    /**
     * Validates an evidence upload for a run in this order: run visible, execute permission, not
     * archived, bean present, then non-blank data, filename and content type. The first failed
     * check decides the error.
     */
    @Override
    public ServiceResultBean<List<Integer>> addTestRunEvidenceById(int testRunId, EvidenceBean evidenceBean){
        ServiceResultBean<TestRun> testRunServiceResult = this.getTestRunResult(testRunId);
        if(testRunServiceResult.hasErrors()){
            return ServiceResultBean.error(testRunServiceResult.getErrorCollection());
        }
        if(!hasExecutePermission(testRunServiceResult.getResult())){
            return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.ExecutePermissions"), Reason.FORBIDDEN);
        }
        if(archivableEntityFilter.isArchived(testRunServiceResult.getResult())) {
            return ServiceResultBean.error(i18n.getText("execute-test-action.error.archived"), Reason.FORBIDDEN);
        }
        if(evidenceBean == null){
            return ServiceResultBean.error(i18n.getText("public-rest-api.evidence"), Reason.VALIDATION_FAILED);
        }
        if(StringUtils.isBlank(evidenceBean.getData())){
            return ServiceResultBean.error(i18n.getText("public-rest-api.evidence-data"), Reason.VALIDATION_FAILED);
        }
        if(StringUtils.isBlank(evidenceBean.getFilename())){
            return ServiceResultBean.error(i18n.getText("public-rest-api.evidence-filename"), Reason.VALIDATION_FAILED);
        }
        if(StringUtils.isBlank(evidenceBean.getContentType())){
            return ServiceResultBean.error(i18n.getText("public-rest-api.evidence-contenttype"), Reason.VALIDATION_FAILED);
        }

        // The evidence is attached through the run's execution issue and owned by the run.
        Issue issue = this.issueManager.getIssueObject(testRunServiceResult.getResult().getTestExecIssue());
        com.soldara.raven.util.OperationResult<List<Integer>> operationResult = this.addTestRunEvidence(testRunServiceResult.getResult(), issue,
            evidenceBean);

        if(operationResult.failed()){
            return ServiceResultBean.error(operationResult.getMessage(), Reason.VALIDATION_FAILED);
        }

        return ServiceResultBean.success(operationResult.get());
    }

    /**
     * Uploads a file as a run attachment. The file is checked (present and within the size limit)
     * before the run lookup, so a bad file is reported even for an unknown run. The execution and
     * test issues must have the right types and the user must be able to execute. A logged-in user
     * is required because the attachment is created in that user's name.
     */
    @Override
    public ServiceResultBean uploadTestRunAttachment(int testRunId, File file, String filename,
                                                     String contentType) {
        ServiceResultBean<TestRun> testRunServiceResultBean = this.getTestRunResult(testRunId);

        ServiceResultBean<File> file2 = this.validateAttachmentFile(file);
        if(file2.hasErrors()){
            return file2;
        }

        if(testRunServiceResultBean.hasErrors()){
            return testRunServiceResultBean;
        }
        if (this.archivableEntityFilter.isArchived(testRunServiceResultBean.getResult())) {
            return ServiceResultBean.error(i18n.getText("execute-test-action.error.archived"), Reason.FORBIDDEN);
        }
        TestRun testRun = testRunServiceResultBean.getResult();
        Long id = testRun.getTestExecIssue();
        Long id2 = testRun.getTestIssueId();
        MutableIssue testExecIssue = issueManager.getIssueObject(id);
        MutableIssue testIssue = issueManager.getIssueObject(id2);

        ServiceResultBean<Issue> validationResult = this.validateTestExecution(testExecIssue, testIssue, id, id2);
        if(validationResult.hasErrors()){
            return validationResult;
        }

        Optional<ApplicationUser> loggedUserOpt = UserUtil.getLoggedInUserOpt();

        if(!loggedUserOpt.isPresent()){
            logger.error("Logged in user not present");
            return ServiceResultBean.error(i18n.getText("jqlfunc.testExecWithTestRunsAssignedToUser.user.not-logged"), Reason.NOT_LOGGED_IN);
        }
        return this.attachToTestRun(file, filename, contentType, loggedUserOpt.get(), testExecIssue, testRunId);
    }

    /**
     * Step counterpart of uploadTestRunAttachment. The step result is checked before the run, and
     * the archive check runs after the issue lookups.
     */
    @Override
    public ServiceResultBean uploadTestStepAttachment(int testRunId, int stepResultId, File file, String filename, String contentType) {
        ServiceResultBean<File> file2 = this.validateAttachmentFile(file);
        if(file2.hasErrors()){
            return file2;
        }
        // The step result must exist and belong to testRunId, and the attachment is bound to
        // stepResultId.
        Optional<TestStepResult> stepResultOpt = stepResultService.findById(stepResultId)
                .filter(sr -> sr.getTestRun().getID() == testRunId);
        if(!stepResultOpt.isPresent()){
            return ServiceResultBean.error(i18n.getText("common.error.test-step-result-notfound", Integer.toString(stepResultId)),
                    Reason.NOT_FOUND);
        }
        ServiceResultBean<TestRun> testRunServiceResultBean = this.getTestRunResult(testRunId);
        if(testRunServiceResultBean.hasErrors()){
            return testRunServiceResultBean;
        }
        TestRun testRun = testRunServiceResultBean.getResult();
        Long id = testRun.getTestExecIssue();
        Long id2 = testRun.getTestIssueId();
        MutableIssue testExecIssue = issueManager.getIssueObject(id);
        MutableIssue testIssue = issueManager.getIssueObject(id2);
        if(this.archivableEntityFilter.isArchived(testRun)) {
            return ServiceResultBean.error(i18n.getText("execute-test-action.error.archived"),Reason.FORBIDDEN);
        }

        ServiceResultBean<Issue> validationResult = this.validateTestExecution(testExecIssue, testIssue, id, id2);
        if(validationResult.hasErrors()){
            return validationResult;
        }

        Optional<ApplicationUser> loggedUserOpt = UserUtil.getLoggedInUserOpt();

        if(!loggedUserOpt.isPresent()){
            logger.error("Logged in user not present");
            return ServiceResultBean.error(i18n.getText("jqlfunc.testExecWithTestRunsAssignedToUser.user.not-logged"), Reason.NOT_LOGGED_IN);
        }
        return this.attachToStepResult(file, filename, contentType, loggedUserOpt.get(), testExecIssue, stepResultId);

    }

    /**
     * Checks that the execution issue is a test execution and the test issue is a test, then
     * execute permission on both; the IDs only appear in the messages. A success carries no Issue.
     */
    private ServiceResultBean<Issue> validateTestExecution(Issue testExecIssue, Issue testIssue, Long testExecIssueId, Long testIssueId){
        if (!this.issueTypeService.isExecutionIssue(testExecIssue)) {
            return ServiceResultBean.error(i18n.getText("jqlfunc.testexecution-tests.testexecution.not-a-testexecution", testExecIssueId), Reason.VALIDATION_FAILED);
        }
        if (!this.issueTypeService.isTest(testIssue)) {
            return ServiceResultBean.error(i18n.getText("export-tests-definition.error.not-test", testIssueId), Reason.VALIDATION_FAILED);
        }
        if(!permissionService.canExecute(testExecIssue, testIssue)){
            return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.ExecutePermissions"), Reason.FORBIDDEN);
        }
        return ServiceResultBean.successWithoutResult();
    }

    /**
     * Deletes every run attachment whose file name matches exactly (case-sensitive String.equals)
     * and logs one REMOVE_ATTACHMENT activity per file. No match gives a validation error naming
     * the file and the run. A RemoveException stops the loop and returns SERVER_ERROR, while files
     * deleted before it stay deleted.
     */
    @Override
    public ServiceResultBean deleteTestRunAttachment(int testRunId, String name) {
        try {
            ServiceResultBean<TestRun> testRunServiceResultBean = this.getTestRunResult(testRunId);
            if(testRunServiceResultBean.hasErrors()){
                return ServiceResultBean.error(testRunServiceResultBean.getErrorCollection());
            }
            if (this.archivableEntityFilter.isArchived(testRunServiceResultBean.getResult())) {
                return ServiceResultBean.error(i18n.getText("execute-test-action.error.archived"),
                        Reason.FORBIDDEN);
            }
            if(!hasExecutePermission(testRunServiceResultBean.getResult())){
                return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.ExecutePermissions"),
                        Reason.FORBIDDEN);
            }
            if(StringUtils.isBlank(name)){
                return ServiceResultBean.error(i18n.getText("public-rest-api.filename-required"), Reason.VALIDATION_FAILED);
            }
            int deletedFiles = 0;
            // Only attachments owned by this run with the TEST_RUN type are searched, so
            // step-result attachments with the same name are kept.
            List<Attachment> attachments = attachmentService.getAttachments(testRunServiceResultBean.getResult().getID(), AttachmentEntityType.TEST_RUN);
            for (Attachment a : attachments) {
                if (a.getFileName().equals(name)) {

                    deletedFiles++;
                    attachmentService.deleteAttachment(a.getID());

                    TestRunActivityItemBean bean = new TestRunActivityItemBean(
                            i18n.getText("commom.label.attachment.removed"), a.getFileName(), null);

                    activityManager.logActivity(testRunServiceResultBean.getResult(), TestRunActivityType.REMOVE_ATTACHMENT, null,
                            Lists.newArrayList(bean));
                }
            }
            if(deletedFiles == 0){
                return ServiceResultBean.error(i18n.getText("public-rest-api.attachment-filename-error", name,
                        Integer.toString(testRunId)), Reason.VALIDATION_FAILED);
            }
            return ServiceResultBean.successWithoutResult();

        } catch (RemoveException e) {
            logger.error("Exception while deleting test run attachment ", e);
            return ServiceResultBean.error(ExceptionUtils.getMessage(e), Reason.SERVER_ERROR);
        }

    }

    /**
     * Returns JSON describing the assignee: {"assignee":key,"assigned":true} when the run has an
     * assignee with a non-blank key, otherwise only {"assigned":false}.
     */
    @Override
    public ServiceResultBean<String> getTestRunAssignee(int testRunId) {
        ServiceResultBean<TestRun> testRunServiceResult = this.getTestRunResult(testRunId);
        if(testRunServiceResult.hasErrors()){
            return ServiceResultBean.error(testRunServiceResult.getErrorCollection());
        }

        MapBuilder<String, Object> mapToJson = MapBuilder.newBuilder();
        Optional<String> assigneeKey = Optional.ofNullable(testRunManager.getAssignee2(testRunServiceResult.getResult()))
                .map(ApplicationUser::getKey)
                .filter(StringUtils::isNotBlank);
        assigneeKey.ifPresent(assId -> mapToJson.add("assignee", assId));
        mapToJson.add("assigned", assigneeKey.isPresent());
        return ServiceResultBean.success(gson.toJson(mapToJson.toMap()));
    }

    /**
     * Returns {"executedBy":key}, with an empty string when no executing user is recorded.
     */
    @Override
    public ServiceResultBean<String> getTestRunExecutedBy(int testRunId) {
        ServiceResultBean<TestRun> testRunServiceResult = this.getTestRunResult(testRunId);
        if(testRunServiceResult.hasErrors()){
            return ServiceResultBean.error(testRunServiceResult.getErrorCollection());
        }

        MapBuilder<String, Object> mapToJson = MapBuilder.newBuilder();
        mapToJson.add("executedBy", Optional.ofNullable(testRunManager.getUser(testRunServiceResult.getResult()))
                .map(ApplicationUser::getKey)
                .orElse(""));
        return ServiceResultBean.success(gson.toJson(mapToJson.toMap()));
    }

    /**
     * Keeps the runs whose execution issue the user can browse; runs whose execution issue cannot
     * be loaded are dropped. Input order is preserved.
     */
    @Override
    public List<TestRun> filterAccessibleTestRuns(List<TestRun> testRuns) {
        return testRuns.stream()
                .filter(this::hasViewPermission)
                .collect(Collectors.toList());
    }

    /**
     * Sets the status of several iterations of one run under a single lock. Archive state and
     * executability are checked once up front. Each iteration is then updated on its own with
     * every flag on (notify, record activity, sync run status, recheck executability), and all
     * errors and warnings are merged by combineResults.
     */
    @Override
    public ServiceResultBean updateTestRunIterations(TestRun testRun, List<IterationStatusBean> requestBeans){
        ClusterLock lock = testRunLockService.getLock(testRun.getID());
        if (lock.tryLock()) {
            try {
                if (this.archivableEntityFilter.isArchived(testRun)) {
                    return ServiceResultBean.error(i18n.getText("execute-test-action.error.archived"), Reason.FORBIDDEN);
                }

                ErrorCollection ec = this.testRunManager.validateExecutable(testRun);
                if (ec.hasAnyErrors()) {
                    String jointErrorMessages = StringUtils.join(ec.getErrorMessages(), "\n");
                    return ServiceResultBean.error(new SimpleErrorCollection(jointErrorMessages, Reason.FORBIDDEN));
                }
                List<ServiceResultBean> results = requestBeans.stream()
                        .map(iterationBean ->
                                validateIterationStatusUpdate(
                                        testRun,
                                        (long) iterationBean.getId(),
                                        iterationBean.getStatus(),
                                        true,
                                        true,
                                        true,
                                        true
                            ))
                        .collect(Collectors.toList());

                return combineResults(results);
            } finally {
                lock.unlock();
            }
        }
        return ServiceResultBean.error(i18n.getText("test-execution.workflow-status.update-underway"), 422);
    }

    /**
     * Merges the errors of all failed results with the distinct warning messages of results that
     * have warnings. If either exists, the returned bean carries both collections; otherwise it is
     * a plain success.
     */
    private ServiceResultBean combineResults(List<ServiceResultBean> results) {

        SimpleErrorCollection errors = new SimpleErrorCollection();
        results.stream().filter(ServiceResultBean::hasErrors)
                .map(ServiceResultImpl::getErrorCollection)
                .forEach(errors::addErrorCollection);

        SimpleWarningCollection warnings = new SimpleWarningCollection();
        results.stream().filter(ServiceResultBean::hasWarnings)
                .map(ServiceResultBean::getWarningMessages)
                .distinct()
                .forEach(warnings::addWarning);

        if(errors.hasAnyErrors() || warnings.hasAnyWarnings()){
            return ServiceResultBean.error(errors, warnings);
        }
        return ServiceResultBean.successWithoutResult();
    }

    /**
     * Single-iteration update with notification, activity, run-status sync and the executability
     * check all switched on.
     */
    @Override
    public ServiceResultBean updateIterationStatus(TestRun testRun, Long datasetIterationId, String statusName){
        return doUpdateIterationStatus(testRun, datasetIterationId, statusName, true, true, true, true);
    }

    @Override
    public ServiceResultBean updateIterationStatusWithFlags(TestRun testRunObj, Long datasetIterationId,
     String statusName, boolean notifyAssignee, boolean recordActivity){
        // Passes notifyAssignee and recordActivity as given; statusSync and executionCheck are
        // always true.
        return doUpdateIterationStatus(testRunObj, datasetIterationId, statusName,notifyAssignee, recordActivity,  true, true);
    }

    @Override
    public ServiceResultBean updateIterationStatusQuiet(TestRun testRunObj, Long datasetIterationId,
     String statusName, boolean notifyAssignee, boolean recordActivity){
        // Passes statusSync and executionCheck as false, so the run-level status is not
        // synchronised and executability is not re-checked. notifyAssignee and recordActivity are
        // passed as given.
        return doUpdateIterationStatus(testRunObj, datasetIterationId, statusName,notifyAssignee, recordActivity, false, false);
    }

    /**
     * Locked single-iteration update. After the archive check, validateIterationStatusUpdate
     * applies the change, then the iteration is read again to list its allowed next statuses. The
     * success bean holds the new status, those next statuses and any warnings from the change. An
     * iteration missing on re-read gives an empty next-status array.
     */
    private ServiceResultBean doUpdateIterationStatus(TestRun testRun, Long datasetIterationId, String statusName,
      boolean notifyAssignee, boolean recordActivity, boolean statusSync, boolean executionCheck){
        ClusterLock lock = testRunLockService.getLock(testRun.getID());
        if (lock.tryLock()) {
            try {
                if (this.archivableEntityFilter.isArchived(testRun)) {
                    return ServiceResultBean.error(i18n.getText("execute-test-action.error.archived"), Reason.FORBIDDEN);
                }

               ServiceResultBean updateResult = validateIterationStatusUpdate(testRun, datasetIterationId, statusName, notifyAssignee, recordActivity, statusSync, executionCheck);
                if (updateResult.hasErrors()) {
                    return updateResult;
                }

                // The allowed next statuses are computed after the change, so they start from the
                // iteration's new status.
                TestRunStatus[] nextStatuses = datasetMementoService.findIteration(datasetIterationId)
                        .map(statusWorkflowProvider.getWorkflow()::getAllowedIterationStatuses)
                        .orElseGet(() -> new TestRunStatus[0]);

                TestRunIterationInfoBean infoBean = transportBeanFactory.createTestRunStatusBean(
                        (TestRunStatus) updateResult.getResult(), nextStatuses);
                return ServiceResultBean.success(new OperationResult<>(infoBean, updateResult.hasWarnings()
                        ? updateResult.getWarningCollection().getWarnings() : Collections.<String>emptyList()));
            } finally {
                lock.unlock();
            }
        }
        return ServiceResultBean.error(i18n.getText("test-execution.workflow-status.update-underway"), 422);
    }

    /**
     * Applies the status change, not just a check. With executionCheck, validateExecutable errors
     * are joined and returned as FORBIDDEN; after that the iteration and the status named must
     * both exist. Manager messages turn a success into a warning result that still carries the new
     * status as its result.
     */
    private ServiceResultBean validateIterationStatusUpdate(TestRun testRun, Long datasetIterationId, String statusName,
      boolean notifyAssignee, boolean recordActivity, boolean statusSync, boolean executionCheck){
                if (executionCheck) {
                    ErrorCollection ec = this.testRunManager.validateExecutable(testRun);
                    if (ec.hasAnyErrors()) {
                        return ServiceResultBean.error(
                                StringUtils.join(ec.getErrorMessages(), "\n"),
                                Reason.FORBIDDEN);
                    }
                }
                Optional<TestRunIteration> iterationOpt = datasetMementoService.findIteration(datasetIterationId);
                if(!iterationOpt.isPresent()){
                    return ServiceResultBean.error(i18n.getText("raven-parameterized-tests.iteration.not-found",
                            String.valueOf(datasetIterationId)), Reason.NOT_FOUND);
                }

                Optional<TestRunStatus> newStatusOpt = findStatusByName(statusName);
                if(!newStatusOpt.isPresent()){
                    return ServiceResultBean.error(i18n.getText("execute-test-action.status-notfound.byname",
                            statusName), Reason.NOT_FOUND);
                }

                com.soldara.raven.util.OperationResult<TestRunStatus> result;
                // statusSync picks changeIterationStatusWithSync over
                // changeIterationStatusNotified; both receive the notify and activity flags.
                if (statusSync) {
                    result = testRunManager.changeIterationStatusWithSync(testRun, iterationOpt.get(), newStatusOpt.get(), notifyAssignee, recordActivity);
                } else {
                    result = testRunManager.changeIterationStatusNotified(testRun, iterationOpt.get(), newStatusOpt.get(), notifyAssignee, recordActivity);
                }

                Collection<String> messages = result.getMessages();
                if(!messages.isEmpty()){
                    SimpleWarningCollection warnings = new SimpleWarningCollection();
                    messages.forEach(warnings::addWarning);
                    return ServiceResultBean.warning(result.get(), warnings);
                }
                return ServiceResultBean.success(result.get());
    }

    /**
     * An IllegalArgumentException from the status lookup is logged and treated like an unknown
     * name, so the caller answers NOT_FOUND.
     */
    private Optional<TestRunStatus> findStatusByName(String statusName){
        try {
           return Optional.ofNullable(testStatusManager.getStatusByName(statusName));
        } catch (IllegalArgumentException e){
            logger.error("Could not find status with name {}", statusName, e);
            return Optional.empty();
        }
    }

    /**
     * Updates one iteration's step results and, optionally, its status. It requires execute
     * permission and an existing execution issue, and the iteration must belong to this run; the
     * step and status work happens in applyIterationUpdate.
     */
    @Override
    public ServiceResultBean<TestRunIterationResponseBean> updateTestRunIteration(TestRun testRun, UpdateTestRunIteration bean, long iterationId) {
        if(!hasExecutePermission(testRun)){
            return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.ExecutePermissions"),
                    Reason.FORBIDDEN);
        }
        Optional<Issue> issue = testRunManager.getTestExecIssueOptional(testRun);
        if(!issue.isPresent()){
            return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.testExecNotFound", testRun.getID()),
                    Reason.NOT_FOUND);
        }
        return datasetMementoService.findTestRunIteration(testRun.getID(), iterationId)
                .map(iteration -> applyIterationUpdate(testRun, bean, issue.get(), iteration))
                .orElseGet(() -> ServiceResultBean.error(i18n.getText("raven-parameterized-tests.iteration.not-found",
                String.valueOf(iterationId)), Reason.NOT_FOUND));
    }

    /**
     * Updates the listed steps first, then the status if one is given, collecting errors from both
     * parts together. When the status change produced warnings and nothing failed, the response
     * includes those warnings; otherwise it holds only the iteration ID and the updated steps. A
     * missing steps list is treated as empty.
     */
    private ServiceResultBean<TestRunIterationResponseBean> applyIterationUpdate(TestRun testRun,
      UpdateTestRunIteration bean, Issue issue, TestRunIteration iteration){

        ErrorCollection errors = ErrorCollections.empty();

        ServiceResultBean<List<TestStepResultResponseBean>> stepsResult =
                updateIterationSteps(testRun, issue, Optional.ofNullable(bean.getSteps()).orElse(new ArrayList<>()), iteration.getID());

        if(stepsResult.hasErrors()){
            errors.addErrorCollection(stepsResult.getErrorCollection());
        }

        String statusName = bean.getStatus();
        if(StringUtils.isNotBlank(statusName)){
            ServiceResultBean statusResult =
                validateIterationStatusUpdate(testRun, iteration.getID(), statusName, true, true, true, true);
            if(statusResult.hasErrors()){
                errors.addErrorCollection(statusResult.getErrorCollection());
            }
            // Warnings reach the response only when neither the steps nor the status change
            // reported errors.
            if (statusResult.hasWarnings() && !errors.hasAnyErrors()) {
                TestRunIterationResponseBean resultBean = new TestRunIterationResponseBean(
                        iteration.getID(),
                        stepsResult.getResult(),
                        Collections.singletonList(statusResult.getWarningMessages()));
                return ServiceResultBean.success(resultBean);
            }
        }

        if(errors.hasAnyErrors()){
            return ServiceResultBean.error(errors);
        }

        TestRunIterationResponseBean resultBean = new TestRunIterationResponseBean(iteration.getID(), stepsResult.getResult());
        return ServiceResultBean.success(resultBean);
    }

    /**
     * Each step is updated on its own. Any failure turns the whole result into an error listing
     * every failure message, although the successful steps have already been applied.
     */
    private ServiceResultBean<List<TestStepResultResponseBean>> updateIterationSteps(TestRun testRun, Issue issue,
      List<UpdateTestStepResultBean> stepResultsBeans, long iterationId) {

        ErrorCollection errors = ErrorCollections.empty();
        List<TestStepResultResponseBean> stepResults = new ArrayList<>();

        stepResultsBeans.stream()
                .map(stepResult -> updateIterationStep(stepResult, testRun, issue, iterationId))
                .forEach(operationResult -> {
                    if(operationResult.failed()){
                        errors.addErrorMessage(operationResult.getMessage(), Reason.VALIDATION_FAILED);
                    } else {
                        operationResult.ifPresent(stepResults::add);
                    }
                });

        if(errors.hasAnyErrors()) return ServiceResultBean.error(errors);
        else return ServiceResultBean.success(stepResults);
    }

    /**
     * The step result must belong to both the run and the iteration; otherwise the failure names
     * the iteration and the step.
     */
    private com.soldara.raven.util.OperationResult<TestStepResultResponseBean>
        updateIterationStep(UpdateTestStepResultBean bean, TestRun testRun, Issue issue, long iterationId){
        Integer stepId = bean.getId();
        return stepResultService.findById(stepId)
                .filter(sr -> isStepResultInIteration(iterationId, sr, testRun))
                .map(sr ->  applyStepResultUpdate(bean, issue, sr)).orElseGet(() ->
                        com.soldara.raven.util.OperationResult.fail(getIterationStepNotFoundMessage(iterationId, stepId)));
    }

    private String getIterationStepNotFoundMessage(long iterationId, int stepId){
        return i18n.getText("raven-parameterized-tests.rest.step-result.not-found-in-iteration",
                String.valueOf(iterationId), String.valueOf(stepId));
    }

    private boolean isStepResultInIteration(long iterationId, TestStepResult stepResult, TestRun testRun){
        return stepResult.getTestRun().getID() == testRun.getID() &&
                stepResult.getTestRunIteration().getID() ==  iterationId;
    }

    /**
     * Returns step result beans for export. A run and the custom field map are both required,
     * otherwise 400. When the run has no memento, or no mementos are counted for the iteration (or
     * for the run), the beans are built from the run status. Otherwise the stored step results are
     * used.
     */
    @Override
    public ServiceResultBean<List<com.soldara.raven.beans.TestStepResultWikiBean>> getOrInheritStepResults(TestRun run, DatasetIteration iteration,
        Map<Integer, FieldValuesBean> stepsCustomFieldValues) {
        if(run == null || stepsCustomFieldValues == null){
            logger.error("Test run and test steps are required when trying to get or inherit step results");
            return ServiceResultBean.error(
                i18n.getText("raven-parameterized-tests.getOrInherit-step-results.required"),
                Response.Status.BAD_REQUEST.getStatusCode());
        }

        if(shouldUseTestRunStepResults(run, iteration)){
            return ServiceResultBean.success(getStepResultsWithStatus(run, iteration, stepsCustomFieldValues));
        }
        return ServiceResultBean.success(getExistingStepResults(run, iteration, stepsCustomFieldValues));
    }

    /**
     * With an iteration, the latest step results of that iteration are read; without one, all of
     * the run's. Each result needs an entry in the custom field map keyed by its step memento ID.
     * If even one is missing, the whole list is discarded, the error is logged and an empty list
     * is returned.
     */
    private List<com.soldara.raven.beans.TestStepResultWikiBean> getExistingStepResults(TestRun run, DatasetIteration iteration,
                                                                Map<Integer, FieldValuesBean> stepsCustomFieldValues) {
        List<TestStepResult> stepResults = Optional.ofNullable(iteration)
                .map(DatasetIteration::getIterationId)
                .map(id -> stepResultService.findByRunAndLatest(run, id))
                .orElseGet(() -> stepResultService.findResultsForRun(run));

        Set<Integer> stepResultIds = stepResults.stream()
                .map(TestStepResult::getID)
                .collect(Collectors.toSet());

        List<DatasetParameter> parameters = Optional.ofNullable(iteration)
                .map(DatasetIteration::getParameters)
                .orElseGet(Collections::emptyList);

        List<Optional<com.soldara.raven.beans.TestStepResultWikiBean>> optionalResults = stepResults.stream()
                .map(sr -> toStepResultWikiBean(run, sr, parameters, stepsCustomFieldValues, stepResultIds))
                .collect(Collectors.toList());

        if(optionalResults.stream().anyMatch(op -> !op.isPresent())){
            logger.error("Error getting existing step results for test run with id {}", run.getID());
            return Collections.emptyList();
        }
        return optionalResults.stream()
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Builds the export bean with a renderer scoped to the run and every step result ID of this
     * batch. It also receives the step's field values passed through deepCloneStepDefinition and
     * the iteration parameters for substitution. Empty when the step has no field values in the
     * map.
     */
    private Optional<com.soldara.raven.beans.TestStepResultWikiBean> toStepResultWikiBean(TestRun run, TestStepResult stepResult,
            List<DatasetParameter> parameters, Map<Integer, FieldValuesBean> stepCustomFieldValues,
            Set<Integer> stepResultIds) {

        int stepId = stepResult.getTestStepMemento().getID();

        if(!stepCustomFieldValues.containsKey(stepId)){
            return Optional.empty();
        }

        FieldValuesBean cfbeans = stepCustomFieldValues.get(stepId);
        return Optional.of(transportBeanFactory.createTestStepResultWikiBeanToExport(
            stepResult, wikiRendererService.getRendererForRuns(run.getID(), stepResultIds),
            CustomFieldCloneUtil.deepCloneStepDefinition(cfbeans), parameters
        ));
    }

    /**
     * Produces one bean per entry in the field value map, each carrying only a status mapped from
     * the run status (and iteration) to a step status. If the run's status ID has no definition,
     * the error is logged and the list is empty.
     */
    private List<com.soldara.raven.beans.TestStepResultWikiBean> getStepResultsWithStatus(TestRun run, DatasetIteration iteration,
            Map<Integer, FieldValuesBean> stepsCustomFieldValues) {
        Optional<TestRunStatus> status = testStatusManager.findTestRunStatus(run.getStatus());
        if(!status.isPresent()){
            logger.error("Test run status with id {} does not exist", run.getStatus());
            return Collections.emptyList();
        }
        TestStepStatus testRunStatus = StepStatusMapper.toStepStatus(run, status.get(), iteration);

        return stepsCustomFieldValues.values().stream()
                .map(CustomFieldCloneUtil::deepCloneStepDefinition)
                .map(cfbeans -> transportBeanFactory.createTestStepResultWithOnlyStatus(cfbeans, iteration, testRunStatus))
                .collect(Collectors.toList());
    }

    /**
     * True when the run has no test memento, or when no mementos are counted for the iteration (if
     * given) or for the run's steps; the caller then derives results from the run status.
     */
    private boolean shouldUseTestRunStepResults(TestRun run, DatasetIteration iteration){

        TestMemento runMemento = run.getTestMemento();
        if(runMemento == null){ return true; }

        int runId = run.getID();

        int version = Optional.ofNullable(iteration).map(DatasetIteration::getIterationId)
                .map(id -> mementoManager.countIterationMementos(runId, id))
                .orElseGet(() -> mementoManager.countStepMementos(run));
        return version == 0;
    }

    /**
     * Returns rendered step results plus the run's preconditions for display. An iterationId that
     * does not belong to the run gives 400, while a null iterationId means the run as a whole.
     * Errors while building the beans become a 500.
     */
    @Override
    public ServiceResultBean<TestStepsResultWikiBean> getTestStepsResult(TestRun testRun, Long iterationId){

        Optional<TestRunIteration> iteration = Optional.ofNullable(iterationId)
                .map(id -> datasetMementoService.findTestRunIteration(testRun.getID(), id))
                .filter(Optional::isPresent)
                .map(Optional::get);

        if(!iteration.isPresent() && iterationId != null){
            return ServiceResultBean.error(
                i18n.getText("raven-parameterized-tests.iteration.not-found", iterationId),
                Response.Status.BAD_REQUEST.getStatusCode());
        }

        // Iteration step results are filtered using the iteration's status. Otherwise the run's
        // step results are returned, made from its step mementos on the first read.
        List<TestStepResult> stepResults = iteration.map(it -> stepResultService.findByRunAndStatusId(testRun, it.getID(), it.getStatus()))
                .orElseGet(() -> stepResultService.findByRunStatus(testRun));

        ServiceResultBean<List<com.soldara.raven.beans.TestStepResultWikiBean>> stepBeanResults =
            transportBeanFactory.createTestStepResultWikiBeans(stepResults, buildRendererFactory(testRun, stepResults), iteration.orElse(null));

        if(stepBeanResults.hasErrors()){
            return ServiceResultBean.error(stepBeanResults.getErrorMessages(), Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }

        List<TestRunPreConditionMementoBean> preCondMementoBeans = getPreConditionMementos(testRun, iteration.orElse(null));

        return ServiceResultBean.success(new TestStepsResultWikiBean(stepBeanResults.getResult(), preCondMementoBeans));
    }

    /**
     * Returns a generic test's definition both as text and as HTML, with the dataset values of the
     * chosen iteration substituted. The raw text has its {test-param} markers replaced. An unknown
     * iteration simply means no parameters. Errors from the run lookup keep their HTTP status.
     */
    @Override
    public Response getTestDefinitionResponse(Integer testRunId, Long iterationId){
        ServiceResultBean<TestRun> testRunServiceResultBean = this.getTestRunResult(testRunId);

        if(testRunServiceResultBean.hasErrors()){
            return ResponseHelper.errorResponse(testRunServiceResultBean.getHttpStatusCode(), testRunServiceResultBean.getErrorMessages());
        }

        TestRunContext trCtx = TestRunContext.of(
                this.issueManager.getIssueObject(testRunServiceResultBean.getResult().getTestIssueId()),
                testRunServiceResultBean.getResult());

        // Only an iteration of this run is accepted. Parameter names become map keys, so
        // Collectors.toMap throws IllegalStateException if two parameters share a name.
        Optional<TestRunIteration> iteration =
                Optional.ofNullable(iterationId).flatMap(id -> datasetMementoService.findTestRunIteration(testRunId, id));

        // complex type convertions here
        Map<String, String> actualParameterValues = iteration
                .map(TestRunIteration::getID)
                .map(datasetMementoService::getIterationParameters)
                .map(parameterBeans -> parameterBeans.stream()
                        .collect(Collectors.toMap(DatasetParameter::getName, DatasetParameter::getValue)))
                .orElse(Collections.emptyMap());

        String definitionAreaText = ParamConverterUtil.convertParamValues(
                trCtx.getGenericDefinition(),
                actualParameterValues,
                ParamConverterUtil::getParamValueConverterForTestRunUI,
                testParamPattern);

        // The test issue ID gives the wiki renderer its issue context; missingIdSentinel is passed
        // when the issue cannot be loaded.
        Long testIssueId = Optional.ofNullable(trCtx.getTestIssue())
                .map(Issue::getId)
                .orElse(missingIdSentinel);

        // Rendering happens first, in the context of the test issue. Parameters are
        // then substituted inside the rendered HTML, where markers appear as raven-test-param tags
        // matched by raventestParamPattern.
        String renderedDefinitionWikiText = Optional.of(trCtx.getGenericDefinition())
                .map(text -> TextUtils.renderWikiFieldToHTML(text, testIssueId))
                .map(text -> ParamConverterUtil.convertParamValues(
                        text,
                        actualParameterValues,
                        ParamConverterUtil::getWikiParamValueConverterForTestRunUI,
                        raventestParamPattern))
                .orElse("");

        List<TestRunPreConditionMementoBean> preCondMementoBeans =
            getPreConditionMementos(testRunServiceResultBean.getResult(), iteration.orElse(null));

        TestDefinitionResultBean resultBean =
            new TestDefinitionResultBean(new WikiFieldBean(definitionAreaText, renderedDefinitionWikiText), preCondMementoBeans);

        return Response.ok(resultBean).build();
    }

    /**
     * Substitutes an iteration's parameter values into the run's generic definition, using the
     * doc-generation converter and the {test-param} pattern. The definition comes from the run's
     * test memento when present, otherwise from the definition stored for the run's test version.
     */
    @Override
    public String convertDefinitionParams(DatasetIteration iteration, TestRun testRun) {

        Map<String, String> params = iteration.getParameters().stream()
                .collect(Collectors.toMap(DatasetParameter::getName, DatasetParameter::getValue));

        String genericPath = this.getGenericPath(testRun);

        return ParamConverterUtil.convertParamValues(genericPath, params, ParamConverterUtil::getParamValueConverterForDocGen, testParamPattern);
    }

    private String getGenericPath(TestRun testRun){
        TestMemento testMemento = testRun.getTestMemento();
        return Optional.ofNullable(testMemento)
                .map(TestMemento::getGenericPath)
                .orElseGet(() -> fetchGenericDefinition(testRun));
    }

    /**
     * Reads the definition of the run's test at the run's version; any service error yields an
     * empty string.
     */
    private String fetchGenericDefinition(TestRun testRun){
        int definitionVersion = testRunManager.getTestVersionId(testRun);
        ServiceResultBean<GenericDefinitionBean> result =
            this.genericDefinitionService.getDefinition(testRun.getTestIssueId(), definitionVersion);
         if(result.hasErrors()){
            return "";
        }
       return result.getResult().getValue();
    }

    /**
     * Returns the Cucumber steps with <name> placeholders replaced by the iteration's values, or
     * an empty string when the run or its test issue ID is missing.
     */
    @Override
    public String getCucumberDefinitionText(DatasetIteration iteration, TestRun testRun){
        if(testRun == null || testRun.getTestIssueId() == null){ return ""; }
        String cucumberSteps = this.getCucumberSteps(testRun);
        Map<String, String> params = iteration.getParameters().stream()
                .collect(Collectors.toMap(DatasetParameter::getName, DatasetParameter::getValue));

        // Steps become step lines only when the run has iterations and the iteration ID is
        // non-zero; iteration ID 0 keeps the steps as written.
        String definition = datasetMementoService.getIterationCount(testRun)>0 && iteration.getIterationId() !=0 ?
                this.syntaxHelper.toStepLines(cucumberSteps) : cucumberSteps;

        return ParamConverterUtil.convertParamValues(definition, params, ParamConverterUtil::getParamValueConverterForDocGen, angleParamPattern);

    }

    /**
     * Prefers the steps stored in the run's memento; without a memento, the definition at the
     * run's test version is loaded, and a load error gives an empty string.
     */
    private String getCucumberSteps(TestRun testRun) {
      TestMemento testMemento = testRun.getTestMemento();
      return Optional.ofNullable(testMemento)
              .map(TestMemento::getCucumberSteps)
              .orElseGet(() -> fetchCucumberDefinition(testRun));
    }

    private String fetchCucumberDefinition(TestRun testRun){

        int definitionVersion = testRunManager.getTestVersionId(testRun);

        ServiceResultBean<CucumberDefinitionBean> result =
            this.cucumberDefinitionService.findDefinition(testRun.getTestIssueId(), definitionVersion);

        if(result.hasErrors()){
            return "";
        }
        return result.getResult().getValue();
    }

    /**
     * Cucumber counterpart of getTestDefinitionResponse: parameters replace <name> placeholders,
     * and the HTML part of the bean is left empty.
     */
    @Override
    public Response getCucumberDefinitionResponse(Integer testRunId, Long iterationId) {
        ServiceResultBean<TestRun> testRunServiceResultBean = this.getTestRunResult(testRunId);
        if(testRunServiceResultBean.hasErrors()){
            return ResponseHelper.errorResponse(testRunServiceResultBean.getHttpStatusCode(), testRunServiceResultBean.getErrorMessages());
        }

        TestRunContext trCtx = TestRunContext.of(
                this.issueManager.getIssueObject(testRunServiceResultBean.getResult().getTestIssueId()),
                testRunServiceResultBean.getResult());

        Optional<TestRunIteration> iteration = Optional.ofNullable(iterationId)
                .flatMap(id -> datasetMementoService.findTestRunIteration(testRunId, id));

        // complex type convertions here
        Map<String, String> actualParameterValues = iteration
                .map(TestRunIteration::getID)
                .map(datasetMementoService::getIterationParameters)
                .map(parameterBeans -> parameterBeans.stream()
                        .collect(Collectors.toMap(DatasetParameter::getName, DatasetParameter::getValue)))
                .orElse(Collections.emptyMap());

        // Steps become step lines only when the run has iterations and the request named an
        // iterationId; a request without one gets the definition as written.
        String definitionAreaText = datasetMementoService.getIterationCount(testRunServiceResultBean.getResult())>0 && iterationId!=null ?
                this.syntaxHelper.toStepLines(trCtx.getCucumberDefinition()) : trCtx.getCucumberDefinition();

        definitionAreaText = ParamConverterUtil.convertParamValues(
                definitionAreaText,
                actualParameterValues,
                ParamConverterUtil::getParamValueConverterForTestRunUI,
                angleParamPattern);

        List<TestRunPreConditionMementoBean> preCondMementoBeans =
            getPreConditionMementos(testRunServiceResultBean.getResult(), iteration.orElse(null));

        CucumberDefinitionResultBean resultBean = new CucumberDefinitionResultBean(
                new WikiFieldBean(definitionAreaText,""), preCondMementoBeans);

        return Response.ok(resultBean).build();
    }

    /**
     * Returns the run's stored preconditions with the iteration's parameter values substituted;
     * with no iteration, the parameter list is empty and conditions stay as stored.
     */
    private List<TestRunPreConditionMementoBean> getPreConditionMementos(TestRun testRun, TestRunIteration iteration) {
        List<DatasetParameter> datasetParameters = Optional.ofNullable(iteration)
            .map(TestRunIteration::getID)
            .map(datasetMementoService::getIterationParameters)
            .orElseGet(Collections::emptyList);

        return mementoManager.getPreConditions(testRun).stream()
            .map(preCondResult -> buildPreConditionBean(preCondResult, datasetParameters))
            .collect(Collectors.toList());
    }

    /**
     * Cucumber preconditions get their <name> placeholders replaced through the UI converter,
     * while other kinds use the list-based convertParamValues overload. Attachments of the
     * precondition issue are added afterwards.
     */
    private TestRunPreConditionMementoBean buildPreConditionBean(PreCondResult preCondResult,
        List<DatasetParameter> datasetParameters){

        String conditions;
        if(TestType.getKindByLegacyName(preCondResult.getType()).equals(TestType.CUCUMBER)){
            Map<String, String> paramValues = datasetParameters.stream()
                .collect(Collectors.toMap(DatasetParameter::getName, DatasetParameter::getValue));
            conditions = ParamConverterUtil.convertParamValues(
                preCondResult.getConditions(),paramValues,
                ParamConverterUtil::getParamValueConverterForTestRunUI,angleParamPattern);
        } else {
            conditions = ParamConverterUtil.convertParamValues(
                preCondResult.getConditions(), datasetParameters);
        }

        PreCondResultBean preCondResultBean = new PreCondResultBean(preCondResult.getKey(),preCondResult.getSummary(), preCondResult.getType(), preCondResult.getTestRun(), conditions);

        return this.attachPreConditionBean(preCondResult, preCondResultBean);
    }

    /**
     * Same precondition beans as getPreConditionMementos, but the conditions are left as stored,
     * with no parameter substitution.
     */
    @Override
    public List<TestRunPreConditionMementoBean> listPreConditionMementos(TestRun testRun) {
        return this.mementoManager.getPreConditions(testRun)
                .stream()
                .map(this::toPreConditionBean)
                .collect(Collectors.toList());
    }

    /**
     * Enterprise-only bulk change of the test version used by one test's runs across several
     * executions. Null execution keys are skipped. Each remaining execution is handled by
     * changeVersionForTest and every message is gathered, so one failing execution does not stop
     * the others. An empty collection means every change succeeded.
     */
    @Override
    public ErrorCollection changeTestRunVersion(ChangeTestRunVersion testRequestBean) {
        if (!this.enterpriseService.isXrayEnterprise()) {
            return new SimpleErrorCollection(i18n.getText("common.error.not-enterprise"), Reason.VALIDATION_FAILED);
        }
        int versionId = testRequestBean.getTestVersionId();
        String testIssueKey = testRequestBean.getTestKey();

        List<String> errorMessages = testRequestBean.getTestExecKeys().stream()
                .filter(Objects::nonNull)
                .map( testExecKey -> changeVersionForTest(testIssueKey, testExecKey, versionId))
                .filter(ErrorCollection::hasAnyErrors)
                .map(ErrorCollection::getErrorMessages)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        SimpleErrorCollection errorCollection = new SimpleErrorCollection();
        errorCollection.addErrorMessages(errorMessages);
        return errorCollection;
    }

    /**
     * Moves one run to another version of its test. Both issues must load, and the run must exist
     * and be visible. It must not already have a test memento, and the version must exist, not be
     * archived and belong to this test issue. An empty SimpleErrorCollection means success.
     */
    public ErrorCollection changeVersionForTest(String testIssueKey, String testExecKey, int versionId){
        Issue testIssue = issueManager.getIssueObject(testIssueKey);
        MutableIssue testExecIssue = issueManager.getIssueObject(testExecKey);

        if(testIssue == null || testExecIssue == null){
            return new SimpleErrorCollection(
                i18n.getText("common.issue.not-found"), Reason.VALIDATION_FAILED);
        }

        ServiceResultBean<TestRun> testRunBean = getTestRunForIssues(testIssue, testExecIssue);

        if(testRunBean.hasErrors()){
            return testRunBean.getErrorCollection();
        }

        // A run with a test memento is refused, so only runs that have not yet taken a memento can
        // switch version.
        if(testRunBean.getResult().getTestMemento() != null){
            return new SimpleErrorCollection(i18n.getText("test-run.change-version.already-initialized"), Reason.VALIDATION_FAILED);
        }

        Optional<TestVersion> version = this.testVersionManager.getVersion(versionId);

        if(!version.isPresent()){
            return new SimpleErrorCollection(i18n.getText("raven.test-case-version.version-not-found", versionId), Reason.VALIDATION_FAILED);
        }

        if(version.get().getIsArchived()){
            return new SimpleErrorCollection(i18n.getText("test-run.can-not-execute.archived-version"), Reason.VALIDATION_FAILED);
        }

        // Objects.equals compares the version's entity ID with the test issue's ID without failing
        // on a null.
        if(!Objects.equals(version.get().getEntityId(), testIssue.getId())){
            return new SimpleErrorCollection(i18n.getText("raven.version-does-not-belong-to-test"), Reason.VALIDATION_FAILED);
        }

        testRunManager.changeTestVersion(testRunBean.getResult(),versionId);
        return new SimpleErrorCollection();
    }

    private TestRunPreConditionMementoBean toPreConditionBean(PreCondResult preCondResult){
        PreCondResultBean preCondResultBean = new PreCondResultBean(
            preCondResult.getKey(),
            preCondResult.getSummary(),
            preCondResult.getType(),
            preCondResult.getTestRun(),
            preCondResult.getConditions());

        return this.attachPreConditionBean(preCondResult, preCondResultBean);
    }

    /**
     * When the precondition's issue still loads, the bean is marked valid and carries that issue's
     * attachments; otherwise it is created as invalid, without attachments.
     */
    private TestRunPreConditionMementoBean attachPreConditionBean(
            PreCondResult preCondResult, PreCondResultBean preCondResultBean){

        return Optional.ofNullable(this.issueManager.getIssueObject(preCondResult.getKey()))
                .map(MutableIssue::getAttachments)
                .map(this.transportBeanFactory::createAttachmentBeansFromAttachments)
                .map(attBeans -> TestRunPreConditionMementoBean.createValidPreconditionBean(preCondResultBean, attBeans))
                .orElseGet(() -> TestRunPreConditionMementoBean.createInvalidPreconditionBean(preCondResultBean));

    }

    /**
     * The renderer is scoped to the run and to the exact set of step result IDs being rendered.
     */
    private WikiRendererFactory buildRendererFactory(TestRun testRun, List<TestStepResult> stepResults) {
        Set<Integer> ids = stepResults.stream()
                .map(TestStepResult::getID)
                .collect(Collectors.toSet());

        return wikiRendererService.getRendererForRuns(testRun.getID(), ids);
    }

    /**
     * A null app ID marks a local defect, built from its issue. A remote defect needs its remote
     * link to resolve; the link is looked up once to test it and again to build the bean.
     * Unresolvable remote defects return null, and getTestRunDefects filters them out.
     */
    private TestRunDefectBean toTestRunDefectBean(TestRunDefect defect) {

        if (defect.getAppId() == null) {
            return new TestRunDefectBean(this.issueManager.getIssueObject(defect.getDefectIssue()));

        } else if (this.remoteIssueService
                .getRemoteLinkBean(defect.getDefectIssue()+"",
                        defect.getAppId()) != null) {
            return new TestRunDefectBean(
                    this.remoteIssueService.getRemoteLinkBean(defect.getDefectIssue()+"", defect.getAppId()),
                    defect.getAppId());
        }
        return null;
    }

    /**
     * Removes each ID through removeTestRunEvidence and keeps only the error texts.
     */
    private List<String> getEvidenceMessages(TestRun testRun, List<Integer> evidenceIdsToRemove){
        return evidenceIdsToRemove.stream()
                .map(id -> removeTestRunEvidence(testRun, id))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Creates evidence one bean at a time: failures add their message to the caller's warnings
     * list, and successes add their attachment IDs.
     */
    private List<Integer> addEvidences(TestRun testRun, Issue testExecIssue, List<EvidenceBean> evidences, List<String> warning){
        List<Integer> ids = new ArrayList<>();
        evidences.forEach(evidence -> {
            com.soldara.raven.util.OperationResult<List<Integer>> result = addTestRunEvidence(testRun, testExecIssue, evidence);
            if(result.failed()){
                warning.add(result.getMessage());
            } else {
                result.mapToOptional().ifPresent(ids::addAll);
            }
        });
        return ids;
    }

    /**
     * Keys of the run's defects whose issue still loads; defects with missing issues are left out.
     */
    private Set<String> getDefectIssueKeys(TestRun testRun) {
        return defectManager.findDefectsOfRun(testRun)
                .stream()
                .map(TestRunDefect::getDefectIssue)
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .map(com.atlassian.jira.issue.Issue::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * The duplicate check comes first, so a key that is already linked is reported as duplicated
     * even if its type is not a defect type. Each rejection adds one message and filters the key
     * out.
     */
    private boolean validateDefect(Set<String> defectIssueKeys, String issueKey, List<String> errors) {
        if (this.isDuplicateDefect(issueKey, defectIssueKeys)) {
            errors.add(i18n.getText("public-rest-api.issue.error.duplicatedDefect", issueKey));
            return false;
        }
        if (!this.isValidDefectType(issueKey)) {
            errors.add(i18n.getText("public-rest-api.issue.error.invalidDefectType", issueKey));
            return false;
        }
        return true;
    }

    private boolean isDuplicateDefect(String defectIssueKey, Set<String> defectIssueKeys) {
        return defectIssueKeys.contains(defectIssueKey);
    }

    /**
     * An unknown key is invalid; otherwise the issue's type must be among the configured defect
     * issue types.
     */
    private boolean isValidDefectType(String testExecutionIssueKey) {
        Optional<Issue> issue = Optional.ofNullable(issueManager.getIssueObject(testExecutionIssueKey));
        if(!issue.isPresent()){
            return false;
        }
        return issueTypeMappingManager.getDefectIssueTypes().contains(issue.get().getIssueType());
    }

    /**
     * The browse, edit, link and assign checks all use the run's execution issue; if it cannot be
     * loaded, the answer is false.
     */
    private boolean hasViewPermission(TestRun testRun) {
        return testRunManager.getTestExecIssueOptional(testRun)
                .map(permissionService::canBrowse)
                .orElse(false);
    }

    private boolean hasEditPermission(TestRun testRun){
        return testRunManager.getTestExecIssueOptional(testRun)
                .map(permissionService::canEdit)
                .orElse(false);
    }

    /**
     * Execute permission needs both the test and the execution issue; if either is missing, there
     * is no permission.
     */
    private boolean hasExecutePermission(TestRun testRun) {
        Optional<Issue> testIssue = testRunManager.getTestIssueOptional(testRun);
        Optional<Issue> testExecIssue = testRunManager.getTestExecIssueOptional(testRun);
        if(testIssue.isPresent() && testExecIssue.isPresent()){
            return this.permissionService.canExecute(testExecIssue.get(), testIssue.get());
        } else {
            return false;
        }
    }

    private boolean hasLinkPermission(TestRun testRun){
        // Link permission is checked on the test execution, as assign permission is.
        return testRunManager.getTestExecIssueOptional(testRun)
                .map(permissionService::canLink)
                .orElse(false);
    }

    private boolean hasAssignPermission(TestRun testRun){
        return testRunManager.getTestExecIssueOptional(testRun)
                .map(permissionService::canAssign)
                .orElse(false);
    }

    /**
     * Rejects a null file and any file larger than the attachment limit from RavenAttachmentUtils;
     * an oversized file is answered with HTTP 413.
     */
    private ServiceResultBean<File> validateAttachmentFile(File file){
        if(file == null){
            logger.error("File is null");
            return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.evidence-required"),
                    Reason.VALIDATION_FAILED);
        }

        long maxAttchmSize = RavenAttachmentUtils.getMaxSize();

        // The comparison is strictly greater than, so a file exactly at the limit passes; a limit
        // of 10485760 bytes is reported as "10.00MB".
        if (file.length() > maxAttchmSize) {
            logger.error("File exceeds maximum Jira Attachment size");
            String errorMessage = String.format("%.2fMB", bytesToMegabytes(maxAttchmSize));
            return ServiceResultBean.error(i18n.getText("attach.screenshot.file.is.too.large", errorMessage), 413);
        }
        return ServiceResultBean.successWithoutResult();
    }

    private double bytesToMegabytes(long bytes){
        return ((double)bytes)/((double) megabyteBytes);
    }

    private ServiceResultBean attachToStepResult(File file, String filename, String contentType,
            ApplicationUser loggedUser, Issue testExecIssue, int testStepResultId){

        return this.createAttachmentWithMessageError(file, filename, contentType, loggedUser, testExecIssue,
                testStepResultId, AttachmentEntityType.TEST_STEP_RESULT);
    }

    private ServiceResultBean attachToTestRun(File file, String filename, String contentType,
            ApplicationUser loggedUser, Issue testExecIssue, int testRunId){
        return this.createAttachmentWithMessageError(file, filename, contentType, loggedUser, testExecIssue,
                testRunId, AttachmentEntityType.TEST_RUN);
    }

    /**
     * Checks that files may be attached to the execution issue, then creates the attachment owned
     * by the given entity ID and type, in the given user's name and stamped with the current time.
     * Permission errors are joined with spaces, and defaultString keeps that message non-null. An
     * AttachmentException is logged and becomes SERVER_ERROR.
     */
    private ServiceResultBean createAttachmentWithMessageError(File file, String filename, String contentType,
            ApplicationUser executionUser, Issue testExecIssue, int id, AttachmentEntityType type){
        try {
            ErrorCollection errorCollection = this.attachmentCreationService
                    .canAttachFiles(testExecIssue);

            if(errorCollection.hasAnyErrors()){
                return ServiceResultBean.error(
                        StringUtils.defaultString(StringUtils.join(errorCollection.getErrorMessages()," ")),
                        Reason.FORBIDDEN);
            }
            this.attachmentCreationService.createAttachment(file,
                    filename,
                    contentType,
                    executionUser,
                    testExecIssue,
                    id,
                    type,
                    new Date());
        } catch (AttachmentException e) {
            logger.error("Error creating Test Run Evidence.", e);
            return ServiceResultBean.error(i18n.getText("public-rest-api.testrun.error.create-evidence"), Reason.SERVER_ERROR);
        }
        return ServiceResultBean.successWithoutResult();
    }

}
