/*
 * Turns test runs into TestRunEntryBean export rows, with their step results, defects, attachments
 * and linked issue keys. Runs come either from an issue, where a TestRunEntryBeanBuilder's flags
 * choose which fields are loaded, or from TestRunAdapter objects, where every field is loaded. The
 * issue path fans out over a parallel stream that shares one ConcurrentHashMap of status beans;
 * the per-run helpers otherwise build only local lists. Each helper asks one injected manager or
 * service for its data and converts it to beans. Step results and step defects are skipped for
 * runs whose dataset is judged data-driven.
 */
package com.soldara.raven.export.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.TestExampleResultBean;
import com.soldara.raven.beans.TestRunDefectBean;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.beans.TestStepResultBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.export.builder.TestRunEntryBeanBuilder;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.util.DataDrivenTestChecks;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.rest.api.attachment.beans.AttachmentBeanFactory;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.ExecutionStatusBeanFactory;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RemoteIssueService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStepResultManager;
import com.soldara.raven.service.TestStepResultService;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.steps.TestStepStatusManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.FunctionUtil;
import com.soldara.raven.util.TestRunUtil;
import com.soldara.raven.workflow.TestRunStatusWorkflowProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

/**
 * This class is responsible for the test execution beans creation.
 */
public class TestRunEntryBeanFactoryImpl implements TestRunEntryBeanFactory {

    private static final int CACHE_TIMEOUT_MINUTES = 2;

    /**
     * Collaborators are set once in the constructor and never reassigned, so the factory itself
     * holds no mutable fields that the parallel export could race on.
     */
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final TestRunManager testRunManager;
    private final TestStatusManager statusManager;
    private final TestStepStatusManager stepStatusManager;
    private final RavenAttachmentService attachmentService;
    private final RequirementService requirementService;
    private final TestRunStatusWorkflowProvider workflowProvider;
    private final TestStepService testStepService;
    private final ExecutionStatusBeanFactory executionStatusBeanFactory;
    private final RavenIssueLinkManager issueLinkManager;
    private final UserManager userManager;
    private final JiraBaseUrls jiraBaseUrls;
    private final RemoteIssueService remoteIssueService;
    private final AttachmentBeanFactory attachmentBeanFactory;
    private final TestStepResultManager testStepResultManager;
    private final DefectManager defectManager;
    private final TestStepResultService testStepResultService;
    private final DatasetManager datasetManager;
    private final TestVersionManager testVersionManager;

    /**
     * Stores each collaborator as given without checking it, so a null argument only shows up when
     * the helper that uses it runs.
     */
    public TestRunEntryBeanFactoryImpl(
            IssueManager issueManager,
            RavenIssueTypeService issueTypeService,
            TestRunManager testRunManager,
            TestStatusManager statusManager,
            TestStepStatusManager stepStatusManager,
            RavenAttachmentService attachmentService,
            RequirementService requirementService,
            TestRunStatusWorkflowProvider workflowProvider,
            TestStepService testStepService,
            ExecutionStatusBeanFactory executionStatusBeanFactory,
            RavenIssueLinkManager issueLinkManager,
            UserManager userManager,
            JiraBaseUrls jiraBaseUrls,
            RemoteIssueService remoteIssueService,
            AttachmentBeanFactory attachmentBeanFactory,
            TestStepResultManager testStepResultManager,
            DefectManager defectManager,
            TestStepResultService testStepResultService,
            DatasetManager datasetManager,
            TestVersionManager testVersionManager) {
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.testRunManager = testRunManager;
        this.statusManager = statusManager;
        this.stepStatusManager = stepStatusManager;
        this.attachmentService = attachmentService;
        this.requirementService = requirementService;
        this.workflowProvider = workflowProvider;
        this.testStepService = testStepService;
        this.executionStatusBeanFactory = executionStatusBeanFactory;
        this.issueLinkManager = issueLinkManager;
        this.userManager = userManager;
        this.jiraBaseUrls = jiraBaseUrls;
        this.remoteIssueService = remoteIssueService;
        this.attachmentBeanFactory = attachmentBeanFactory;
        this.testStepResultManager = testStepResultManager;
        this.defectManager = defectManager;
        this.testStepResultService = testStepResultService;
        this.datasetManager = datasetManager;
        this.testVersionManager = testVersionManager;
    }

