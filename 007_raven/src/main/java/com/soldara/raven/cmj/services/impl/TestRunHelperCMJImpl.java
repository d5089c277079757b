/*
 * Exports test runs and their dependent records into portable beans, and rebuilds them on a target
 * Jira instance through a migration import context. The get methods read runs, results, example
 * rows and steps, step mementos, iterations, custom-field mementos, defects, pre-conditions, time
 * tracking, test call mementos and evidence, and register referenced users and field options with
 * the export context as they go. The import methods create the matching entities and translate old
 * ids through two parts of the context: its issue-data lookup for Jira objects and its app mapping
 * context for this app's own entities. Many import methods record old-to-new id mappings that
 * later calls read, so callers must follow an order: test call mementos come first, with ancestors
 * before children. Test steps and iterations must come before step results, and results, example
 * steps and step results before evidence and defects; importResults returns the map that
 * importExamples takes.
 */
package com.soldara.raven.cmj.services.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.botronsoft.cmj.spi.configuration.AppMappingContext;
import com.botronsoft.cmj.spi.issue.IssueExportContext;
import com.botronsoft.cmj.spi.issue.IssueImportContext;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.activity.TestRunActivityManager;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.beans.MementoBeanFactory;
import com.soldara.raven.beans.PreConditionMementoBean;
import com.soldara.raven.beans.TestMementoBean;
import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.beans.TestRunCfMementoBean;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldMementoBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.DataCustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldOptionValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.OptionsValueBean;
import com.soldara.raven.beans.execution.ExampleStepBean;
import com.soldara.raven.beans.timetracking.TimeTrackingBean;
import com.soldara.raven.cmj.beans.testrun.ActivityItemCMJ;
import com.soldara.raven.cmj.beans.testrun.CustomFieldCMJ;
import com.soldara.raven.cmj.beans.testrun.ParametersCMJ;
import com.soldara.raven.cmj.beans.testrun.PreCondCMJ;
import com.soldara.raven.cmj.beans.testrun.TestCallMemCMJ;
import com.soldara.raven.cmj.beans.testrun.TestExampleStepCMJ;
import com.soldara.raven.cmj.beans.testrun.TestMementoCMJ;
import com.soldara.raven.cmj.beans.testrun.TestRunActivityCMJ;
import com.soldara.raven.cmj.beans.testrun.TestRunDefectCMJ;
import com.soldara.raven.cmj.beans.testrun.TestRunEvidenceCMJ;
import com.soldara.raven.cmj.beans.testrun.TestRunExamplesCMJ;
import com.soldara.raven.cmj.beans.testrun.TestRunIterationCMJ;
import com.soldara.raven.cmj.beans.testrun.TestRunRequirementsCMJ;
import com.soldara.raven.cmj.beans.testrun.TestRunResultCMJ;
import com.soldara.raven.cmj.beans.testrun.TestStepMementoCMJ;
import com.soldara.raven.cmj.beans.testrun.TestStepResultCMJ;
import com.soldara.raven.cmj.beans.testrun.TimeTrackingCMJ;
import com.soldara.raven.cmj.status.StatusMapping;
import com.soldara.raven.cmj.services.AttachmentFileService;
import com.soldara.raven.cmj.services.DatasetService;
import com.soldara.raven.cmj.services.TestRunHelperCMJ;
import com.soldara.raven.model.ActivityEntry;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.ScenarioType;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.PreCondResult;
import com.soldara.raven.model.TTWorklog;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestExampleStep;
import com.soldara.raven.model.TestMemento;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestRunRequirement;
import com.soldara.raven.model.TestRunResult;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.TimeTracking;
import com.soldara.raven.model.customfields.CustomFieldCategory;
import com.soldara.raven.model.customfields.CustomFieldMemento;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.OptionFieldOpt;
import com.soldara.raven.model.customfields.TestRunCfMemento;
import com.soldara.raven.model.customfields.TestRunCfValue;
import com.soldara.raven.model.modulartests.TestCallMemento;
import com.soldara.raven.model.parameterizedtests.ParamMemento;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.repository.AttachmentRepository;
import com.soldara.raven.repository.CustomFieldRepository;
import com.soldara.raven.repository.TestExampleResultRepository;
import com.soldara.raven.repository.TestExampleStepRepository;
import com.soldara.raven.repository.TestRunCfMementoRepository;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.repository.TestRunRequirementRepository;
import com.soldara.raven.repository.TestRunResultRepository;
import com.soldara.raven.repository.TestStepResultRepository;
import com.soldara.raven.repository.modulartests.TestCallMementoRepository;
import com.soldara.raven.repository.modulartests.TestCallRepository;
import com.soldara.raven.repository.parameterizedtests.ParamMementoRepository;
import com.soldara.raven.repository.parameterizedtests.TestRunIterationRepository;
import com.soldara.raven.repository.testrun.TestRunLookupParams;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;
import com.soldara.raven.service.MementoManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.TestRunCustomFieldConfigurationService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.timetracking.TestRunTimeTrackingManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.RavenCustomFieldUtil;
import com.soldara.raven.util.StepFieldEncoderDecoder;
import com.soldara.raven.util.UserUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.Entity;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no mutable state between calls: every field is a final collaborator. The id mappings that
 * tie one import call to the next live in the import context or, for results, in the map that
 * importResults returns.
 */
public class TestRunHelperCMJImpl implements TestRunHelperCMJ {

    private static final Logger log = LoggerFactory.getLogger(TestRunHelperCMJImpl.class);
    /**
     * Returned by lookupCalledIssueId when the called issue has no mapped id on the target, so a
     * test call memento is still created with -1 in place of the issue id.
     */
    private static final long NO_ENTITY_ID = -1;
    // Option id used when a pre-condition has no option type
    public static final long UNSET_ID = -1;
    private final TestRunManager testRunManager;
    private final TestRunIterationRepository testRunIterationRepository;
    private final TestRunResultRepository testRunResultRepository;
    private final TestExampleResultRepository testExampleResultRepository;
    private final TestRunRepository testRunRepository;
    private final IssueManager issueManager;
    private final MementoManager mementoManager;
    private final CustomFieldRepository customFieldRepository;
    private final TestRunCfMementoRepository testRunCfMementoRepository;
    private final TestRunActivityManager testRunActivityManager;
    private final RavenIssueTypeService issueTypeService;
    private final TestRunCustomFieldConfigurationService customFieldConfigurationService;
    private final OptionsManager optionsManager;
    private final TestRunTimeTrackingManager timeTrackingManager;
    private final WorklogManager worklogManager;
    private final UserManager userManager;
    private final TestExampleStepRepository testExampleStepRepository;
    private final TestStatusManager testStatusManager;
    private final TestRunRequirementRepository testRunRequirementRepository;
    private final RequirementService requirementService;
    private final AttachmentFileService attachmentFileService;
    private final AttachmentRepository attachmentRepository;
    private final TestStepResultRepository testStepResultRepository;
    private final TestCallMementoRepository testCallMementoRepository;
    private final ParamMementoRepository paramMementoRepository;
    private final TestCallRepository testCallRepository;

    /**
     * Only stores the collaborators; nothing is looked up or validated at construction.
     */
    public TestRunHelperCMJImpl(
            TestRunManager testRunManager,
            TestRunIterationRepository testRunIterationRepository,
            TestRunResultRepository testRunResultRepository,
            TestExampleResultRepository testExampleResultRepository,
            TestRunRepository testRunRepository,
            IssueManager issueManager,
            MementoManager mementoManager,
            CustomFieldRepository customFieldRepository,
            TestRunCfMementoRepository testRunCfMementoRepository,
            TestRunActivityManager testRunActivityManager,
            RavenIssueTypeService issueTypeService,
            OptionsManager optionsManager,
            TestRunCustomFieldConfigurationService customFieldConfigurationService,
            TestRunTimeTrackingManager timeTrackingManager,
            WorklogManager worklogManager,
            UserManager userManager,
            TestExampleStepRepository testExampleStepRepository,
            TestStatusManager testStatusManager,
            TestRunRequirementRepository testRunRequirementRepository,
            RequirementService requirementService,
            AttachmentFileService attachmentFileService,
            AttachmentRepository attachmentRepository,
            TestStepResultRepository testStepResultRepository,
            TestCallMementoRepository testCallMementoRepository,
            ParamMementoRepository paramMementoRepository,
            TestCallRepository testCallRepository) {
        this.testRunManager = testRunManager;
        this.testRunIterationRepository = testRunIterationRepository;
        this.testRunResultRepository = testRunResultRepository;
        this.testExampleResultRepository = testExampleResultRepository;
        this.testRunRepository = testRunRepository;
        this.issueManager = issueManager;
        this.mementoManager = mementoManager;
        this.customFieldRepository = customFieldRepository;
        this.testRunCfMementoRepository = testRunCfMementoRepository;
        this.testRunActivityManager = testRunActivityManager;
        this.issueTypeService = issueTypeService;
        this.optionsManager = optionsManager;
        this.customFieldConfigurationService = customFieldConfigurationService;
        this.userManager = userManager;
        this.timeTrackingManager = timeTrackingManager;
        this.worklogManager = worklogManager;
        this.testExampleStepRepository = testExampleStepRepository;
        this.testStatusManager = testStatusManager;
        this.testRunRequirementRepository = testRunRequirementRepository;
        this.requirementService = requirementService;
        this.attachmentFileService = attachmentFileService;
        this.attachmentRepository = attachmentRepository;
        this.testStepResultRepository = testStepResultRepository;
        this.testCallMementoRepository = testCallMementoRepository;
        this.paramMementoRepository = paramMementoRepository;
        this.testCallRepository = testCallRepository;
    }