    /**
     * Entry point for the builder-driven export: a null issue gives an empty list; otherwise there
     * is one bean per run whose test and execution issues both load.
     */
    @Override
    public List<TestRunEntryBean> createTestExecEntryBeans(final Issue issue, final TestRunEntryBeanBuilder builder) {
        return getFilteredTestRunResult(issue, builder);
    }

    /**
     * Chooses the run source by issue type. An execution or sub-task execution yields every run
     * recorded against it. Any other issue type is treated as a test and yields the runs recorded
     * for that test.
     */
    private List<TestRun> getTestRunsFromIssue(Issue issue) {
        List<TestRun> runs = null;
        if ((RavenIssueType.TESTEXECUTION == issueTypeService.getIssueTypeDef(issue.getIssueType())) || (RavenIssueType.SUBTASKTESTEXECUTION == issueTypeService
                .getIssueTypeDef(issue.getIssueType()))) {
            runs = testRunManager.getAllTestRunsForExecution(issue);
        } else {
            runs = testRunManager.getTestRunsForTest(issue);
        }
        return runs;
    }

    private List<TestRunEntryBean> getFilteredTestRunResult(final Issue issue, final TestRunEntryBeanBuilder builder) {
        if (issue == null) {
            return Collections.emptyList();
        }

        // The revision comes from the revision custom field of the passed issue and is cast to
        // String. When it is unset it becomes an empty string, so every row carries a non-null
        // revision.
        final CustomField field = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION);
        final String revision = issue.getCustomFieldValue(field) != null
                ? (String) issue.getCustomFieldValue(field)
                : "";
        // Revision and fix versions are computed once from the passed issue and shared by all
        // rows. When the issue is a test, every row carries the test's values rather than those of
        // each run's execution.
        final List<String> fixVersion = getFixVersion(issue);

        // Shared by all runs of this call so that runs with the same status id reuse one
        // TestRunStatusBean. It must be concurrent because computeIfAbsent is called from the
        // parallel stream's threads.
        final Map<Integer, TestRunStatusBean> idToStatusBeanMap = new ConcurrentHashMap<>();
        final List<TestRun> testRuns = getTestRunsFromIssue(issue);
        // Collecting a parallel stream keeps encounter order, so rows follow the order of
        // getTestRunsFromIssue. Runs whose test issue is missing or not created are filtered
        // first. Runs whose execution issue cannot be loaded come back null and are dropped by the
        // second filter.
        return testRuns.stream().parallel()
                .filter(testRun -> isValidTest(issueManager.getIssueObject(testRun.getTestIssueId())))
                .map(testRun -> getTestRunEntryBean(revision, fixVersion, idToStatusBeanMap, testRun, builder))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Builds one row for a run, or returns null when its execution or test issue cannot be loaded.
     * The run's user value is used as a user key. When it resolves, the assignee shows the display
     * name; otherwise it shows the raw stored string, and a null user becomes an empty string.
     */
    @Nullable
    private TestRunEntryBean getTestRunEntryBean(
            String revision,
            List<String> fixVersion,
            Map<Integer, TestRunStatusBean> idToStatusBeanMap,
            TestRun testRun,
            TestRunEntryBeanBuilder builder) {
        // The executor comes from testRunManager and is separate from the assignee stored on the
        // run. When no executor is found, both its name and key become empty strings.
        ApplicationUser executedBy = testRunManager.getUser(testRun);
        final ApplicationUser assignedTo = Optional.ofNullable(testRun.getUser())
                .map(userManager::getUserByKey)
                .orElse(null);
        final String username = Optional.ofNullable(testRun.getUser())
                .orElse("");
        MutableIssue testExec = issueManager.getIssueObject(testRun.getTestExecIssue());
        Issue test = issueManager.getIssueObject(testRun.getTestIssueId());

        if (testExec == null || test == null) {
            return null;
        }

        // Each optional field is loaded only when its builder flag is set and is null otherwise,
        // so consumers must handle nulls. The exceptions: the comment falls back to an empty
        // string, step results are always loaded, and the user slot gets the raw stored value.
        return new TestRunEntryBean(
                testExec,
                fixVersion,
                revision,
                assignedTo != null ? assignedTo.getDisplayName() : username,
                builder.hasStartDate() ? testRun.getStartDate() : null,
                builder.hasFinishDate() ? testRun.getFinishDate() : null,
                builder.hasTestStepAttachments() ? getAttachmentsFromStepTest(testRun) : null,
                builder.hasTestRunStatus() ? getStatusBean(testRun, idToStatusBeanMap) : null,
                builder.hasStepDefects() ? createTestStepResultDefects(testRun) : null,
                builder.hasTestRunComment() && testRun.getComment() != null ? testRun.getComment() : "",
                builder.hasTestIssueKey() ? test.getKey() : null,
                builder.hasPreConditionsKeys() ? getPreConditionKeys(test, testRun) : null,
                builder.hasRequirementKeys() ? getRequirementKeys(test) : null,
                builder.hasTestRunDefects() ? getTesRunDefectKeys(testRun) : null,
                builder.hasTestRunEvidences() ? getEvidencesFromTestRun(testRun) : null,
                builder.hasTestRunStepEvidences() ? getStepEvidencesFromTestRun(testRun) : null,
                builder.hasTestRunAttachments() ? createAttachmentBeans(testRun) : null,
                builder.hasTestsOfTestSetKeys() ? getTestTestSetKeys(test) : null,
                getTestStepResultBean(testRun),
                builder.hasTestExampleResult() ? getTestExampleResultBean(testRun) : null,
                builder.hasTransitions() ? getTestRunStatusBeans(testRun) : null,
                executedBy != null ? executedBy.getDisplayName() : "",
                executedBy != null ? executedBy.getKey() : "",
                username,
                builder.hasRank() ? testRun.getRank() : null);
    }

    /**
     * For example, with two runs in status 3, the first call builds the bean through statusManager
     * and the second gets the same instance from the map, saving one status lookup.
     */
    private TestRunStatusBean getStatusBean(
            TestRun testRun,
            Map<Integer, TestRunStatusBean> idToStatusBeanMap) {
        return idToStatusBeanMap
                .computeIfAbsent(testRun.getStatus(),
                        id -> new TestRunStatusBean(statusManager.getTestRunStatus(id)));
    }

    /**
     * A test counts only if its issue loads and reports isCreated; runs of any other test are left
     * out of the export.
     */
    private boolean isValidTest(Issue testIssue) {
        return testIssue != null && testIssue.isCreated();
    }

    /**
     * Returns a new mutable list of the run-level attachments, with the same content
     * createAttachmentBeans gives for the same run.
     */
    private List<AttachmentBean> getEvidencesFromTestRun(final TestRun testRun) {
        List<AttachmentBean> generalAttachments = new ArrayList<>();
        generalAttachments.addAll(createTestRunAttachmentBeans(testRun));
        return generalAttachments;
    }

    private List<TestStepResultBean> getTestStepResultBean(final TestRun testRun) {
        // runs with a non-empty dataset get no step results here
        final DatasetKey datasetKey = DatasetKey.of(testRun.getID(), DatasetEntityType.TEST_RUN);
        // The chain is true only when a dataset exists for the run and DataDrivenTestChecks judges
        // its rows data-driven. A run with no dataset maps to FALSE and goes on to the normal
        // step-result lookup.
        if (datasetManager.getDatasets(Collections.singleton(datasetKey)).find(datasetKey)
                .map(dataset -> DataDrivenTestChecks.isNotDataDriven(dataset.getRows()))
                .map(BooleanUtils::negate)
                .orElse(Boolean.FALSE)) {
            return Collections.emptyList();
        }
        final List<TestStepResult> testStepResults = testStepResultService.findResultsForRun(testRun);
        // When nothing is recorded yet and the run has not started, placeholders are built from
        // the steps of the run's test version, so an untouched run still lists every step. A
        // started run with no results gets an empty list.
        if (CollectionUtils.isEmpty(testStepResults) && TestRunUtil.hasNotStarted(testRun)) {
            final TestVersion testVersion = testVersionManager
                    .getTestVersion(testRun.getTestVersionId(), testRun.getTestIssueId());
            return testStepService.getIssueTestSteps(issueManager.getIssueObject(testRun.getTestIssueId()), testVersion.getID()).stream()
                    .map(this::createDefaultTestStepResultBean)
                    .collect(Collectors.toList());
        }
        return testStepResults.stream().map(this::createTestStepResultBean).collect(Collectors.toList());
    }