    @Override
    public Set<TestRun> getTestRunsForIssues(Set<Long> issueIds) {
        // Null or empty input short-circuits to an empty set without touching the issue manager.
        if (Objects.isNull(issueIds) || issueIds.isEmpty()) {
            log.debug("No issues IDs provided for fetching related test runs.");
            return Collections.emptySet();
        }
        // Ids that no longer resolve to an issue are dropped, each remaining issue expands to its
        // runs, and null runs are filtered out before collecting into a set.
        return issueIds.stream()
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .flatMap(this::streamTestRunsForIssue)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Test issues yield their runs and test executions yield all the runs they hold. Any other
     * issue type returns null, which Stream.flatMap treats as an empty stream, so such issues add
     * nothing to the result.
     */
    private Stream<TestRun> streamTestRunsForIssue(Issue issue) {
        if (issueTypeService.isTest(issue)) {
            return testRunManager.getTestRunsForTest(issue).stream();
        } else if (issueTypeService.isTestExecution(issue)) {
            return testRunManager.getAllTestRunsForExecution(issue).stream();
        }
        return null;
    }

    @Override
    public TestVersion getTestVersion(TestRun testRun) {
        return testRunManager.getTestVersion(testRun);
    }

    @Override
    public List<TestRunRequirementsCMJ> getRequirementsForTestRun(int testRunId) {
        // Each stored requirement link carries the requirement issue id and a status.
        List<TestRunRequirement> requirements = testRunRequirementRepository.getByTestRunId(testRunId);

        if (requirements.isEmpty()) {
            log.debug("No requirements found for test run with ID: {}", testRunId);
            return Collections.emptyList();
        }

        // Links whose requirement issue no longer exists are mapped to null and filtered out, so
        // the export lists only requirements present on this instance. The key is exported next to
        // the id, so lookupIssue can match by key when the id has no mapping.
        return requirements.stream()
                .map(testRunRequirement -> {
                    Issue issue = issueManager.getIssueObject(testRunRequirement.getRequirementIssue());
                    if (Objects.isNull(issue)) {
                        return null;
                    }
                    return new TestRunRequirementsCMJ(
                            testRunRequirement.getStatus(),
                            testRunRequirement.getRequirementIssue(),
                            issue.getKey()
                    );
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public List<TestRunActivityCMJ> getActivities(TestRun testRun, IssueExportContext context) {
        List<ActivityEntry> activityEntries = testRunActivityManager.getActivityEntries(testRun, 0);

        if (activityEntries.isEmpty()) {
            log.debug("No activity entries found for test run with ID: {}", testRun.getID());
            return Collections.emptyList();
        }

        // The manager's list is reversed in place before mapping, so the export holds the entries
        // in the opposite order to the one getActivityEntries returns.
        Collections.reverse(activityEntries);
        // The created time is exported as epoch milliseconds; importActivity turns it back into a
        // Date.
        return activityEntries.stream()
                .map(activityEntry ->
                        new TestRunActivityCMJ(
                                activityEntry.getAction(),
                                activityEntry.getSubElement(),
                                collectAuthor(activityEntry.getAuthor(), context),
                                activityEntry.getCreated().getTime(),
                                getActivityItems(activityEntry)
                        )
                )
                .collect(Collectors.toList());
    }

    /**
     * Returns the author key unchanged whether or not a user exists for it. Only keys that resolve
     * to a user are registered with the reference collector, so blank or unknown authors export
     * without a user reference.
     */
    private String collectAuthor(String authorKey, IssueExportContext context) {

        if (StringUtils.isNotBlank(authorKey)) {
            ApplicationUser author = userManager.getUserByKey(authorKey);
            if (author != null) {
                context.getReferenceCollector().collectUser(authorKey, author);
            }
        }
        return authorKey;
    }

    @NotNull
    private List<ActivityItemCMJ> getActivityItems(ActivityEntry activityEntry) {
        // Items are read from the run repository by entry id, one query per activity entry.
        return testRunRepository.getActivityItems(activityEntry.getID()).stream()
                .map(activityItem -> new ActivityItemCMJ(
                        activityItem.getOldValue(),
                        activityItem.getNewValue(),
                        activityItem.getField()
                ))
                .collect(Collectors.toList());
    }

    @Override
    public List<TestRunExamplesCMJ> getExamples(TestRun testRun) {
        // Produces one bean per example result of the run, with that example's steps nested inside
        // it.
        return testExampleResultRepository.getByTestRun(testRun).stream()
                .map(this::toTestRunExample)
                .collect(Collectors.toList());
    }

    private TestRunExamplesCMJ toTestRunExample(TestExampleResult examples) {
        // The linked run result is optional. A missing link exports as a null result id, which
        // importExample later looks up in the result map and passes on as null.
        return new TestRunExamplesCMJ(
                Optional.ofNullable(examples.getTestRunResult()).map(Entity::getID).orElse(null),
                examples.getTestExampleRow(),
                examples.getTestExampleRank(),
                examples.getStatus(),
                examples.getDuration(),
                examples.getTestExampleTableIndex(),
                toExampleSteps(examples)
        );
    }

    private List<TestExampleStepCMJ> toExampleSteps(TestExampleResult testExampleResult) {
        // The steps come as an array from the entity and keep that array's order.
        return Stream.of(testExampleResult.getTestExampleSteps())
                .map(this::toExampleStep)
                .collect(Collectors.toList());
    }

    private TestExampleStepCMJ toExampleStep(TestExampleStep entity) {
        // The step status is exported by name rather than by id, resolved through the status
        // manager; toExampleStepBean maps the name back to a status on import.
        return new TestExampleStepCMJ(
                entity.getID(),
                entity.getType(),
                entity.getRank(),
                entity.getKeyword(),
                entity.getName(),
                entity.getDuration(),
                entity.getLogError(),
                testStatusManager.getStatusById(entity.getStatus()).getName()
        );
    }

    @Override
    public List<TestStepMementoCMJ> getTestSteps(TestRun testRun) {
        // Step mementos come from the memento manager, and each one is enriched with its stored
        // custom-field value.
        return mementoManager.getStepMementos(testRun)
                .stream()
                .map(this::toTestStep)
                .collect(Collectors.toList());
    }


    private TestStepMementoCMJ toTestStep(TestStepMemento entity) {

        // A step without a custom-field memento exports a null value, which importTestStep treats
        // as blank and skips.
        String value = customFieldRepository.findMementoByEntityId(entity.getID())
                .map(CustomFieldMemento::getValue)
                .orElse(null);
        // The source test step and test call memento references travel as raw ids; importTestStep
        // maps both to target ids.
        return new TestStepMementoCMJ(
                entity.getID(),
                entity.getIndex(),
                entity.getStep(),
                entity.getData(),
                entity.getExpectedResult(),
                Optional.ofNullable(entity.getTestStep()).map(Entity::getID).orElse(null),
                entity.getTestCallMementoId(),
                value
        );
    }

    @Override
    public List<TestRunResultCMJ> getResults(TestRun testRun) {
        // Results are exported with their own ids so that importResults can key its old-to-new map
        // on them.
        return testRunResultRepository.getByTestRun(testRun).stream()
                .map(this::toResult)
                .collect(Collectors.toList());
    }

    private TestRunResultCMJ toResult(TestRunResult entity) {
        return new TestRunResultCMJ(
                entity.getID(), entity.getTestResultName(), entity.getTestResultLog(),
                entity.getTestResultRank(), entity.getTestResultDuration(), entity.getTestResultStatus()
        );
    }

    @Override
    public List<TestRunIterationCMJ> getIterations(int id) {
        // Iterations are loaded by the run's integer id, and each one's parameters are fetched
        // separately in getParameters.
        return testRunIterationRepository.getByTestRunId(id).stream()
                .map(this::toIteration)
                .collect(Collectors.toList());
    }

    private TestRunIterationCMJ toIteration(TestRunIteration iteration) {
        List<ParametersCMJ> cmjParams = getParameters(iteration);
        return new TestRunIterationCMJ(
                iteration.getID(),
                iteration.getRank(),
                iteration.getStatus(),
                cmjParams
        );
    }

    private List<ParametersCMJ> getParameters(TestRunIteration iteration) {
        // Only the name and value are kept for each parameter; importIteration rebuilds each one
        // as a dataset parameter carrying the iteration's rank.
        return testRunIterationRepository.getParameters(iteration.getID()).stream()
                .map(param -> new ParametersCMJ(param.getName(), param.getValue()))
                .collect(Collectors.toList());
    }

    @Override
    public List<CustomFieldCMJ> getCustomFieldMementos(int testRunId, IssueExportContext context) {
        return testRunCfMementoRepository.getByTestRunId(testRunId).stream()
                .map(memento -> toCustomFieldMemento(memento, context))
                .collect(Collectors.toList());
    }

    private CustomFieldCMJ toCustomFieldMemento(TestRunCfMemento memento, IssueExportContext context) {
        // Values are read by memento id; an empty list means the field was stored without a value.
        List<String> values = testRunCfMementoRepository.getValues(memento.getID()).stream()
                .map(TestRunCfValue::getValue)
                .collect(Collectors.toList());

        // For user-picker fields only the first value is treated as a user key and registered with
        // the reference collector, so that importDataField can map it to the target user.
        if (memento.getType() == CustomFieldType2.USER_PICKER && !values.isEmpty()) {
            context.getReferenceCollector().collectUser(values.get(0), userManager.getUserByKey(values.get(0)));
        }

        // The type travels in its JSON form, and the exported values are plain strings whatever
        // the field category.
        return new CustomFieldCMJ(
                memento.getFieldId(), memento.getName(),
                memento.getType().toJsonValue(), memento.getRequired(),
                memento.getRank(), values
        );
    }

    @Override
    public Map<String, TestRunCfMementoBean> createCustomFieldMementoBeans(
            List<CustomFieldBean> cfBeans, TestRun testRun) {
        // Only the fields that the configuration service keeps for this run become memento beans.
        // The result is keyed by field id, and two beans with the same field id would make
        // Collectors.toMap throw IllegalStateException.
        return customFieldConfigurationService.filterForRun(testRun, cfBeans).stream()
                .map(bean -> MementoBeanFactory.createCustomFieldMementoBean(testRun, bean))
                .collect(Collectors.toMap(TestRunCfMementoBean::getFieldId, bean -> bean));
    }

    @Override
    public void importCustomFieldMemento(
            TestRunCfMementoBean mementoBean, CustomFieldCMJ customField,
            CustomFieldBean fieldBean, IssueImportContext context) {
        // Values are saved against the created memento, so when creation yields nothing, none of
        // the field's values are imported.
        Optional<TestRunCfMemento> memento = testRunCfMementoRepository.create(mementoBean);

        if (!memento.isPresent()) {
            log.warn("Could not create test run custom field memento {}", memento);
            return;
        }

        importCustomFieldByCategory(customField, fieldBean, context, memento.get());
    }

    private void importCustomFieldByCategory(
            CustomFieldCMJ customField, CustomFieldBean fieldBean,
            IssueImportContext context, TestRunCfMemento memento) {
        // DATA-category types store a single text value; every other category is handled as
        // options.
        if (memento.getType().getCategory() == CustomFieldCategory.DATA) {
            importDataField(customField, fieldBean, context, memento);
            return;
        }

        importOptionField(customField, fieldBean, memento);
    }

    private void importOptionField(CustomFieldCMJ customField, CustomFieldBean fieldBean, TestRunCfMemento memento) {
        // The memento's field id must parse as a long; otherwise Long.parseLong throws
        // NumberFormatException out of this import.
        List<FieldOptionValueBean> options = customFieldRepository.getFieldOptions(
                        Long.parseLong(memento.getFieldId())).stream()
                .map(fieldOpt -> toFieldOption(customField, fieldOpt))
                .collect(Collectors.toList());

        OptionsValueBean valueBean = new OptionsValueBean(memento.getID(), fieldBean, options);

        testRunCfMementoRepository.saveValue(memento, valueBean);
    }

    private static FieldOptionValueBean toFieldOption(CustomFieldCMJ customField, OptionFieldOpt fieldOpt) {
        // An option is marked selected when its value text appears among the exported values. For
        // example, exported values [High] against target options High and Low give High selected
        // and Low not selected.
        return new FieldOptionValueBean(
                fieldOpt.getID(), fieldOpt.getValue(),
                customField.getValues().contains(fieldOpt.getValue())
        );
    }

    private void importDataField(CustomFieldCMJ customField, CustomFieldBean fieldBean, IssueImportContext context,
                                 TestRunCfMemento memento) {
        // Only the first exported value is used; an empty list or a null first entry becomes the
        // empty string.
        String value = firstValue(customField.getValues());
        if (memento.getType() == CustomFieldType2.USER_PICKER) {
            // Exported user keys are translated to the target user's key; an unknown user leaves
            // the value as the empty string.
            value = context.getReferenceLookup().lookupUser(value).map(ApplicationUser::getKey).orElse("");
        }
        DataCustomFieldValueBean dataBean = new DataCustomFieldValueBean(-1, fieldBean, value);
        testRunCfMementoRepository.saveValue(memento, dataBean);
    }

    private String firstValue(List<String> values) {
        if (values.isEmpty()) {
            return "";
        }
        return Optional.ofNullable(values.get(0)).orElse("");
    }

    @Override
    public List<TestRunDefectCMJ> getDefects(int testRunID) {
        // Defects are read by the run's integer id.
        return testRunRepository.getDefects(testRunID).stream()
                .map(this::toDefect)
                .collect(Collectors.toList());
    }

    private TestRunDefectCMJ toDefect(TestRunDefect defect) {
        // A null step result means the defect hangs off the run itself; importDefect uses that
        // null to choose between a run-level link and a step-level link.
        return new TestRunDefectCMJ(
                defect.getDefectIssue(),
                Optional.ofNullable(defect.getTestStepResult()).map(Entity::getID).orElse(null),
                defect.getAppId()
        );
    }

    @Override
    public List<PreCondCMJ> getPreConditions(int testRunId, IssueExportContext context) {
        return testRunRepository.getPreConditionResults(testRunId).stream()
                .map(result -> toPreCondition(result, context))
                .collect(Collectors.toList());
    }

    private PreCondCMJ toPreCondition(PreCondResult result, IssueExportContext context) {
        // The pre-condition issue is looked up by the key stored in the result, and it may no
        // longer exist.
        MutableIssue issue = issueManager.getIssueObject(result.getKey());
        // An option id is only sought when the issue exists. A found option is registered with the
        // reference collector under the string form of its id, so import can look it up by the
        // same string.
        Optional<Long> optionId = Optional.ofNullable(issue)
                .flatMap(mutableIssue -> mementoManager.getPreConditionOptionId(mutableIssue, result));
        optionId.ifPresent(id -> context.getReferenceCollector()
                .collectFieldOption(String.valueOf(id), optionsManager.findByOptionId(id)));
        // A missing issue exports a null id and falls back to the stored key. A missing option
        // exports UNSET_ID, which resolveOptionType turns into TestType.NONE.
        return new PreCondCMJ(
                Optional.ofNullable(issue).map(Issue::getId).orElse(null),
                Optional.ofNullable(issue).map(Issue::getKey).orElse(result.getKey()),
                result.getSummary(), result.getConditions(), result.getType(), result.getRank(),
                optionId.orElse(UNSET_ID)
        );
    }

    @Override
    public TimeTrackingCMJ getTimeTracking(TestRun testRun) {
        // A run without time tracking exports null, and importTimeTracking then creates none.
        return Optional.ofNullable(testRun.getTimeTracking())
                .map(this::toTimeTracking)
                .orElse(null);
    }

    private TimeTrackingCMJ toTimeTracking(TimeTracking entity) {
        return new TimeTrackingCMJ(
                entity.getElapsedTime(),
                entity.getStartDate(),
                getWorklogIds(entity)
        );
    }

    private List<Long> getWorklogIds(TimeTracking entity) {
        // A null worklog array exports as an empty list rather than null.
        TTWorklog[] worklogs = entity.getWorklogs();
        if (worklogs == null) {
            return Collections.emptyList();
        }
        return Arrays.stream(worklogs)
                .map(TTWorklog::getWorkLogId)
                .collect(Collectors.toList());
    }

    @Override
    public List<TestCallMemCMJ> getTestCalls(int testRunId) {
        // Each memento exports its own id, the test call id (null when there is none), the called
        // issue id and the ancestor memento id; importTestCallMemento translates or records all
        // four.
        return testCallMementoRepository.getByTestRunId(testRunId)
                .stream()
                .map(memento ->
                        new TestCallMemCMJ(
                                memento.getID(),
                                getTestCallId(memento),
                                memento.getCalledIssueId(),
                                memento.getAncestorTestCallMemId()
                        ))
                .collect(Collectors.toList());
    }

    private Integer getTestCallId(TestCallMemento memento) {
        return Optional.ofNullable(memento.getTestCall())
                .map(Entity::getID)
                .orElse(null);
    }

    @Override
    public DatasetRestBean getDataset(int id, DatasetService datasetService) {
        // The dataset is keyed by the run id and the TEST_RUN entity type; a run without a dataset
        // exports null.
        return datasetService.getDataset(DatasetKey.of(id, DatasetEntityType.TEST_RUN)).orElse(null);

    }

    @Override
    public List<TestStepResultCMJ> getStepResults(TestRun testRun) {
        // The run and the step memento are read without null checks, while the test step and
        // iteration are optional and export as null. importStepResult resolves the memento id
        // through the mapping recorded by importTestStep.
        return testStepResultRepository.getByTestRun(testRun).stream()
                .map(result -> new TestStepResultCMJ(result.getID(),
                        result.getTestRun().getID(),
                        getStepId(result),
                        result.getTestStepMemento().getID(),
                        result.getStatus(),
                        result.getComment(),
                        result.getActualResult(),
                        getIterationId(result)))
                .collect(Collectors.toList());
    }

    private Long getIterationId(TestStepResult result) {
        return Optional.ofNullable(result.getTestRunIteration())
                .map(TestRunIteration::getID)
                .orElse(null);
    }

    private Integer getStepId(TestStepResult result) {
        return Optional.ofNullable(result.getTestStep())
                .map(Entity::getID)
                .orElse(null);
    }

    @Override
    public Pair<TestRun, Boolean> findOrCreateTestRun(long testExecutionIssueId, long testIssueId, int testVersionId, String revisionHash) {
        // The lookup params take the test issue id before the execution issue id, the reverse of
        // this method's signature, and likewise the revision hash before the version id.
        TestRunLookupParams params = new TestRunLookupParams(testIssueId, testExecutionIssueId, revisionHash, testVersionId);
        // The pair is passed through unchanged from the repository.
        return testRunRepository.findOrCreate(params);
    }

    @Override
    public void importActivities(TestRun testRun, List<TestRunActivityCMJ> activities, IssueImportContext context) {
        if (Objects.isNull(activities) || activities.isEmpty()) {
            log.debug("No activities provided for test run with id {}", testRun.getID());
            return;
        }
        // Activities are created one by one in list order, and each keeps its exported creation
        // time.
        activities.forEach(activityRest -> importActivity(testRun, activityRest, context));
    }

    @Override
    public void importDataset(TestRun testRun,
                              DatasetRestBean datasetRest,
                              DatasetService datasetService,
                              IssueImportContext issueContext) {
        if (Objects.isNull(datasetRest)) {
            log.debug("No dataset provided for test run with id {}", testRun.getID());
        }
        // The dataset is stored under the new run's id with the TEST_RUN entity type, the same
        // form of key that getDataset exports from.
        datasetService.importDataset(datasetRest, DatasetKey.of(testRun.getID(), DatasetEntityType.TEST_RUN),
                issueContext);
    }

    @Override
    public Optional<TestMemento> createTestMemento(TestRun testRun, TestMementoCMJ testMemento) {
        // The memento needs the target test issue's key, so a run whose test issue cannot be found
        // gets no memento.
        Issue issue = issueManager.getIssueObject(testRun.getTestIssueId());
        if (issue == null) {
            log.error("Test of test run with id {} is not available", testRun.getID());
            return Optional.empty();
        }

        // A non-null scenario type marks a Cucumber test and selects the constructor that stores
        // the scenario type and Cucumber value. Any other type uses the kind derived from its
        // legacy name, plus the generic definition.
        ScenarioType cucumberType = toCucumberType(testMemento.getType(), testMemento.getCucumberType());
        TestMementoBean memento = cucumberType != null
                ? new TestMementoBean(testMemento.getType(), issue.getKey(), testMemento.getSummary(), cucumberType,
                        testMemento.getCucumberValue())
                : new TestMementoBean(testMemento.getType(), TestType.getKindByLegacyName(testMemento.getType()), issue.getKey(),
                        testMemento.getSummary(), testMemento.getGeneric());
        // ofNullable turns a null from the repository into an empty result.
        return Optional.ofNullable(testRunRepository.createTestMemento(testRun, memento));
    }

    private ScenarioType toCucumberType(String type, String cucumberType) {
        // Returns null for every type other than Cucumber, which is what sends createTestMemento
        // to the non-Cucumber constructor.
        if (!Objects.equals(type, TestType.CUCUMBER.getTypeName())) {
            return null;
        }
        // The two known names are matched literally before the method falls back to
        // ScenarioType.forName for anything else.
        if (StringUtils.equals("SCENARIO_OUTLINE", cucumberType)) {
            return ScenarioType.SCENARIO_OUTLINE;
        }
        if (StringUtils.equals("SCENARIO", cucumberType)) {
            return ScenarioType.SCENARIO;
        }
        return ScenarioType.forName(cucumberType);
    }

    private void importActivity(TestRun testRun, TestRunActivityCMJ activity, IssueImportContext context) {
        // Only the field, old value and new value are carried over into each item bean.
        List<TestRunActivityItemBean> activityItems = activity.getItems().stream()
                .map(item -> new TestRunActivityItemBean(item.getField(), item.getOldValue(), item.getNewValue()))
                .collect(Collectors.toList());
        // An author that cannot be mapped to a target user falls back to the currently logged-in
        // user, so the entry still gets an author.
        ApplicationUser user = context.getReferenceLookup().lookupUser(activity.getAuthor())
                .orElseGet(UserUtil::getLoggedInUser);
        // The action string must match a TestRunActivityType constant name exactly. Otherwise
        // valueOf throws IllegalArgumentException, which propagates out of importActivities and
        // stops the remaining activities of this run.
        ActivityEntry activityEntry = testRunActivityManager.createActivityEntry(
                user,
                testRun,
                TestRunActivityType.valueOf(activity.getAction()),
                activity.getSubElement(),
                new Date(activity.getCreated()),
                activityItems
        );
        // A null entry is only logged; the next activity is still imported.
        if (Objects.isNull(activityEntry)) {
            log.error("Failed to create activity entry for test run with id {}", testRun.getID());
        }
    }

    @Override
    public void importPreConditions(TestRun testRun, List<PreCondCMJ> preConditions, IssueImportContext context) {
        if (Objects.isNull(preConditions) || preConditions.isEmpty()) {
            log.debug("No pre-condition mementos provided for test run with id {}", testRun.getID());
            return;
        }
        preConditions.forEach(preCondition -> importPreCondition(testRun, preCondition, context));
    }

    private void importPreCondition(TestRun testRun, PreCondCMJ preCondition, IssueImportContext context) {
        // The issue is resolved by mapped id, then by key, then by old id, and the last two routes
        // also require a pre-condition issue type.
        Optional<Issue> issueOpt = lookupIssue(preCondition.getIssueId(), preCondition.getIssueKey(), issueTypeService::isPreCondition, context);
        if (!issueOpt.isPresent()) {
            log.error("Pre-condition issue with key {} not found or not a valid pre-condition type for test run with id {}", preCondition.getIssueKey(), testRun.getID());
        }
        // Unlike a requirement, a missing pre-condition issue does not stop the import: the
        // memento is still created with the exported key and a null issue.
        Issue issue = issueOpt.isPresent() ? issueOpt.get() : null;
        String issueKey = issue != null ? issue.getKey() : preCondition.getIssueKey();

        PreConditionMementoBean preConditionMemento = new PreConditionMementoBean(
                issueKey,
                preCondition.getSummary(),
                resolveOptionType(preCondition.getOptionTypeId(), context),
                preCondition.getType(),
                preCondition.getConditions()
        );

        // The exported rank is passed separately so the pre-conditions keep their order on the
        // target run.
        testRunRepository.createPreConditionMemento(testRun.getID(), preConditionMemento, preCondition.getRank());
    }

    private TestType resolveOptionType(long optionId, IssueImportContext context) {
        // UNSET_ID marks a pre-condition exported without an option, so no lookup is attempted.
        if (optionId == UNSET_ID) {
            return TestType.NONE;
        }
        // The option is looked up by the same string form of its id that toPreCondition collected.
        Optional<Option> optionOpt = context.getReferenceLookup().lookupFieldOption(String.valueOf(optionId));
        if (!optionOpt.isPresent()) {
            log.error("Option with ID {} not found for pre-condition memento", optionId);
            return TestType.NONE;
        }
        // The target option's id, not the exported one, is converted to a TestType.
        return TestType.forValue(optionOpt.get().getOptionId());
    }

    private Optional<Issue> lookupIssue(
            Long cmjIssueId,
            String cmjIssueKey,
            Predicate<Issue> predicateIsExpectedType,
            IssueImportContext context) {
        // A mapped issue id is used as is: it is returned without the type check. A mapped id
        // whose issue is gone yields empty instead of falling through to the key.
        Optional<Long> mappedId = context.getIssueDataLookup().lookupIssueId(cmjIssueId);
        if (mappedId.isPresent()) {
            return Optional.ofNullable(issueManager.getIssueObject(mappedId.get()));
        }
        // Without a mapping, an issue with the same key on the target is accepted if it has the
        // expected type.
        MutableIssue issue = issueManager.getIssueObject(cmjIssueKey);
        if (issue != null && predicateIsExpectedType.test(issue)) {
            return Optional.of(issue);
        }
        // As a last resort the old id is tried directly, but only when that issue also carries the
        // exported key and the expected type, so an unrelated issue that reuses the id is not
        // picked.
        Issue issueById = issueManager.getIssueObject(cmjIssueId);
        if (issueById != null && issueById.getKey().equals(cmjIssueKey) && predicateIsExpectedType.test(issueById)) {
            return Optional.of(issueById);
        }
        return Optional.empty();
    }

    @Override
    public void importRequirements(
            TestRun testRun,
            List<TestRunRequirementsCMJ> requirements,
            IssueImportContext context) {
        if (Objects.isNull(requirements) || requirements.isEmpty()) {
            log.debug("No test run requirements provided for test run with id {}", testRun.getID());
            return;
        }
        requirements.forEach(requirement -> importRequirement(testRun, requirement, context));
    }

    private void importRequirement(TestRun testRun, TestRunRequirementsCMJ requirement, IssueImportContext context) {
        // Requirements use the same three-step lookup as pre-conditions, checking for a
        // requirement issue instead.
        Optional<Issue> issue = lookupIssue(requirement.getRequirementId(), requirement.getRequirementKey(),
                requirementService::isRequirementIssue, context);
        // Unlike a pre-condition, an unresolved requirement is skipped entirely.
        if (!issue.isPresent()) {
            log.error("Mapped Requirement Issue for ID {} not found", requirement.getRequirementId());
            return;
        }

        // The target issue id and the exported status are stored; a null result is only logged.
        TestRunRequirement testRunRequirement = testRunRequirementRepository.create(testRun.getID(),
                issue.get().getId(), requirement.getStatus());
        if (Objects.isNull(testRunRequirement)) {
            log.error("Failed to create test run requirement for test run with id {}", testRun.getID());
        }
    }

    @Override
    public void importTimeTracking(TestRun newTestRun, TimeTrackingCMJ timeTracking, IssueImportContext context) {
        if (Objects.isNull(timeTracking)) {
            log.debug("No time tracking data provided for test run with id {}", newTestRun.getID());
            return;
        }

        // Old worklog ids are translated through the issue-data lookup. Ids without a target
        // worklog are dropped, and the set removes duplicates; for example, old ids [5, 6] with
        // only 5 mapped to 105 leave {105}.
        Set<Long> worklogIds = timeTracking.getWorkLogIds().stream()
                .map(oldId -> context.getIssueDataLookup().lookupWorklogId(oldId))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());

        // The task time spent is recomputed from the target worklogs instead of being copied: with
        // {105} logging 3600 it is 3600, and with no mapped worklogs it is 0.
        long taskTimeSpent = worklogManager.getWorklogsForIds(worklogIds).stream().mapToLong(Worklog::getTimeSpent).sum();

        // The start time and elapsed time are taken as exported.
        TimeTrackingBean bean = new TimeTrackingBean(
                timeTracking.getStartTime(),
                timeTracking.getElapsedTime(),
                taskTimeSpent);

        Optional<TimeTracking> importedTT = timeTrackingManager.create(newTestRun, bean);
        if (!importedTT.isPresent()) {
            log.error("Failed to create time tracking for test run with id {}", newTestRun.getID());
            return;
        }

        // Each mapped worklog is attached only after the time tracking exists, since addWorklog
        // needs its id.
        worklogIds.forEach(workLogId ->
                timeTrackingManager.addWorklog(importedTT.get().getID(), workLogId)
        );
    }

    @Override
    public Map<Integer, TestRunResult> importResults(
            TestRun newTestRun,
            List<TestRunResultCMJ> results,
            IssueImportContext context) {
        if (Objects.isNull(results) || results.isEmpty()) {
            log.debug("No test run results provided for test run with id {}", newTestRun.getID());
            return Collections.emptyMap();
        }

        // Results are created in ascending rank order. Collectors.toMap calls importResult for
        // every element, so if two exported results share an id, both are created and the map
        // keeps the one that came later in rank order.
        final Map<Integer, TestRunResult> oldResultIdToNewResultMap = results.stream()
                .sorted(Comparator.comparingInt(TestRunResultCMJ::getRank))
                .collect(Collectors.toMap(TestRunResultCMJ::getId,
                        r -> importResult(context, newTestRun, r),
                        (existing, replacement) -> replacement,
                        HashMap::new));

        // Each old result id is recorded against its new id so that evidence attached to a result
        // can be re-attached through lookupEvidenceEntityId.
        recordResultMappings(oldResultIdToNewResultMap, context);
        return oldResultIdToNewResultMap;
    }

    private TestRunResult importResult(IssueImportContext context, TestRun newTestRun, TestRunResultCMJ result) {
        // The status is translated through StatusMapping with the import context; the rank, name,
        // log and duration are copied.
        return testRunResultRepository.create(
                result.getRank(),
                result.getName(),
                result.getLog(),
                result.getDuration(),
                newTestRun,
                StatusMapping.toStatusId(context, result.getStatus())
        );
    }

    @Override
    public void importExamples(TestRun newTestRun,
                               List<TestRunExamplesCMJ> examples,
                               Map<Integer, TestRunResult> oldResultIdToNewResultMap,
                               IssueImportContext context) {
        if (Objects.isNull(examples) || examples.isEmpty()) {
            log.debug("No test run examples provided for test run with id {}", newTestRun.getID());
            return;
        }
        // Examples are created in ascending rank order; the incoming list itself is left unsorted.
        examples.stream()
                .sorted(Comparator.comparingInt(TestRunExamplesCMJ::getRank))
                .forEach(example -> importExample(newTestRun, example, oldResultIdToNewResultMap, context));
    }

    private void importExample(TestRun testRun, TestRunExamplesCMJ example, Map<Integer,
            TestRunResult> oldResultIdToNewResultMap, IssueImportContext context) {
        // The result link is resolved through the map from importResults; a result id that is null
        // or absent from the map passes null as the result.
        TestExampleResult newExample = testExampleResultRepository.create(
                example.getTableIndex(),
                example.getRank(),
                example.getTestExampleRow(),
                testRun,
                oldResultIdToNewResultMap.get(example.getTestRunResultId()),
                StatusMapping.toStatusId(context, example.getStatus()),
                example.getDuration()
        );

        // A failed example stops here, so its steps are not imported and their mappings are not
        // recorded.
        if (Objects.isNull(newExample)) {
            log.error("Failed to create test example result for test run with id {}", testRun.getID());
            return;
        }
        importExampleSteps(testRun.getID(), newExample, example.getSteps(), context);
    }

    private void importExampleSteps(int testRunId, TestExampleResult testExampleResult,
                                    List<TestExampleStepCMJ> steps, IssueImportContext context) {
        if (Objects.isNull(steps) || steps.isEmpty()) {
            log.debug("No test example steps provided for test example result with id {}", testExampleResult);
            return;
        }

        // Beans are keyed by exported step id; a duplicate id makes Collectors.toMap throw
        // IllegalStateException and aborts this example's steps.
        final Map<Integer, ExampleStepBean> exampleStepBeans = steps.stream()
                .collect(Collectors.toMap(
                        TestExampleStepCMJ::getId,
                        exampleStepRest -> toExampleStepBean(exampleStepRest, context)
                ));

        // All steps are created in one call, which returns each created step against the bean it
        // came from.
        final Map<ExampleStepBean, TestExampleStep> exampleStepBeanTestExampleStepMap = testExampleStepRepository.createSteps(
                testRunId,
                testExampleResult,
                exampleStepBeans.values()
        );

        // Mappings are recorded before the count check, so steps that were created stay resolvable
        // for evidence even when others failed.
        recordExampleStepMappings(exampleStepBeans, exampleStepBeanTestExampleStepMap, context);

        // A size mismatch means some beans got no created step; this is only logged.
        if (exampleStepBeanTestExampleStepMap.size() != exampleStepBeans.size()) {
            log.error("Failed to create all test example steps for test example result with id {}. Expected: {}, Created: {}",
                    testExampleResult.getID(), exampleStepBeans.size(), exampleStepBeanTestExampleStepMap.size());
        }

    }

    private ExampleStepBean toExampleStepBean(TestExampleStepCMJ exampleStepRest, IssueImportContext context) {
        ExampleStepBean exampleStepBean = new ExampleStepBean();
        exampleStepBean.setDuration(exampleStepRest.getDuration());
        exampleStepBean.setKeyword(exampleStepRest.getKeyword());
        exampleStepBean.setErrorMessage(exampleStepRest.getLog());
        exampleStepBean.setName(exampleStepRest.getName());
        exampleStepBean.setRank(exampleStepRest.getRank());

        // The exported status name is first translated through the status mapping under
        // test-run-status-mapping-key; without a mapping the exported name is used as is.
        Optional<String> statusName = context.getAppMappingContext()
                .lookupMapping("test-run-status-mapping-key", exampleStepRest.getStatusName());
        // The resolved name must exist in the status manager, and the value stored is the found
        // status's own name.
        Optional<TestRunStatus> status = Optional.ofNullable(testStatusManager
                .findStatusByName(statusName.orElseGet(exampleStepRest::getStatusName)));

        if (status.isPresent()) {
            exampleStepBean.setStatus(status.get().getName());
        } else {
            log.error("Test run status '{}' not found for step '{}'. Defaulting to TODO status.",
                    exampleStepRest.getStatusName(), exampleStepRest.getName());
            exampleStepBean.setStatus(NativeTestRunStatus.TODO.getName());
        }

        exampleStepBean.setType(exampleStepRest.getType());
        return exampleStepBean;
    }

    private void recordExampleStepMappings(Map<Integer, ExampleStepBean> exampleStepBeans,
                                           Map<ExampleStepBean, TestExampleStep> exampleStepBeanTestExampleStepMap,
                                           IssueImportContext context) {
        AppMappingContext appMappingContext = context.getAppMappingContext();
        // Uses the bean-to-step map from createSteps to record each exported step id against its
        // new id. The key is test-run-example-step-mapping-key, which lookupEvidenceEntityId reads
        // for TEST_EXAMPLE_STEP evidence.
        exampleStepBeans.forEach((stepId, bean) -> {
            TestExampleStep testExampleStep = exampleStepBeanTestExampleStepMap.get(bean);
            if (testExampleStep != null) {
                appMappingContext.recordMapping("test-run-example-step-mapping-key",
                        Long.valueOf(stepId), Long.valueOf(testExampleStep.getID()));
            } else {
                log.warn("No TestExampleStep found for ExampleStepBean with stepId {}", stepId);
            }
        });
    }

    private void recordResultMappings(Map<Integer, TestRunResult> oldResultIdToNewResultMap,
                                      IssueImportContext context) {
        // Both ids are recorded as Long, matching the Long lookup in lookupMappedId.
        oldResultIdToNewResultMap.forEach((oldId, result) ->
                context.getAppMappingContext().recordMapping("test-run-results-mapping-key",
                        Long.valueOf(oldId), Long.valueOf(result.getID())));
    }

    @Override
    public List<TestRunEvidenceCMJ> getEvidence(TestRun testRun,
                                                Map<AttachmentEntityType, Set<Integer>> entityIdsPerType,
                                                IssueExportContext context) {
        // Attachments for every entity type and id set are merged and sorted by id, so the export
        // order does not depend on the map's iteration order.
        return entityIdsPerType.entrySet().stream()
                .flatMap(this::getAttachments)
                .sorted(Comparator.comparing(Entity::getID))
                .map(attachment -> {
                    // The file is exported as a side effect before the bean is built; a failed
                    // export is logged and the evidence bean is still returned.
                    exportAttachment(attachment);
                    return toEvidence(attachment, context);
                })
                .collect(Collectors.toList());
    }

    private Stream<Attachment> getAttachments(Map.Entry<AttachmentEntityType, Set<Integer>> attachmentEntry) {
        return attachmentRepository.getAttachments(attachmentEntry.getValue(), attachmentEntry.getKey()).stream();
    }

    private void exportAttachment(Attachment attachment) {
        // The owning issue is loaded from the attachment's issue id and passed to the file service
        // together with the attachment id and file name.
        MutableIssue issue = issueManager.getIssueObject(Long.valueOf(attachment.getIssueId()));
        try {
            attachmentFileService.exportFile(attachment.getID(), attachment.getFileName(), issue);
        } catch (IOException e) {
            log.error("Error exporting attachment {}: {}", attachment.getID(), e.getMessage());
        }
    }

    private TestRunEvidenceCMJ toEvidence(Attachment attachment, IssueExportContext context) {
        // The author is registered with the reference collector by user name, not key, and
        // importEvidence later maps it back to a name.
        context.getReferenceCollector().collectUser(attachment.getAuthor(), userManager.getUserByName(attachment.getAuthor()));
        return TestRunEvidenceCMJ.builder()
                .withId(attachment.getID())
                .withEntityId(attachment.getEntityId())
                .withType(attachment.getType())
                .withIssueId(attachment.getIssueId())
                .withFilename(attachment.getFileName())
                .withFileSize(attachment.getFileSize())
                .withMimeType(attachment.getMimeType())
                .withAuthor(attachment.getAuthor())
                .withCreated(attachment.getCreated())
                .build();
    }

    @Override
    public void importEvidence(TestRun testRun, List<TestRunEvidenceCMJ> evidence, IssueImportContext context) {
        evidence.forEach(e -> {
            // orElse evaluates its argument eagerly, so the test execution issue and its creator
            // are read for every item, whether or not the author maps.
            Issue testExecution = issueManager.getIssueObject(testRun.getTestExecIssue());
            // An author unknown on the target is replaced by the name of the execution issue's
            // creator.
            String author = lookupEvidenceAuthor(e, context)
                    .orElse(testExecution.getCreator().getName());
            Optional<Pair<Integer, Integer>> pair = resolveEvidenceEntity(e, testRun, context);
            // Returning from the lambda skips only this item; the remaining evidence is still
            // imported.
            if (!pair.isPresent()) {
                log.error("No entity found for evidence id {} and filename {}", e.getId(), e.getFilename());
                return;
            }
            importAttachment(e, pair.get(), testExecution, author);
            log.debug("Evidence created and imported successfully, evidence name {} and test run id {} .", e.getFilename(), testRun.getID());
        });
    }

    private void importAttachment(TestRunEvidenceCMJ e, Pair<Integer, Integer> pair,
                                  Issue testExecution, String author) {
        try {
            // The pair supplies the target entity id as key and the entity type ordinal as value,
            // in that order.
            Attachment attachment = attachmentRepository.create(pair.getKey(),
                    pair.getValue(),
                    testExecution.getId(),
                    e.getFilename(),
                    e.getFileSize(),
                    e.getMimeType(),
                    author,
                    e.getCreated());

            // The file is copied only after the record exists, since importFile receives the new
            // attachment.
            attachmentFileService.importFile(e.getId(), attachment, testExecution);
        } catch (Exception err) {
            log.error("Error importing attachment {}: {}", e.getId(), err.getMessage());
        }
    }

    private Optional<Pair<Integer, Integer>> resolveEvidenceEntity(TestRunEvidenceCMJ e, TestRun testRun,
                                                                   IssueImportContext context) {
        // The entity type comes from the exported ordinal, and the entity id is resolved through
        // the mapping for that type; a type that cannot be resolved yields empty.
        AttachmentEntityType type = getEvidenceType(e);
        return lookupEvidenceEntityId(testRun, e, type, context)
                .map(id -> Pair.of(id, type.ordinal()));
    }

    private Optional<String> lookupEvidenceAuthor(TestRunEvidenceCMJ e, IssueImportContext context) {
        return context.getReferenceLookup().lookupUser(e.getAuthor()).map(ApplicationUser::getName);
    }

    private Optional<Integer> lookupEvidenceEntityId(TestRun testRun, TestRunEvidenceCMJ e,
                                                     AttachmentEntityType type, IssueImportContext context) {
        // Step-result, example-step and run-result evidence depend on mappings recorded by
        // importStepResult, importExampleSteps and importResults, so those must run before this.
        switch (type) {
            case TEST_EXAMPLE_STEP:
                return lookupMappedId(e, "test-run-example-step-mapping-key", context);
            case TEST_STEP_RESULT:
                return lookupMappedId(e, "raven-test-step-result", context);
            case TEST_RUN_RESULT:
                return lookupMappedId(e, "test-run-results-mapping-key", context);
            // Evidence on the run itself needs no mapping and uses the new run's id.
            case TEST_RUN:
                return Optional.of(testRun.getID());
            // Any other entity type yields empty, so its evidence is skipped with an error log.
            default:
                return Optional.empty();
        }
    }

    private static Optional<Integer> lookupMappedId(TestRunEvidenceCMJ e, String mappingKey, IssueImportContext context) {
        // The entity id is looked up as a Long, matching how those mappings were recorded, and the
        // mapped value is narrowed to an int.
        return context.getAppMappingContext().lookupMapping(mappingKey, Long.valueOf(e.getEntityId())).map(Long::intValue);
    }

    private AttachmentEntityType getEvidenceType(TestRunEvidenceCMJ e) {
        // The exported type is the enum ordinal, so AttachmentEntityType constants must keep the same
        // order on both instances; an ordinal outside the range throws
        // ArrayIndexOutOfBoundsException.
        return AttachmentEntityType.values()[e.getType()];
    }

    @Override
    public void importTestStep(TestRun testRun, TestStepMementoCMJ oldTestStepMemento, IssueImportContext context) {
        // The action, data and expected result are copied. The source test step and test call
        // memento ids are translated, and each becomes null when no mapping exists.
        TestStepMemento newTestStep = testStepResultRepository.createTestStepMemento(
                oldTestStepMemento.getIndex(),
                oldTestStepMemento.getAction(),
                oldTestStepMemento.getData(),
                oldTestStepMemento.getResult(),
                lookupTestStepId(context, oldTestStepMemento.getTestStepId()),
                testRun.getID(),
                lookupTestCallMementoId(context, oldTestStepMemento.getTestCallMementoId())
        );

        // Recorded with string keys, which lookupTestStepMementoId uses when importStepResult
        // resolves the memento of a step result.
        context.getAppMappingContext().recordMapping("raven-test-step-memento",
                String.valueOf(oldTestStepMemento.getId()),
                String.valueOf(newTestStep.getID()));

        // Blank field values, including the null from steps that had no custom-field memento,
        // create no custom-field memento.
        if (StringUtils.isNotBlank(oldTestStepMemento.getFieldValue())) {
            // The stored string is parsed into field values, remapped to target ids and serialised
            // back. When either the parse or the serialisation gives an empty result, only an
            // error is logged.
            Optional<FieldValuesBean> fieldValuesBean = RavenCustomFieldUtil.mapToFieldValuesBean(oldTestStepMemento.getFieldValue());
            Optional<String> fieldValuesString = fieldValuesBean
                    .map(oldFieldBean -> importFieldValues(context, testRun, oldFieldBean))
                    .flatMap(RavenCustomFieldUtil::map);
            if (fieldValuesString.isPresent()) {
                // The new memento points at the new step memento's id.
                CustomFieldMementoBean customFieldMementoBean = new CustomFieldMementoBean(
                        -1, newTestStep.getID(), fieldValuesString.get(), 0);
                customFieldRepository.createMemento(customFieldMementoBean);
            } else {
                log.error("CMJ: failed to map to custom field memento to new values");
            }
        }
    }

    private FieldValuesBean importFieldValues(IssueImportContext context, TestRun testRun,
                                              FieldValuesBean oldFieldBean) {
        // The entity id is a test step id, translated the same way as the step memento's own test
        // step reference.
        int newEntityId = remapEntityId(context, oldFieldBean);

        List<CustomFieldValueBean> newFields = oldFieldBean.getFields().stream()
                .map(fieldValue -> importFieldValue(context, fieldValue, newEntityId))
                .collect(Collectors.toList());
        // The rank and attachments are kept, while the test issue and test version are taken from
        // the new run instead of the exported bean.
        return new FieldValuesBean(newEntityId, oldFieldBean.getRank(), testRun.getTestIssueId(),
                newFields, oldFieldBean.getAttachments(), testRun.getTestVersionId());
    }

    private CustomFieldValueBean importFieldValue(IssueImportContext context, CustomFieldValueBean oldFieldValue,
                                                  int newEntityId) {
        // Mutates the exported bean in place and returns the same object, so the caller's list
        // holds the remapped values.
        oldFieldValue.setEntityId(newEntityId);
        CustomFieldBean customField = oldFieldValue.getCustomField();

        // The project id is translated through the reference lookup by its string form; an
        // unmapped project keeps the old id.
        long projectId = context.getReferenceLookup()
                .lookupProject(String.valueOf(customField.getProjectId()))
                .map(Project::getId)
                .orElseGet(() -> {
                    log.error("CMJ: It was not possible to find the project with old id {}", customField.getProjectId());
                    return customField.getProjectId();
                });
        try {
            customField.setProjectId(projectId);
            // NATIVE fields carry an encoded id that includes the project, so they are re-encoded
            // with the new project id; other fields take the id mapped under RavenStepCustomField.
            if (customField.getType() == CustomFieldType2.NATIVE) {
                remapStepFieldId(customField, projectId);
            } else {
                remapCustomFieldId(context, customField);
            }
            // Option-category fields also get their option ids replaced by the target ids of
            // options with the same value.
            if (customField.getType().getCategory() == CustomFieldCategory.OPTION) {
                remapOptionIds(oldFieldValue);
            }
            // Multi-line text and native field values are cast to wiki beans and their links are
            // rewritten, with remapXrayAttachmentIds running before remapAttachmentIds.
            if (customField.getType() == CustomFieldType2.MULTI_LINE_TEXT || customField.getType() == CustomFieldType2.NATIVE) {
                remapXrayAttachmentIds(oldFieldValue, context);
                remapAttachmentIds(oldFieldValue, context);
            }
        } catch (NumberFormatException e) {
            log.error("CMJ: Failed parsing project id {}", customField.getId());
        }
        return oldFieldValue;
    }

    /**
     * Remaps attachment IDs in wiki text data in the format <code>attachment/&lt; attachmentID &gt;/&lt; attachmentID &gt;_</code>
     * to reference the corresponding attachments in the target JIRA instance.
     *
     * @param customFieldValueBean The bean containing the field value with attachment references.
     * @param context The import context used to resolve the mapped attachment IDs.
     */
    public void remapAttachmentIds(CustomFieldValueBean customFieldValueBean, IssueImportContext context) {
        // Only the first captured id is looked up. The format has two placeholders, so both path
        // segments become the new id; for example, attachment/12/12_ with 12 mapped to 40 becomes
        // attachment/40/40_.
        replaceAttachmentLinks(customFieldValueBean, context,
                Pattern.compile("attachment\\/(\\d+)\\/(\\d+)_"),
                this::lookupJiraAttachmentId,
                "attachment/%s/%s_");
    }

    /**
     * Remaps XRAY attachment IDs in wiki text data in the format <code>raven/attachment/&lt; attachmentID &gt;/</code>
     * to reference the corresponding attachments in the target JIRA instance.
     *
     * @param customFieldValueBean The bean containing the field value with XRAY attachment references.
     * @param context The import context used to resolve the mapped attachment IDs.
     */
    public void remapXrayAttachmentIds(CustomFieldValueBean customFieldValueBean, IssueImportContext context) {
        // The mapped id replaces the single path segment, so raven/attachment/7/ with 7 mapped to
        // 30 becomes raven/attachment/30/.
        replaceAttachmentLinks(customFieldValueBean, context,
                Pattern.compile("raven\\/attachment\\/(\\d+)\\/"),
                this::lookupXrayAttachmentId,
                "raven/attachment/%s/");
    }

    /**
     * Resolves the mapped attachment ID using the issue data lookup mechanism.
     *
     * @param oldId The original attachment ID from the source instance.
     * @param context The import context used to perform the lookup.
     * @return An {@code Optional} containing the mapped attachment ID as a {@link String},
     *         or {@code Optional.empty()} if no mapping is found.
     */
    private Optional<String> lookupJiraAttachmentId(String oldId, IssueImportContext context) {
        // The captured group holds only digits, but a run of digits beyond a long's range throws
        // NumberFormatException, which importFieldValue catches.
        Long oldIdLong = Long.parseLong(oldId);
        return context.getIssueDataLookup()
                .lookupAttachmentId(oldIdLong)
                .map(Objects::toString);
    }

    /**
     * Resolves the mapped XRAY attachment ID using the application mapping context.
     *
     * @param oldId The original XRAY attachment ID from the source instance.
     * @param context The import context used to perform the lookup.
     * @return An {@code Optional} containing the mapped attachment ID as a {@link String},
     *         or {@code Optional.empty()} if no mapping is found.
     */
    private Optional<String> lookupXrayAttachmentId(String oldId, IssueImportContext context) {
        // Old ids are looked up as strings under raven-xray-attachment, and the mapped value is
        // inserted as returned.
        return context.getAppMappingContext()
                .lookupMapping("raven-xray-attachment", oldId);
    }

    /**
     * Replaces all matched attachment IDs in the custom field's rendered text with their corresponding
     * IDs mapped for the target instance, using the provided pattern and lookup logic.
     *
     * @param customFieldValueBean The custom field bean whose rendered text is to be updated.
     * @param context The import context used to resolve the mapped IDs.
     * @param pattern The regex {@code Pattern} used to match attachment or XRAY references.
     * @param idLookup A function that resolves the old ID to a new one using the provided {@link IssueImportContext}.
     * @param replacementFormat A format string (with one or two {@code %s} placeholders) used to rebuild the link with the mapped ID.
     */
    private void replaceAttachmentLinks(
            CustomFieldValueBean customFieldValueBean,
            IssueImportContext context,
            Pattern pattern,
            BiFunction<String, IssueImportContext, Optional<String>> idLookup,
            String replacementFormat) {
        boolean modified = false;
        // The value must be a WikiFieldBean; any other bean type throws ClassCastException on this
        // cast.
        WikiFieldBean wiki = (WikiFieldBean) customFieldValueBean.getValue();
        String text = wiki.getRendered();
        Matcher matcher = pattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        // A match without a mapping is left as it was: no replacement is appended for it, so the
        // next appendReplacement or appendTail copies it verbatim.
        while (matcher.find()) {
            String oldId = matcher.group(1);
            Optional<String> newId = idLookup.apply(oldId, context);
            if (newId.isPresent()) {
                String replacement;
                // The format decides how many times the new id is inserted: a format containing
                // %s/%s gets it twice, any other format once.
                if (replacementFormat.contains("%s/%s")) {
                    replacement = String.format(replacementFormat, newId.get(), newId.get());
                } else {
                    replacement = String.format(replacementFormat, newId.get());
                }
                // quoteReplacement stops dollar signs or backslashes in the replacement from being
                // read as group references.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
                modified = true;
            } else {
                log.warn("No mapped attachment id found for field in custom field memento value.");
            }
        }
        // When nothing was replaced, the rendered text is left untouched and the buffer is
        // discarded. When something was replaced, appendTail adds the text after the last match
        // before the result is stored.
        if (modified) {
            matcher.appendTail(sb);
            wiki.setRendered(sb.toString());
        }
    }

    private void remapCustomFieldId(IssueImportContext context, CustomFieldBean customField) {
        try {
            // A missing mapping leaves the exported id in place and only logs a warning.
            Optional<String> id = context.getAppMappingContext().lookupMapping("RavenStepCustomField", customField.getId());
            if (!id.isPresent()) {
                log.warn("No mapped id found for field in custom field memento value. A Merge/Reset message may appear on the Test Run");
            }
            id.ifPresent(customField::setId);
        } catch (NumberFormatException e) {
            log.error("Failed parsing custom field id {}", customField.getId());
        }
    }

    private void remapOptionIds(CustomFieldValueBean customFieldValueBean) {
        // A value that is not an OptionsValueBean yields an empty list, so no option is remapped.
        List<FieldOptionValueBean> options = Optional.ofNullable(customFieldValueBean)
                .filter(bean -> bean instanceof OptionsValueBean)
                .map(OptionsValueBean.class::cast)
                .map(OptionsValueBean::getOptions)
                .orElseGet(() -> {
                    log.error("Cast error: customFieldValueBean is not an optionValueBean");
                    return Collections.emptyList();
                });

        // The target options of the field are indexed by value; two options sharing a value make
        // Collectors.toMap throw IllegalStateException.
        Map<String, Integer> optionValue2Ids = customFieldRepository.getFieldOptions(customFieldValueBean.getCustomField().getIdNumeric()).stream()
                .collect(Collectors.toMap(OptionFieldOpt::getValue, Entity::getID));
        options.forEach(optionBean -> remapOptionId(optionBean, optionValue2Ids));
    }

    private void remapOptionId(FieldOptionValueBean optionRest, Map<String, Integer> optionValue2Ids) {
        // Options whose value has no match on the target keep their exported id.
        Optional.ofNullable(optionValue2Ids.get(optionRest.getValue()))
                .ifPresent(optionRest::setId);
    }

    private void remapStepFieldId(CustomFieldBean customField, long projectId) {
        // An id that does not decode leaves the field id unchanged; otherwise the decoded id and
        // field type are re-encoded with the new project id.
        StepFieldEncoderDecoder.decode(customField.getId())
                .map(parts -> StepFieldEncoderDecoder.customEncode(parts.getId(), parts.getFieldType(), projectId))
                .ifPresent(customField::setId);
    }

    private int remapEntityId(IssueImportContext context, FieldValuesBean oldFieldBean) {
        // Falls back to the exported entity id when the test step has no mapping, so a step
        // missing on the target keeps its old id rather than failing the import.
        return Optional.ofNullable(lookupTestStepId(context, oldFieldBean.getEntityId()))
                .orElseGet(() -> {
                    log.warn("CMJ: it was not possible to find step with id {} (it was probably deleted)", oldFieldBean.getEntityId());
                    return oldFieldBean.getEntityId();
                });
    }

    private Long lookupTestCallMementoId(IssueImportContext context, Long oldId) {
        // A null id gives null, and an unmapped id also gives null rather than the old id.
        if (oldId == null) {
            return null;
        }
        // Reads the string-keyed mapping that importTestCallMemento records.
        return context.getAppMappingContext().lookupMapping("raven-test-call-memento", String.valueOf(oldId))
                .map(Long::valueOf)
                .orElse(null);
    }

    private Integer lookupTestStepId(IssueImportContext context, Integer oldId) {
        if (oldId == null) {
            return null;
        }
        // Reads raven-test-step with string keys and converts the mapped value to an Integer; a
        // null or unmapped id gives null.
        return context.getAppMappingContext().lookupMapping("raven-test-step", String.valueOf(oldId))
                .map(Integer::valueOf)
                .orElse(null);
    }

    private Integer lookupTestStepResultId(IssueImportContext context, Integer oldId) {
        if (oldId == null) {
            return null;
        }
        // Unlike most lookups here, this key is read with a Long, the same form in which
        // importStepResult records it.
        return context.getAppMappingContext().lookupMapping("raven-test-step-result", Long.valueOf(oldId))
                .map(Long::intValue)
                .orElse(null);
    }

    @Override
    public void importTestCallMemento(TestCallMemCMJ testCallMem, int testRunId, IssueImportContext context) {
        // The called issue, test call and ancestor are translated first. The new memento's id is
        // recorded only when creation succeeds, and later test steps and child mementos depend on
        // that record.
        testCallMementoRepository.create(
                testRunId,
                lookupCalledIssueId(context, testCallMem.getCalledIssueId()),
                lookupTestCallId(context, testCallMem.getTestCallId()),
                lookupAncestorTestCall(context, testCallMem.getAncestor())
        ).ifPresent(memento ->
                context.getAppMappingContext().recordMapping(
                        "raven-test-call-memento", String.valueOf(testCallMem.getId()), String.valueOf(memento.getID())));
    }

    private long lookupCalledIssueId(IssueImportContext context, long issueId) {
        // An issue without a mapping becomes NO_ENTITY_ID, so the memento is still created.
        return context.getIssueDataLookup().lookupIssueId(issueId).orElse(NO_ENTITY_ID);
    }

    private Long lookupTestCallId(IssueImportContext context, Integer testCallId) {
        if (testCallId == null) {
            return null;
        }
        // The mapped id is confirmed to exist in the test call repository before it is used; a
        // mapping to a test call that cannot be found yields null, as if it were unmapped.
        Optional<Long> newTestCallId = context.getAppMappingContext().lookupMapping("raven-test-call", String.valueOf(testCallId))
                .map(Long::valueOf)
                .flatMap(testCallRepository::findById)
                .map(Entity::getID)
                .map(Integer::longValue);
        if (!newTestCallId.isPresent()) {
            log.error("CMJ: It was not possible to get the test call with id {}", testCallId);
        }
        return newTestCallId.orElse(null);
    }

    private TestCallMemento lookupAncestorTestCall(IssueImportContext context, Long oldAncestorId) {
        if (oldAncestorId == null) {
            return null;
        }
        // Ancestors resolve only through mementos that have already been imported. A parent must
        // therefore be imported before its children, otherwise the child gets a null ancestor.
        Optional<TestCallMemento> mappedAncestor = context.getAppMappingContext().lookupMapping("raven-test-call-memento",
                        String.valueOf(oldAncestorId))
                .map(Long::valueOf)
                .flatMap(testCallMementoRepository::findById);
        if (!mappedAncestor.isPresent()) {
            log.error("CMJ: It was not possible to get the ancestor with id {}", oldAncestorId);
        }
        return mappedAncestor.orElse(null);
    }

    @Override
    public void importIteration(TestRun newTestRun, TestRunIterationCMJ oldIteration,
                                IssueImportContext context) {
        // Every parameter is tagged with the iteration's rank.
        List<DatasetParameter> datasetParameters = oldIteration.getParameters().stream()
                .map(parametersREST -> new DatasetParameter(
                        parametersREST.getName(),
                        parametersREST.getValue(),
                        oldIteration.getRank())
                ).collect(Collectors.toList());

        // Parameters whose memento cannot be created are dropped without a log, so the iteration
        // can end up with fewer parameters than were exported.
        List<ParamMemento> paramMementos = datasetParameters.stream()
                .map(paramMementoRepository::create)
                .filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());

        // The exported status is mapped to a target status id through the import context.
        int status = StatusMapping.toStatusId(context, oldIteration.getStatus());

        Optional<TestRunIteration> iteration = testRunIterationRepository.create(newTestRun.getID(), paramMementos, status, oldIteration.getRank());
        // Recorded with Long keys, matching lookupTestRunIterationId, so that step results can
        // point at the new iteration.
        iteration.ifPresent(testRunIteration -> context.getAppMappingContext().recordMapping("raven-test-run-iteration",
                Long.valueOf(oldIteration.getId()),
                Long.valueOf(testRunIteration.getID())));
    }

    @Override
    public void importStepResult(TestRun newTestRun, TestStepResultCMJ resultCMJ, IssueImportContext context) {

        // The memento must have been imported by importTestStep and must still exist; a miss at
        // either point skips the result.
        Optional<TestStepMemento> optTestStepMemento =
                lookupTestStepMementoId(context, resultCMJ.getTestStepMementoId()).flatMap(testStepResultRepository::findMemento);

        if (!optTestStepMemento.isPresent()) {
            log.error("CMJ: Test step memento with id {} does not exist, so it won''t be created the step result",
                    resultCMJ.getTestStepMementoId());
            return;
        }

        // Step statuses use toStepStatusId, unlike the run-level toStatusId used for iterations,
        // results and examples.
        TestStepResult stepResult = testStepResultRepository.create(
                optTestStepMemento.get(),
                StatusMapping.toStepStatusId(context, resultCMJ.getStatus()),
                resultCMJ.getComment(),
                resultCMJ.getActualResult(),
                lookupTestRunIterationId(context, resultCMJ.getIterationId())
        );
        // Recorded under raven-test-step-result with Long keys, which evidence and step-level
        // defects read later.
        context.getAppMappingContext().recordMapping(
                "raven-test-step-result", Long.valueOf(resultCMJ.getId()), Long.valueOf(stepResult.getID()));
    }

    private Optional<Integer> lookupTestStepMementoId(IssueImportContext context, int testStepMementoId) {
        // Mapped values come back as strings and are parsed with Integer.valueOf.
        return context.getAppMappingContext().lookupMapping("raven-test-step-memento", String.valueOf(testStepMementoId))
                .map(Integer::valueOf);
    }

    private Long lookupTestRunIterationId(IssueImportContext context, Long oldIdIteration) {
        if (oldIdIteration == null) {
            return null;
        }
        // An iteration without a mapping yields null, so the result is stored without an
        // iteration.
        return context.getAppMappingContext().lookupMapping("raven-test-run-iteration", oldIdIteration)
                .orElse(null);
    }

    @Override
    public void importDefect(TestRun newTestRun, TestRunDefectCMJ oldDefect, IssueImportContext context) {
        // The defect issue must already exist on the target; without a mapped id nothing is
        // linked.
        Optional<Long> defectIssueId = context.getIssueDataLookup().lookupIssueId(oldDefect.getDefectId());
        if (!defectIssueId.isPresent()) {
            log.error("CMJ: The defect issue is not present on the target instance");
            return;
        }

        // A step result id in the export marks a step-level defect; otherwise the defect is linked
        // to the run.
        if (oldDefect.getTestStepResultId() != null) {
            importDefectToStepResult(newTestRun, oldDefect, defectIssueId.get(), context);
            return;
        }

        linkDefect(newTestRun, defectIssueId.get());
    }

    private void importDefectToStepResult(TestRun newTestRun, TestRunDefectCMJ oldDefect, long defectIssueId,
                                          IssueImportContext context) {
        // The step result must have been recorded by importStepResult; otherwise the defect is
        // dropped with an error log.
        Integer stepResultId = lookupTestStepResultId(context, oldDefect.getTestStepResultId());
        if (stepResultId == null) {
            log.error("CMJ: Can not associate the defect to the test step result, because it was not found: " +
                            "new test run {}, test step result {}",
                    newTestRun.getID(), oldDefect.getTestStepResultId());
            return;
        }
        testStepResultRepository.addDefect(stepResultId, defectIssueId);
    }

    private void linkDefect(TestRun testRunCreated, long defectId) {
        // Links the target defect issue to the new run by their ids.
        testRunRepository.addDefect(testRunCreated.getID(), defectId);
    }


}