    private TestStepResultBean createDefaultTestStepResultBean(final TestStep testStep) {
        return new TestStepResultBean(
                -1,
                testStep.getIndex(),
                testStep.getStep(),
                testStep.getData(),
                testStep.getExpectedResult(),
                NativeTestRunStatus.TODO.getName(),
                "",
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                "");
    }

    /**
     * Copies each example result of the run into a bean, keeping the order the manager returns.
     */
    private List<TestExampleResultBean> getTestExampleResultBean(final TestRun testRun) {
        final List<TestExampleResult> exampleResultBeans = testRunManager.getExampleResults(testRun);
        List<TestExampleResultBean> testExampleResultBeans = new ArrayList<>();
        for (TestExampleResult exampleResultBean : exampleResultBeans) {
            testExampleResultBeans.add(TestExampleResultBean.create(exampleResultBean));
        }
        return testExampleResultBeans;
    }

    /**
     * Wraps every status the workflow reports as allowed for this run in a TestRunStatusBean, in
     * workflow order. These beans are made fresh rather than taken from the shared status map.
     */
    private List<TestRunStatusBean> getTestRunStatusBeans(final TestRun testRun) {
        return Lists.newArrayList(Iterables.filter(Iterables.transform(Arrays.asList(workflowProvider.getWorkflow().getAllowedStatuses(testRun)),
                new Function<TestRunStatus, TestRunStatusBean>() {
                    @Override
                    public TestRunStatusBean apply(@Nullable TestRunStatus status) {
                        return new TestRunStatusBean(status);
                    }
                }
        ), Predicates.<TestRunStatusBean>notNull()));
    }

    /**
     * Concatenates the attachments of each step result returned for the run, one step result after
     * another. A null or empty result list gives an empty list.
     */
    private List<AttachmentBean> getStepEvidencesFromTestRun(final TestRun testRun) {
        final List<TestStepResult> stepResults = testStepResultManager.findByRunAndStatus(testRun, null);
        List<AttachmentBean> attachmentBeans = new ArrayList<>();

        if (stepResults != null && !stepResults.isEmpty()) {
            attachmentBeans = new ArrayList<>();
            for (TestStepResult stepResult : stepResults) {
                attachmentBeans.addAll(createTestStepsResultAttachmentBeans(stepResult));
            }
        }

        return attachmentBeans;
    }

    /**
     * Keys of the issues linked inward to this test through the test-set link type, in link order;
     * null link ends are dropped.
     */
    private List<String> getTestTestSetKeys(final Issue test) {
        return Lists.newArrayList(Iterables.filter(Iterables.transform(issueLinkManager.getInwardIssueLinks(test, RavenIssueLinkType.TESTSET_TEST),
                new Function<Issue, String>() {
                    @Override
                    public String apply(@Nullable Issue testSet) {
                        return (testSet != null) ? testSet.getKey() : null;
                    }
                }), Predicates.notNull()));
    }

    /**
     * Resolves each run-level defect to a key. A defect with no app id is a local issue looked up
     * by id. One with an app id is looked up as a remote link, using its issue id as a string plus
     * the app id. Unresolved defects yield null and are filtered out, so the list can be shorter
     * than the defects found.
     */
    private List<String> getTesRunDefectKeys(final TestRun testRun) {
        return Lists.newArrayList(Iterables.filter(Iterables.transform(defectManager.findDefectsOfRun(testRun),
                new Function<TestRunDefect, String>() {
                    @Override
                    public String apply(@Nullable TestRunDefect defect) {
                        if (defect.getAppId() == null) {
                            Issue issue = issueManager.getIssueObject(defect.getDefectIssue());
                            if (issue != null) {
                                return issue.getKey();
                            }
                        } else {
                            RemoteIssueLinkBean2 remoteLink = remoteIssueService.getRemoteLinkBean(defect.getDefectIssue() + "", defect.getAppId());
                            if (remoteLink != null) {
                                return remoteLink.getKey();
                            }
                        }
                        return null;
                    }
                }), Predicates.notNull()));
    }

    /**
     * The test version is resolved from the run's stored version id and the test issue, so the
     * precondition keys follow the version recorded on the run.
     */
    private List<String> getPreConditionKeys(Issue test, final TestRun testRun) {
        final TestVersion testVersion = testVersionManager.getTestVersionForIssue(testRun.getTestVersionId(), test);
        return Lists.newArrayList(Iterables.filter(Iterables.transform(issueLinkManager.getOutwardPreCondLinkIssues(test, testVersion.getID()),
                new Function<Issue, String>() {
                    @Override
                    public String apply(Issue precondition) {
                        return precondition.getKey();
                    }
                }), Predicates.notNull()));
    }

    /**
     * Copies the ancestor requirements into a new list so that sorting leaves the service's
     * collection untouched. Keys compare as plain strings, so PRJ-10 sorts before PRJ-9.
     */
    private List<String> getRequirementKeys(Issue test) {
        //Sort requirements by key ascended
        List<Issue> requirements = new ArrayList<>(requirementService.getTestAncestorRequirements(test));
        Collections.sort(requirements, new Comparator<Issue>() {
            @Override
            public int compare(Issue o1, Issue o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });

        return Lists.newArrayList(Iterables.filter(Iterables.transform(requirements, new Function<Issue, String>() {
            @Override
            public String apply(Issue requirement) {
                return requirement.getKey();
            }
        }), Predicates.notNull()));
    }

    /**
     * Gathers the attachments of every step of the run's test version into a fresh list; this
     * feeds the step-attachments field.
     */
    private List<AttachmentBean> getAttachmentsFromStepTest(TestRun testRun) {
        List<AttachmentBean> allAttachments = new ArrayList<>();
        allAttachments.addAll(getStepTestAttachmentLinksFromTestRun(testRun));

        return allAttachments;
    }

    /**
     * Builds the bean for one stored step result and rejects null input with
     * IllegalArgumentException. Index, step text, data and expected result come from the memento
     * stored with the result when present. Otherwise they come from the linked step through
     * FunctionUtil, with 0 or an empty string as the default.
     */
    @Override
    public TestStepResultBean createTestStepResultBean(final TestStepResult tsr) {
        if (tsr == null) {
            throw new IllegalArgumentException("null tsr");
        }

        // A status code with no matching step status gives an empty name instead of failing.
        final String status = getStepStatusName(tsr.getStatus());
        // Step defects become issue keys; defects whose issue no longer loads are skipped.
        List<String> stepDefects = defectManager.findStepDefects(tsr).stream()
                .map(TestRunDefect::getDefectIssue)
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .map(Issue::getKey)
                .collect(Collectors.toList());
        final TestStep testStep = tsr.getTestStep();
        final Optional<TestStepMemento> memento = Optional.ofNullable(tsr.getTestStepMemento());
        final int index = memento.map(TestStepMemento::getIndex).orElseGet(() -> FunctionUtil.callFunctionOrDefault(testStep, TestStep::getIndex, 0));
        final String stepDesc = memento.map(TestStepMemento::getStep).orElseGet(() -> FunctionUtil.callFunctionOrDefault(testStep, TestStep::getStep, ""));
        final String data = memento.map(TestStepMemento::getData).orElseGet(() -> FunctionUtil.callFunctionOrDefault(testStep, TestStep::getData, ""));
        final String expectedResult = memento.map(TestStepMemento::getExpectedResult).orElseGet(() -> FunctionUtil.callFunctionOrDefault(testStep, TestStep::getExpectedResult, ""));
        // These are two separate lists: attachments added to this result, and attachments of the
        // step itself. The second is empty when the result has no step.
        List<AttachmentBean> testStepResultAttachments = createTestStepsResultAttachmentBeans(tsr);
        List<AttachmentBean> testStepAttachments = createStepAttachmentBeans(testStep);

        return new TestStepResultBean(tsr.getID(), index, stepDesc, data, expectedResult, status, tsr.getComment(), stepDefects, testStepAttachments, testStepResultAttachments, tsr.getActualResult());
    }

    /**
     * Reads attachments stored under the step result's id with the step-result entity type and
     * converts them with the attachment bean factory.
     */
    @Override
    public List<AttachmentBean> createTestStepsResultAttachmentBeans(final TestStepResult tsr) {
        final List attachments = attachmentService.getAttachments(tsr.getID(), AttachmentEntityType.TEST_STEP_RESULT);
        return attachmentBeanFactory.toBeans(attachments);
    }

    /**
     * Collects the defects raised on a run's steps as detailed beans, skipping data-driven runs
     * the same way getTestStepResultBean does. A defect is kept only when its issue loads and it
     * points back to a step result. Duplicates are removed by key, so a defect filed on two steps
     * appears once, with the index of the step result processed first.
     */
    private List<TestRunDefectBean> createTestStepResultDefects(final TestRun testRun) {
        if (testRun == null) {
            return Collections.emptyList();
        }

        // runs with a non-empty dataset get no step defects here
        final DatasetKey datasetKey = DatasetKey.of(testRun.getID(), DatasetEntityType.TEST_RUN);
        if (datasetManager.getDatasets(Collections.singleton(datasetKey)).find(datasetKey)
                .map(dataset -> DataDrivenTestChecks.isNotDataDriven(dataset.getRows()))
                .map(BooleanUtils::negate)
                .orElse(Boolean.FALSE)) {
            return Collections.emptyList();
        }

        final List<TestStepResult> testStepResults = testStepResultService.findResultsForRun(testRun);
        final List<TestRunDefectBean> defects = new ArrayList<TestRunDefectBean>();

        for (final TestStepResult testStepResult : testStepResults) {
            final List<TestRunDefect> testRunDefects = defectManager.findStepDefects(testStepResult);
            TestRunDefectBean bean = null;

            for (final TestRunDefect defect : testRunDefects) {
                final Issue defectIssue = issueManager.getIssueObject(defect.getDefectIssue());

                if (defectIssue != null) {
                    Integer stepIndex = null;
                    // The step index stays null when the defect's step result has no step, but the
                    // bean is still built and kept.
                    if (defect.getTestStepResult() != null) {
                        final TestStep testStep = defect.getTestStepResult().getTestStep();
                        if (testStep != null) {
                            stepIndex = testStep.getIndex();
                        }
                        // The link is Jira's base URL plus /browse/ plus the key, and the icon URL
                        // is null when the issue has no type.
                        bean = TestRunDefectBean.builder()
                                .withId(defectIssue.getId())
                                .withKey(defectIssue.getKey())
                                .withSummary(defectIssue.getSummary())
                                .withIconUrl(defectIssue.getIssueType() == null ? null : defectIssue.getIssueType().getCompleteIconUrl())
                                .withStatus(defectIssue.getStatus().getName())
                                .withUrl(jiraBaseUrls.baseUrl() + "/browse/" + defectIssue.getKey())
                                .withStep(stepIndex)
                                .build();
                        // Matching ignores case, so only the first bean for a key is kept and any
                        // later one is discarded.
                        if (!compareDefectsBean(defects, bean)) {
                            defects.add(bean);
                        }
                    }
                }
            }
        }

        // Returns a fresh copy of the accumulated list.
        return Lists.newArrayList(defects);
    }

    /*
        This method is responsible for comparing the defect bean by key. If there is a defect bean with the same key it returns true.
        */
    private boolean compareDefectsBean(List<TestRunDefectBean> defects, TestRunDefectBean beanToAdd) {
        for (TestRunDefectBean bean : defects) {
            if (bean.getKey().equalsIgnoreCase(beanToAdd.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * findStatus returns an Optional, and an id with no matching step status maps to an empty
     * name.
     */
    private String getStepStatusName(int status) {
        return stepStatusManager.findStatus(status).map(stepStatus -> stepStatus.getName()).orElse("");
    }

    /**
     * Names of the issue's fix versions in the order the issue returns them; a null issue gives an
     * empty list.
     */
    private List<String> getFixVersion(Issue issue) {
        List<String> fixVersionName = new ArrayList<String>();
        if (issue != null) {
            Collection<Version> fixVersions = issue.getFixVersions();
            for (Version ver : fixVersions) {
                fixVersionName.add(ver.getName());
            }
        }
        return fixVersionName;
    }

    /**
     * The issue is passed through validateExecutionIssue first, so the status-bar factory is
     * reached only after that call returns normally.
     */
    @Override
    public ExecStatusBarBean createTestExecStatusBean(final Issue execution) {
        issueTypeService.validateExecutionIssue(execution);
        return executionStatusBeanFactory.createStatusBar(execution);
    }

    /**
     * Public form of the run-attachment lookup, wrapped in a new ArrayList so callers get a list
     * they can modify.
     */
    @Override
    public List<AttachmentBean> createAttachmentBeans(TestRun testRun) {
        List<AttachmentBean> allAttachments = new ArrayList<>();
        allAttachments.addAll(createTestRunAttachmentBeans(testRun));

        return allAttachments;
    }

    /**
     * Shared by the evidence and attachment fields: reads attachments stored under the run's id
     * with the test-run entity type.
     */
    private List<AttachmentBean> createTestRunAttachmentBeans(TestRun testRun) {
        final List attachments = attachmentService.getAttachments(testRun.getID(), AttachmentEntityType.TEST_RUN);
        return attachmentBeanFactory.toBeans(attachments);
    }

    /**
     * A null step gives an empty list, which covers step results whose step reference is missing.
     */
    @Override
    public List<AttachmentBean> createStepAttachmentBeans(final TestStep testStep) {
        if (testStep == null) {
            return Collections.emptyList();
        }
        final List attachments = attachmentService.getAttachments(testStep.getID(), AttachmentEntityType.TEST_STEP);
        return attachmentBeanFactory.toBeans(attachments);
    }

    /**
     * Resolves the run's test version and lists that version's steps before collecting each step's
     * attachments in step order; a null run yields an empty list.
     */
    private List<AttachmentBean> getStepTestAttachmentLinksFromTestRun(final TestRun testRun) {
        final List<AttachmentBean> attachmentBeans = new ArrayList<AttachmentBean>();
        if (testRun != null) {
            final TestVersion testVersion = testVersionManager.getTestVersion(testRun.getTestVersionId(), testRun.getTestIssueId());
            final List<TestStep> testSteps = testStepService.getIssueTestSteps(issueManager.getIssueObject(testRun.getTestIssueId()), testVersion.getID());
            for (final TestStep step : testSteps) {
                attachmentBeans.addAll(createStepAttachmentBeans(step));
            }
        }
        return attachmentBeans;
    }

    /**
     * Converts every adapter in order, one bean each, with no filtering.
     */
    @Override
    public List<TestRunEntryBean> createTestRunEntryBean(final List<TestRunAdapter> adapters) {
        return adapters.stream().map(this::convertTestRunAdaptersToTestRunEntryBean).collect(Collectors.toList());
    }

    /**
     * Builds a full row from an adapter, loading every field regardless of builder flags, with a
     * fresh status bean per call because there is no shared map here. Revision and fix versions
     * come from the adapter's execution issue. Unlike the builder path, the user slot gets the
     * resolved assignee's key when it loads and the raw stored value otherwise.
     */
    @Override
    public TestRunEntryBean convertTestRunAdaptersToTestRunEntryBean(final TestRunAdapter adapters) {
        final Issue testIssue = adapters.getTest();
        final Issue execIssue = adapters.getTestExecution();
        TestRun testRun = adapters.getTestRun();
        final TestRunStatus testRunStatus = statusManager.getTestRunStatus(testRun.getStatus());
        final CustomField field = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION);
        final TestRunStatusBean status = new TestRunStatusBean(testRunStatus);
        final ApplicationUser executedBy = testRunManager.getUser(testRun);
        final ApplicationUser assignedTo = testRun.getUser() != null ? userManager.getUserByKey(testRun.getUser()) : null;
        final String username = Optional.ofNullable(testRun.getUser())
                .orElse("");
        final String revision = execIssue.getCustomFieldValue(field) != null ? (String) execIssue.getCustomFieldValue(field) : "";

        final List<String> fixVersions = getFixVersion(execIssue);

        return new TestRunEntryBean(
                execIssue,
                fixVersions,
                revision,
                assignedTo != null ? assignedTo.getDisplayName() : username,
                testRun.getStartDate(),
                testRun.getFinishDate(),
                getAttachmentsFromStepTest(testRun),
                status,
                createTestStepResultDefects(testRun),
                testRun.getComment() != null ? testRun.getComment() : "",
                testIssue.getKey(),
                getPreConditionKeys(testIssue, testRun),
                getRequirementKeys(testIssue),
                getTesRunDefectKeys(testRun),
                getEvidencesFromTestRun(testRun),
                getStepEvidencesFromTestRun(testRun),
                createAttachmentBeans(testRun),
                getTestTestSetKeys(testIssue),
                getTestStepResultBean(testRun),
                getTestExampleResultBean(testRun),
                getTestRunStatusBeans(testRun),
                executedBy != null ? executedBy.getDisplayName() : "",
                executedBy != null ? executedBy.getKey() : "",
                assignedTo != null ? assignedTo.getKey() : username,
                testRun.getRank()
        );
    }
}
