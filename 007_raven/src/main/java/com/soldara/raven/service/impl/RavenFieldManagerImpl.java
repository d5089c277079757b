/*
 * Manages custom fields of tests for Jira projects: it lists field definitions per project and
 * entity, reads and writes the values of test steps and test runs, keeps value snapshots
 * (mementos), renders values with wiki renderers, and compares value sets. Project-level calls
 * turn a Project into ProjectFields through a FieldEntity and then into beans through
 * CustomFieldBeanFactory. Per-type work (create, update, import, render, preprocess, compare) is
 * handed to the field's CustomFieldType2, its category or its value handler, always with the
 * shared fieldTypeHelper. Step reads go through StepFieldLoader and TestStepValueProvider, and run
 * reads go through TestRunCfMementoRepository. Most write paths return an OperationResult that
 * carries the first failure met, so a stream of per-field updates stops at the first failed one.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.wiki.WikiRendererFactory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.appmigration.beans.test.MigrationCustomFieldSingleValueBean;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.FieldMappingBean;
import com.soldara.raven.beans.FieldMatchBean;
import com.soldara.raven.beans.ImportStepBean;
import com.soldara.raven.beans.InternalTestStepValueBean;
import com.soldara.raven.beans.TestRunCfMementoBean;
import com.soldara.raven.beans.TestStepAttachmentBean;
import com.soldara.raven.beans.TestStepFieldValuesBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldMementoBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.beans.customfields.FieldOptionMappingBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.ImportFieldValueBean;
import com.soldara.raven.beans.customfields.NativeUpdateBean;
import com.soldara.raven.beans.customfields.ProjectFields;
import com.soldara.raven.beans.customfields.StepValueRenderBean;
import com.soldara.raven.beans.customfields.TestRunValueRenderBean;
import com.soldara.raven.beans.customfields.UpdateRankBean;
import com.soldara.raven.beans.customfields.UpdateValueBean;
import com.soldara.raven.beans.customfields.ValueCompareBean;
import com.soldara.raven.beans.customfields.ValueRenderBean;
import com.soldara.raven.beans.customfields.ValueWithStep;
import com.soldara.raven.beans.customfields.rest.DataFieldBean;
import com.soldara.raven.beans.customfields.rest.TestRunCustomFieldBean;
import com.soldara.raven.beans.customfields.rest.TestStepCustomFieldBean;
import com.soldara.raven.beans.modulartests.TestCallBean;
import com.soldara.raven.beans.modulartests.factory.TestStepCallBeanFactory;
import com.soldara.raven.customfield.converter.FieldValueConverter;
import com.soldara.raven.customfield.bean.CustomFieldValue2;
import com.soldara.raven.dao.TestStepDAO;
import com.soldara.raven.dao.bean.StepKey;
import com.soldara.raven.dao.bean.StepGroup;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.customfields.CustomFieldCategory;
import com.soldara.raven.model.customfields.CustomFieldMemento;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.Field;
import com.soldara.raven.model.customfields.FieldConfig2;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.FieldExtCfg;
import com.soldara.raven.model.customfields.NativeField;
import com.soldara.raven.model.customfields.StepFieldDefinition;
import com.soldara.raven.model.customfields.TestRunCfMemento;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.repository.CustomFieldRepository;
import com.soldara.raven.repository.TestRunCfMementoRepository;
import com.soldara.raven.repository.TestStepRepository;
import com.soldara.raven.rest.api.attachment.beans.AttachmentBeanFactory;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamValuesRestBean;
import com.soldara.raven.service.CustomFieldBeanFactory;
import com.soldara.raven.service.FieldTypeHelper;
import com.soldara.raven.service.FieldTypeMatcher;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RavenTestRunWikiRendererService;
import com.soldara.raven.service.StepEditDialogAttachmentHelper;
import com.soldara.raven.service.TestRunCustomFieldConfigurationService;
import com.soldara.raven.service.TestStepValueProvider;
import com.soldara.raven.service.modulartests.ModularTestsManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.CollectorsUtils;
import com.soldara.raven.util.DateUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.RavenCustomFieldUtil;
import com.soldara.raven.util.RavenOptional;
import com.soldara.raven.util.StepFieldEncoderDecoder;
import com.soldara.raven.util.teststepcustomfield.TestStepCustomFieldCompatibilityUtil;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.Entity;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state besides the injected collaborators, so one instance can serve every
 * caller; the nested StepFieldLoader binds one issue, version and field set for the length of a
 * single load.
 */
public class RavenFieldManagerImpl  implements RavenFieldManager {

    private static final String LOG_ENTRY_FORMAT = "[{0}:{1}]";
    private static final Logger LOG = LoggerFactory.getLogger(RavenFieldManagerImpl.class);
    private static final String GREY_COLOR = "#C1C7D0";

    /**
     * MessageFormat pattern: each quoted '{' and '}' yields a literal brace, so the output is Jira
     * wiki colour markup around the text, and {0} is replaced by an issue key, e.g. key T-7 gives
     * "{color:#C1C7D0} This step was calling test issue T-7 (possibly downgraded){color}".
     */
    public static final String DOWNGRADED_CALL_MESSAGE = "'{'color:" + GREY_COLOR + "'}' This step was calling test issue {0} (possibly downgraded)'{'color'}'";

    private final CustomFieldRepository customFieldRepository;
    private final TestStepRepository testStepRepository;
    private final FieldTypeHelper fieldTypeHelper;
    private final CustomFieldBeanFactory customFieldBeanFactory;
    private final IssueManager issueManager;
    private final AttachmentBeanFactory attachmentBeanFactory;
    private final ProjectManager projectManager;
    private final RavenIssueTypeService issueTypeService;
    private final RavenTestRunWikiRendererService wikiRendererService;
    private final TestRunCfMementoRepository testRunCfMementoRepository;
    private final FieldTypeMatcher fieldTypeMatcher;
    private final StepEditDialogAttachmentHelper attachmentHelper;
    private final TestStepDAO testStepDao;
    private final TestStepValueProvider testStepValueProvider;
    private final ModularTestsManager modularTestsManager;
    private final TestStepCallBeanFactory testStepCallBeanFactory;
    private final I18nHelper i18nHelper;
    private final TestVersionManager testVersionManager;

    /**
     * Only stores the collaborators; no lookups happen at construction, all of them are made when
     * the methods run.
     */
    public RavenFieldManagerImpl(
        CustomFieldRepository customFieldRepository,
        TestStepRepository testStepRepository,
        FieldTypeHelper fieldTypeHelper,
        CustomFieldBeanFactory customFieldBeanFactory,
        IssueManager issueManager,
        AttachmentBeanFactory attachmentBeanFactory,
        ProjectManager projectManager,
        RavenIssueTypeService issueTypeService,
        RavenTestRunWikiRendererService wikiRendererService,
        TestRunCfMementoRepository testRunCfMementoRepository,
        FieldTypeMatcher fieldTypeMatcher,
        StepEditDialogAttachmentHelper attachmentHelper,
        TestStepDAO testStepDao,
        TestStepValueProvider testStepValueProvider,
        ModularTestsManager modularTestsManager,
        TestStepCallBeanFactory testStepCallBeanFactory,
        I18nHelper i18nHelper,
        TestVersionManager testVersionManager
    ) {
        this.customFieldRepository = customFieldRepository;
        this.testStepRepository = testStepRepository;
        this.fieldTypeHelper = fieldTypeHelper;
        this.customFieldBeanFactory = customFieldBeanFactory;
        this.issueManager = issueManager;
        this.attachmentBeanFactory = attachmentBeanFactory;
        this.projectManager = projectManager;
        this.issueTypeService = issueTypeService;
        this.wikiRendererService = wikiRendererService;
        this.testRunCfMementoRepository = testRunCfMementoRepository;
        this.fieldTypeMatcher = fieldTypeMatcher;
        this.attachmentHelper = attachmentHelper;
        this.testStepDao = testStepDao;
        this.testStepValueProvider = testStepValueProvider;
        this.modularTestsManager = modularTestsManager;
        this.testStepCallBeanFactory = testStepCallBeanFactory;
        this.i18nHelper = i18nHelper;
        this.testVersionManager = testVersionManager;
    }

    @Override
    public List<CustomFieldBean> listProjectFields(Project project, FieldEntity entityType) {
        // Uses the entity's getProjectFields view, while listScreenFields and getFieldValues use
        // getAltProjectFields and listAllFields uses getExtraProjectFields, so these listings can
        // return different field sets for the same project and entity.
        ProjectFields projectFields = entityType.getProjectFields(fieldTypeHelper, project);
        return customFieldBeanFactory.createFieldBeans(project.getId(), projectFields);
    }

    @Override
    public List<CustomFieldBean> listRequiredProjectFields(Project project, FieldEntity entityType) {
        // Keeps the order of listProjectFields and drops fields whose required flag is false.
        return listProjectFields(project, entityType).stream()
            .filter(CustomFieldBean::getRequired)
            .collect(Collectors.toList());
    }

    @Override
    public List<CustomFieldBean> listScreenFields(Project project, FieldEntity entityType) {
        // Same bean building as listProjectFields but over the alternative field view returned by
        // getAltProjectFields.
        ProjectFields projectFields = entityType.getAltProjectFields(fieldTypeHelper, project);
        return customFieldBeanFactory.createFieldBeans(project.getId(), projectFields);
    }

    @Override
    public List<CustomFieldBean> listRequiredScreenFields(Project project, FieldEntity entityType) {
        return listScreenFields(project, entityType).stream()
            .filter(CustomFieldBean::getRequired)
            .collect(Collectors.toList());
    }

    @Override
    public List<CustomFieldBean> listEnabledFields(Project project, FieldEntity entityType) {
        // Filters on the enabled flag only; required and disabled fields are kept or dropped
        // purely on that flag.
        return listProjectFields(project, entityType).stream()
            .filter(CustomFieldBean::getEnabled)
            .collect(Collectors.toList());
    }

    @Override
    public boolean hasRequiredFields(Project project) {
        // Reads the stored definitions straight from the repository rather than through a
        // FieldEntity, and only option and data fields are checked; native field configs never
        // make this return true.
        ProjectFields projectFields = customFieldRepository.getProjectFields(project.getId());
        return anyFieldRequired(projectFields.getOptionFields())
            || anyFieldRequired(projectFields.getDataFields());
    }

    @Override
    public List<FieldConfig2> listFieldConfigs(Project project) {
        // Returns the native field configs of the project as stored; hasDeactivatedStepFields
        // reads the same list.
        return customFieldRepository.findNativeFieldConfigs(project.getId());
    }

    private boolean anyFieldRequired(List<Field> fields) {
        // Builds a bean per field only to read its required flag; anyMatch stops at the first
        // required field, so later fields are not turned into beans.
        return fields.stream()
            .map(customFieldBeanFactory::createFieldBean)
            .anyMatch(CustomFieldBean::getRequired);
    }

    @SafeVarargs
    private final List<CustomFieldValueBean> mergeAndSortByRank(Stream<CustomFieldValueBean>... streams) {
        // Concatenates the streams in argument order, then sorts by the field's rank;
        // Stream.sorted is stable on this ordered stream, so equal ranks keep the argument order,
        // e.g. data rank 2, option rank 1, native rank 2 give option, data, native.
        return Stream.of(streams).reduce(Stream.empty(), Stream::concat)
            .sorted(Comparator.comparingLong(field -> field.getCustomField().getRank()))
            .collect(Collectors.toList());
    }

    @Override
    public FieldValuesBean getFieldValues(Project project, FieldEntity entityType) {
        ProjectFields projectFields = entityType.getAltProjectFields(fieldTypeHelper, project);
        // Data values are passed first, options second and native values last, which decides the
        // order of fields that share a rank.
        List<CustomFieldValueBean> values = mergeAndSortByRank(
            toDataFieldValueStream(projectFields.getDataFields()),
            toFieldValueStream(projectFields.getOptionFields()),
            toNativeFieldValueStream(projectFields.getNativeFields()));

        return customFieldBeanFactory.createFieldValuesBean(values);
    }

    private Optional<Long> findProjectId(TestStep testStep) {
        // getIssueObject returning null makes map yield an empty Optional, so a step whose issue
        // no longer resolves has no project id.
        return Optional.of(testStep.getIssue())
            .map(issueManager::getIssueObject)
            .map(Issue::getProjectId);
    }

    @Override
    public OperationResult<String> cloneStepValues(TestStep step, TestStep targetStep) {
        // Both steps must resolve to a project and the ids must be equal; a step with an
        // unresolvable issue makes the clone fail with the fixed message.
        if (isSameProject(step, targetStep)) {
            return cloneStepFieldValues(step, targetStep);
        }
        return OperationResult.fail("Step clone action is not valid");
    }

    private OperationResult<String> cloneFieldValues(TestStep targetStep, FieldValuesBean fieldValues) {
        // Stream is lazy and findFirst short-circuits, so fields are updated one by one until the
        // first failure, whose result is returned; updates made before it stay applied, and no
        // fields at all gives success with an empty message.
        return fieldValues.getFields().stream()
            .map(field -> applyFieldToStep(targetStep, field))
            .filter(op -> !op.isSuccessful())
            .findFirst()
            .orElseGet(() -> OperationResult.success(""));
    }

    private OperationResult<String> applyFieldToStep(TestStep targetStep, CustomFieldValueBean field) {
        // The UpdateValueBean targets the given step's id, not the entity id held in the value
        // bean, which is what lets values taken from another step be written here.
        return field.getCustomField().getType().getValueHandler()
            .updateValue(fieldTypeHelper, new UpdateValueBean(targetStep.getID(), field));
    }

    @Override
    public OperationResult<String> updateRunFieldValue(TestRun testRun, CustomFieldValueBean field) {
        // Same delegation as for steps, but the target id is the test run's id; the field's value
        // handler decides how and where the value is stored.
        return field.getCustomField().getType().getValueHandler()
            .updateValue(fieldTypeHelper, new UpdateValueBean(testRun.getID(), field));
    }

    private OperationResult<String> cloneStepFieldValues(TestStep step, TestStep targetStep) {
        // Reads the source step's values through the project's step fields with the source's own
        // issue and version, then writes each to the target; an unresolved project gives the fixed
        // failure message.
        return findProjectId(step)
            .map(customFieldRepository::getTestStepFields)
            .map(fields -> new StepFieldLoader(step.getIssue(), step.getTestVersion().getID(), fields))
            .map(loader -> loader.loadFieldValuesById(step.getID()))
            .map(fields -> applyFieldValuesToStep(fields, targetStep))
            .orElseGet(() -> OperationResult.fail("Error while trying to clone test step values"));
    }

    private OperationResult<String> applyFieldValuesToStep(List<CustomFieldValueBean> fields, TestStep targetStep) {
        // Same first-failure rule as cloneFieldValues, but an all-successful run returns the
        // message "success" instead of an empty one.
        return fields.stream()
            .map(val -> applySingleFieldValue(val, targetStep))
            .filter(res -> !res.isSuccessful())
            .findFirst()
            .orElseGet(() -> OperationResult.success("success"));
    }

    @Nonnull
    private OperationResult<String> applySingleFieldValue(CustomFieldValueBean val, TestStep targetStep) {
        // Delegates like applyFieldToStep: the field's value handler writes the value against the
        // target step's id.
        return val.getCustomField().getType().getValueHandler()
            .updateValue(fieldTypeHelper, new UpdateValueBean(targetStep.getID(), val));
    }

    private boolean isSameProject(TestStep step, TestStep targetStep) {
        Optional<Long> stepProjectId = findProjectId(step);
        Optional<Long> targetStepProjectId = findProjectId(targetStep);
        // Both lookups must succeed; two steps whose issues both fail to resolve count as
        // different projects, not the same one.
        return stepProjectId.isPresent() && targetStepProjectId.isPresent() && stepProjectId.get().equals(targetStepProjectId.get());
    }

    private Stream<CustomFieldValueBean> toFieldValueStream(List<Field> options) {
        return options.stream()
            .map(this::toFieldValueBean);
    }

    private CustomFieldValueBean toFieldValueBean(Field field) {
        // The factory builds an option value bean from the stored option field.
        return customFieldBeanFactory.createOptionValue(field);
    }

    private Stream<CustomFieldValueBean> toDataFieldValueStream(List<Field> dataFields) {
        return dataFields.stream()
            .map(this::toDataFieldValueBean);
    }

    private CustomFieldValueBean toDataFieldValueBean(Field field) {
        // The factory builds a data value bean from the stored data field.
        return customFieldBeanFactory.createDataValue(field);
    }

    private Stream<CustomFieldValueBean> toNativeFieldValueStream(List<FieldConfig2> nativeFields) {
        // Disabled native fields yield an empty Optional and are filtered out, so getFieldValues
        // only ever contains enabled native fields.
        return nativeFields.stream()
            .map(cfg -> toNativeFieldValue(cfg.getExtCfg(), cfg.getNativeField()))
            .filter(Optional::isPresent)
            .map(Optional::get);
    }

    private Optional<CustomFieldValueBean> toNativeFieldValue(FieldExtCfg fieldCfg, NativeField fieldMeta) {
        // Unboxes the enabled flag; only a true flag lets the factory create the value bean.
        return Optional.of(fieldCfg.getEnabled())
            .filter(enabled -> enabled)
            .map(enabled -> customFieldBeanFactory.createNativeValue(fieldCfg, fieldMeta));
    }

    @Override
    public OperationResult<String> deleteField(CustomFieldBean field) {
        // The field type's category performs the removal; ranks are renumbered only when that
        // change succeeded.
        OperationResult<String> result = field.getType().getCategory()
            .applyChange(fieldTypeHelper, field);
        // Closes the gap left by the deleted field, so the remaining fields of the same project
        // and entity get consecutive ranks starting at 1.
        result.ifPresent(resp -> reorderFieldRanks(field.getProjectId(), field.getEntity()));
        return result;
    }

    @Override
    public OperationResult<CustomFieldBean> createField(CustomFieldBean field) {
        // On a successful create the field is read back by the id held in the submitted bean, and
        // that reload's result is returned; a failed create gives a failure without a message.
        return field.getType().getCategory()
            .createField(fieldTypeHelper, field)
            .map(s -> reloadField(field))
            .orElseGet(OperationResult::fail);
    }

    private OperationResult<CustomFieldBean> reloadField(CustomFieldBean field) {
        // Looks the field up again through its category so callers get the stored state, including
        // the current name.
        return field.getType().getCategory()
            .findField(fieldTypeHelper, field.getId());
    }

    @Override
    public OperationResult<List<FieldOptionBean>> listFieldOptions(CustomFieldBean field) {
        // Option listing is category specific; the category decides what a field without options
        // returns.
        return field.getType().getCategory()
            .listOptions(fieldTypeHelper, field);
    }

    @Override
    public OperationResult<CustomFieldBean> updateField(CustomFieldBean field) {
        // The category applies the update and supplies the returned bean.
        return field.getType().getCategory()
            .updateField(fieldTypeHelper, field);
    }

    @Override
    public void deleteFieldsByProject(long projectId) {
        // Removes all stored field data of the project in one repository call.
        customFieldRepository.deleteByProject(projectId);
    }

    @Override
    public OperationResult<TestStepFieldValuesBean> getStepValues(Issue testIssue, List<TestStep> steps) {
        // Resolves the latest test version of the issue and reads the given steps against it.
        return getStepValuesForVersion(testIssue, steps, testVersionManager.getLatestVersionId(testIssue.getId()));
    }

    @Override
    public OperationResult<TestStepFieldValuesBean> getStepValuesForVersion(Issue testIssue, List<TestStep> steps, Integer version) {
        // The issue's project must exist; otherwise the result fails with "Invalid test issue" and
        // no step is read.
        return Optional.of(testIssue)
            .map(Issue::getProjectId)
            .flatMap(this::findProject)
            .map(project -> buildStepFieldValuesBean(testIssue, project, steps, version))
            .orElseGet(() -> OperationResult.fail("Invalid test issue"));
    }

    @Override
    public OperationResult<TestStepFieldValuesBean> getIssueStepValues(Issue testIssue) {
        // Combines the latest version lookup with reading all steps of that version.
        return getStepValuesByVersion(testIssue, testVersionManager.getLatestVersionId(testIssue.getId()));
    }

    @Override
    public OperationResult<TestStepFieldValuesBean> getStepValuesByVersion(Issue testIssue, Integer version) {
        // Steps are fetched for the issue and version before being read, so only steps of that
        // version are included.
        return getStepValuesForVersion(testIssue, testStepRepository.findByIssue(testIssue.getId(), version), version);
    }

    @Override
    public Optional<TestStepFieldValuesBean> findStepValues(Issue testIssue, int version) {
        // Unlike getStepValuesForVersion this reads values with loadFieldValuesById and does not
        // treat test call steps separately; a null project id or a missing project gives an empty
        // Optional.
        return Optional.ofNullable(testIssue.getProjectId())
                .flatMap(this::findProject)
                .map(project -> FieldEntity.TEST_STEP.getAltProjectFields(fieldTypeHelper, project))
                .map(projectFields -> buildStepValuesBean(projectFields, testIssue, version));
    }

    private TestStepFieldValuesBean buildStepValuesBean(ProjectFields projectFields, Issue testIssue, int version) {
        // One FieldValuesBean per stored step of the version, in the order the repository returns
        // them.
        List<FieldValuesBean> stepValues = testStepRepository.findByIssue(testIssue.getId(), version).stream()
                .map(step -> buildStepFieldValue(projectFields, step))
                .collect(Collectors.toList());
        return new TestStepFieldValuesBean(testIssue.getId(), stepValues, version);
    }

    @Override
    public OperationResult<List<InternalTestStepValueBean>> mapFieldValues(TestStepFieldValuesBean stepFieldValuesBean, FieldValueConverter converter) {
        // convertFieldValues silently drops steps that fail to convert, so the size check turns
        // any dropped step into a failure of the whole mapping; a null input bean also fails.
        return Optional.ofNullable(stepFieldValuesBean)
                .map(TestStepFieldValuesBean::getFieldValuesBeans)
                .map(testStepValuesBean -> convertFieldValues(testStepValuesBean, converter))
                .filter(fieldValues -> CollectionUtils.size(fieldValues) == CollectionUtils.size(stepFieldValuesBean.getFieldValuesBeans()))
                .map(OperationResult::success)
                .orElseGet(() -> OperationResult.fail("Error converting TestStepFieldValuesBean into TestStepValueBean"));
    }

    private List<InternalTestStepValueBean> convertFieldValues(List<FieldValuesBean> fieldValuesBeans, FieldValueConverter converter) {
        // Failed conversions are filtered out here; mapFieldValues detects them by comparing list
        // sizes.
        return fieldValuesBeans.stream()
                .map(fields -> convertFieldValuesBean(fields, converter))
                .filter(OperationResult::isSuccessful)
                .map(OperationResult::get)
                .collect(Collectors.toList());
    }

    private OperationResult<InternalTestStepValueBean> convertFieldValuesBean(FieldValuesBean fields, FieldValueConverter converter) {
        // For a step that calls another test, only the dataset is converted: every parameter's
        // values go through the converter and a new TestCallBean is built around the converted
        // dataset.
        if (fields.isCallToTest()) {
            List<ParamValuesRestBean> valueList = fields.getTestCallBean().getDataset().getParams().stream()
                .map(beanParams -> convertParamValues(beanParams, converter))
                .collect(Collectors.toList());
            DatasetRestBean datasetRestBean = new DatasetRestBean(valueList);
            return OperationResult.success(buildCallStepValue(fields, new TestCallBean(fields.getTestCallBean(), datasetRestBean)));
        } else {
            // For a regular step each field is converted to a name and value; if any value is
            // absent the step fails with the fixed message.
            return Optional.of(fields)
                    .map(FieldValuesBean::getFields)
                    .map(customFieldValueBeans -> toValueMap(customFieldValueBeans, converter))
                    .flatMap(this::unwrapOptionalMap)
                    .map(valueMap -> buildStepValue(valueMap, fields))
                    .map(OperationResult::success)
                    .orElseGet(() -> OperationResult.fail("Unable to convert TestStepFieldValuesBean into TestStepValueBean"));
        }
    }

    private ParamValuesRestBean convertParamValues(ParamValuesRestBean paramBean, FieldValueConverter converter) {
        // Keeps the parameter and replaces only its values with the converted ones.
        return new ParamValuesRestBean(paramBean.getParam(), converter.convertValues(paramBean.getValues()));
    }

    private Optional<Map<String, Object>> unwrapOptionalMap(Map<String, Optional<Object>> valueMap) {
        // All values must be present to unwrap; a single empty value makes the whole map empty
        // rather than dropping that entry.
        return allValuesPresent(valueMap) ?
                Optional.of(valueMap.entrySet().stream().collect(CollectorsUtils.toLinkedMap(Map.Entry::getKey, e -> e.getValue().get()))) :
                Optional.empty();
    }

    private boolean allValuesPresent(Map<String, Optional<Object>> valueMap) {
        return valueMap.values().stream().allMatch(Optional::isPresent);
    }

    private InternalTestStepValueBean buildCallStepValue(FieldValuesBean fieldValuesBean, TestCallBean testCallBean) {
        // The rank is narrowed to int for InternalTestStepValueBean, so only ranks within the int
        // range carry over unchanged.
        return new InternalTestStepValueBean(fieldValuesBean.getEntityId(), (int) fieldValuesBean.getRank(), testCallBean, fieldValuesBean.getTestVersionId());
    }

    private InternalTestStepValueBean buildStepValue(Map<String, Object> valueMap, FieldValuesBean fieldValuesBean) {
        // A call step carries only its id, rank, test call and version; a regular step carries the
        // value map and the attachments.
        if (fieldValuesBean.isCallToTest()) {
            return new InternalTestStepValueBean(
                fieldValuesBean.getEntityId(),
                (int) fieldValuesBean.getRank(),
                fieldValuesBean.getTestCallBean(),
                fieldValuesBean.getTestVersionId());
        } else {
            return new InternalTestStepValueBean(valueMap, toAttachmentBeans(fieldValuesBean.getAttachments()), fieldValuesBean.getEntityId(), (int) fieldValuesBean.getRank(), fieldValuesBean.getTestVersionId());
        }
    }

    private List<AttachmentBean> toAttachmentBeans(List<TestStepAttachmentBean> stepAttachments) {
        // Strips the step wrapper and keeps only the attachment beans, in the same order.
        return stepAttachments.stream()
                .map(TestStepAttachmentBean::getAttachment)
                .collect(Collectors.toList());
    }

    private Map<String, Optional<Object>> toValueMap(List<CustomFieldValueBean> values, FieldValueConverter converter) {
        // The converter returns a RavenOptional of name and value; fields it cannot convert are
        // dropped, so a skipped field leaves the step without that entry instead of failing it.
        return values.stream()
                .map(field -> converter.convert(field, fieldTypeHelper))
                .map(optField -> optField.map((name, value) -> Pair.of(name, Optional.of(value))))
                .filter(RavenOptional::isPresent)
                .map(RavenOptional::get)
                .collect(CollectorsUtils.toLinkedMap(Pair::getLeft, Pair::getRight));
    }

    private Optional<Project> findProject(long projectId) {
        // getProjectObj may return null for an unknown id; ofNullable turns that into an empty
        // Optional.
        return Optional.ofNullable(projectManager.getProjectObj(projectId));
    }

    private OperationResult<TestStepFieldValuesBean> buildStepFieldValuesBean(Issue testIssue, Project project,
                                                                              List<TestStep> testSteps, Integer version) {
        // Step values always use the alternative TEST_STEP field view of the project.
        ProjectFields projectFields = FieldEntity.TEST_STEP.getAltProjectFields(fieldTypeHelper, project);
        // Reading the steps cannot fail here, so the result is always successful.
        List<FieldValuesBean> stepValues = buildStepFieldValues(projectFields, testSteps);
        return OperationResult.success(new TestStepFieldValuesBean(testIssue.getId(), stepValues, version));
    }

    private List<FieldValuesBean> buildStepFieldValues(ProjectFields projectFields, List<TestStep> testSteps) {
        // Each step is read as a call step or a regular step, so call steps appear with their call
        // data instead of field values.
        return testSteps.stream()
            .map(step -> getStepFieldValuesOrCall(projectFields, step))
            .collect(Collectors.toList());
    }

    private FieldValuesBean buildStepFieldValue(ProjectFields projectFields, TestStep step) {
        // Reads the values with loadFieldValuesById, which does not use the issue or version held
        // by the loader.
        StepFieldLoader reader = new StepFieldLoader(step.getIssue(), step.getTestVersion().getID(), projectFields);
        List<CustomFieldValueBean> stepValues = reader.loadFieldValuesById(step.getID());
        return buildFieldValuesBean(stepValues, step);
    }

    private FieldValuesBean buildFieldValuesBean(List<CustomFieldValueBean> stepValues, TestStep step) {
        // Every attachment is wrapped with the GET action, marking it as read from storage rather
        // than one to add or remove.
        List<AttachmentBean> attachments = attachmentBeanFactory.getBeansForTestStepId(step.getID());
        Integer testVersionId = step.getTestVersion().getID();
        return new FieldValuesBean(
            step.getID(),
            step.getIndex(),
            step.getIssue(),
            stepValues,
            attachments.stream()
                .map(attachment -> new TestStepAttachmentBean.TestStepAttachmentBeanBuilder()
                    .withAction(TestStepAttachmentBean.AttachmentAction.GET).withAttachment(attachment).build())
                .collect(Collectors.toList()),
            testVersionId
        );
    }

    @Override
    public OperationResult<CustomFieldBean> updateFieldRank(CustomFieldBean field, long newRank) {
        // The category changes the rank first; only if that succeeds is the field reloaded, so the
        // returned bean shows the stored rank.
        return field.getType().getCategory()
            .updateRank(fieldTypeHelper, new UpdateRankBean(field, newRank))
            .flatMap(s -> reloadField(field));
    }

    @Override
    public OperationResult<String> saveStepValues(FieldValuesBean stepValues) {
        // The step is resolved from the bean's entity id; an unknown id fails before anything is
        // written.
        Optional<TestStep> stepOpt = Optional.of(stepValues)
            .map(FieldValuesBean::getEntityId)
            .flatMap(testStepRepository::findById);
        if (!stepOpt.isPresent()) {
            return OperationResult.fail("Invalid step");
        }
        TestStep step = stepOpt.get();
        // A call step saves the call and then its dataset and returns there; its field values and
        // attachments are not written.
        if (stepValues.isCallToTest()) {
            OperationResult<String> callSave = modularTestsManager.saveTestCall(step, stepValues.getTestCallBean());
            callSave.logIfFailed(LOG);
            // If the call cannot be saved the dataset is not saved either; both results are logged
            // only when they failed.
            if (callSave.failed()) {
                return callSave;
            }
            OperationResult<String> callDataset = modularTestsManager.saveDataset(
                stepValues.getTestCallBean().getTestCallId(),
                stepValues.getTestCallBean().getDataset()
            );
            callDataset.logIfFailed(LOG);
            return callDataset;
        } else {
            MutableIssue issueObject = issueManager.getIssueObject(step.getIssue());
            // Attachments are only saved when the step's issue resolves and the list is not empty.
            if (issueObject != null && CollectionUtils.isNotEmpty(stepValues.getAttachments())) {
                attachmentHelper.saveStepAttachments(issueObject, step.getID(), stepValues.getAttachments());
            }
        }

        // a step that called another test becomes a regular step again
        Optional.ofNullable(step.getTestCall()).ifPresent(testCall -> {
            // The step's link to the call is cleared before the call itself is deleted.
            testStepRepository.clearTestCall(step);
            modularTestsManager.deleteTestCall(testCall.getID());
        });
        // Runs after any call removal, so the values end up on a regular step; the first failing
        // field's result is returned.
        return cloneFieldValues(step, stepValues);
    }

    @Override
    public OperationResult<FieldValuesBean> getStepValuesById(int stepId) {
        // An unknown step id fails with the fixed message.
        return testStepRepository.findById(stepId)
            .map(this::getStepFieldValues)
            .orElseGet(() -> OperationResult.fail("Invalid step when getting the step values"));
    }

    @Override
    public OperationResult<FieldValuesBean> getStepFieldValues(TestStep step) {
        // Uses the project's stored step fields from the repository rather than the alternative
        // field view; an unresolved project is logged and fails.
        return findProjectId(step)
            .map(customFieldRepository::getTestStepFields)
            .map(projectFields -> getStepFieldValuesOrCall(projectFields, step))
            .map(OperationResult::success)
            .orElseGet(this::stepNotFoundError);
    }

    private FieldValuesBean getStepFieldValuesOrCall(ProjectFields projectFields, TestStep step) {
        // A step with a test call gets a presentation bean built from the call and the called
        // test's issue id instead of field values.
        TestCall testCall = step.getTestCall();
        if (testCall != null) {
            return testStepCallBeanFactory.createStepCallPresentationBean(step.getID(), step.getIndex(), step.getIssue(), testCall.getID(), testCall.getChildTestIssueId(), step.getTestVersion().getID());
        } else {
            // Regular steps are read with populateValueBeans, which gets the step's issue and test
            // version as well as its id.
            StepFieldLoader loader = new StepFieldLoader(step.getIssue(), step.getTestVersion().getID(), projectFields);
            List<CustomFieldValueBean> values = loader.loadStepValues(step.getID());
            return buildFieldValuesBean(values, step);
        }
    }

    private OperationResult<FieldValuesBean> stepNotFoundError() {
        // Logs the error before returning it, unlike the other failures in this class.
        final String error = "Invalid step when getting the step values";
        LOG.error(error);
        return OperationResult.fail(error);
    }

    @Override
    public Optional<CustomFieldMemento> findMemento(TestStepMemento memento) {
        // A null memento yields an empty result without touching the repository.
        return Optional.ofNullable(memento)
            .map(Entity::getID)
            .flatMap(customFieldRepository::findMemento);
    }

    @Override
    public Optional<FieldValuesBean> findResultFieldValues(TestStepResult result) {
        // Without a step memento there is nothing to read; otherwise the values are resolved
        // through the result's test run.
        return Optional.ofNullable(result.getTestStepMemento())
            .flatMap(memento -> findResultValuesByRun(result, memento));
    }

    @Override
    public List<TestStepCustomFieldBean> getResultFieldBeans(TestStepResult result, String dateFormat, String dateTimeFormat, @Nullable TimeZone tz) {
        // Formats with formatDateFieldsForResult, which builds beans through toStepFieldBean;
        // getFormattedResultFieldBeans below differs only by using toStepResultFieldBean.
        return Optional.ofNullable(result.getTestStepMemento())
            .flatMap(memento -> findResultValues(result, memento))
            .map(this::loadFieldNames)
            .map(FieldValuesBean::getFields)
            .map(fields -> formatDateFieldsForResult(fields, dateFormat, dateTimeFormat, tz))
            .orElse(Collections.emptyList());
    }

    @Override
    public List<TestStepCustomFieldBean> getFormattedResultFieldBeans(TestStepResult result, String dateFormat, String dateTimeFormat, @Nullable TimeZone timeZone) {
        // Same path as getResultFieldBeans, but beans are built through toStepResultFieldBean
        // before date formatting.
        return Optional.ofNullable(result.getTestStepMemento())
            .flatMap(memento -> findResultValues(result, memento))
            .map(this::loadFieldNames)
            .map(FieldValuesBean::getFields)
            .map(fields -> formatDateFieldsForStep(fields, dateFormat, dateTimeFormat, timeZone))
            .orElse(Collections.emptyList());
    }

    private Optional<FieldValuesBean> findResultValues(TestStepResult result, TestStepMemento memento) {
        TestRun testRun = result.getTestRun();
        // A result without a test run gives an empty Optional, even if a memento exists.
        if (testRun == null) {
            return Optional.empty();
        }
        // map, not flatMap: when a custom field memento exists but yields no values, the result is
        // empty and the step text fallback is not tried; the fallback is used only when no memento
        // is stored.
        return customFieldRepository.findMemento(memento.getID())
            .map(RavenCustomFieldUtil::getFieldValuesBean)
            .orElseGet(() -> findFieldValuesFromStep(memento, testRun));
    }

    private Optional<FieldValuesBean> findResultValuesByRun(TestStepResult result, TestStepMemento memento) {
        // A null result or a result without a run gives an empty Optional.
        return Optional.ofNullable(result)
            .map(TestStepResult::getTestRun)
            .flatMap(run -> findFieldValuesForRun(memento, run));
    }

    @Override
    public Optional<FieldValuesBean> findFieldValuesForRun(TestStepMemento memento, TestRun run) {
        // A run without a test issue id, or whose issue no longer exists, gives an empty Optional.
        return Optional.ofNullable(run.getTestIssueId())
            .map(issueManager::getIssueObject)
            .flatMap(issue -> findFieldValuesForIssue(memento, run, issue));
    }

    private Optional<FieldValuesBean> findFieldValuesForIssue(TestStepMemento memento, TestRun run, Issue issue) {
        // The issue's render context is needed to render wiki values.
        return Optional.ofNullable(issue)
            .map(Issue::getIssueRenderContext)
            .flatMap(renderContext -> findRenderedFieldValues(memento, run, renderContext));
    }

    private Optional<FieldValuesBean> findRenderedFieldValues(TestStepMemento memento, TestRun run, IssueRenderContext renderContext) {
        // flatMap here makes a stored memento without values fall back to the step text as well; a
        // render failure gives an empty Optional without falling back, and fallback values are
        // neither named nor rendered.
        return customFieldRepository.findMemento(memento.getID())
            .flatMap(RavenCustomFieldUtil::getFieldValuesBean)
            .map(this::loadFieldNames)
            .map(fields -> renderFieldValues(fields, renderContext).mapToOptional())
            .orElseGet(() -> findFieldValuesFromStep(memento, run));
    }

    private FieldValuesBean loadFieldNames(FieldValuesBean stepValues) {
        // Changes the field beans in place and returns the same FieldValuesBean.
        stepValues.getFields().stream()
            .map(CustomFieldValueBean::getCustomField)
            .forEach(this::translateFieldName);

        return stepValues;
    }

    private void translateFieldName(CustomFieldBean customFieldBean) {
        // Native fields are reloaded to get their current name and untranslated name; if the
        // reload fails, the stored name is kept and used as the untranslated name too.
        if (customFieldBean.getType() == CustomFieldType2.NATIVE) {
            OperationResult<CustomFieldBean> request = reloadField(customFieldBean);
            if (request.isSuccessful() && request.get() != null) {
                customFieldBean.setUntranslatedName(request.get().getUntranslatedName());
                customFieldBean.setName(request.get().getName());
            } else {
                customFieldBean.setUntranslatedName(customFieldBean.getName());
            }
        } else {
            // Other field types keep their stored name, which is copied into the untranslated
            // name.
            customFieldBean.setUntranslatedName(customFieldBean.getName());
        }
    }

    private Optional<FieldValuesBean> findFieldValuesFromStep(TestStepMemento memento, TestRun run) {
        // Built from the step memento only when its step text is not blank; a blank or null text
        // gives an empty Optional.
        return Optional.ofNullable(memento.getStep())
            .filter(StringUtils::isNotBlank)
            .map(step -> customFieldBeanFactory.createFromStepMemento(memento, run));
    }

    @Override
    public OperationResult<Integer> createTestStep(FieldValuesBean fieldValues, long issueId) {
        // The issue must exist and be a test issue; otherwise the fixed failure message is
        // returned and no step is created.
        return Optional.ofNullable(issueManager.getIssueObject(issueId))
            .filter(issueTypeService::isTest)
            .map(issue -> createStepFromBean(fieldValues, issue))
            .orElseGet(() -> OperationResult.fail("Not a valid test on step creation"));
    }

    @Override
    public Optional<TestStep> updateTestCall(TestStep originStep, FieldValuesBean fieldValuesBean) {
        // Without a call bean nothing is created and the error is logged.
        if (fieldValuesBean.getTestCallBean() == null) {
            LOG.error("Test call bean is null, cannot be updated.");
            return Optional.empty();
        }
        long originIssueId = originStep.getIssue();
        long targetTestIssueId = fieldValuesBean.getTestCallBean().getIssueId();
        DatasetRestBean dataset = fieldValuesBean.getTestCallBean().getDataset();

        // Creates a new call from the step's issue to the called test; a failed creation gives an
        // empty Optional and leaves the step unchanged.
        return modularTestsManager.createTestCall(originIssueId, targetTestIssueId)
            .flatMap(testCall -> {
                // A failed dataset save is only logged; the step still gets the new call.
                modularTestsManager.saveDataset(testCall.getID(), dataset)
                    .logIfFailed(LOG);
                testStepRepository.setTestCall(originStep, testCall);
                return Optional.of(originStep);
            });
    }

    private OperationResult<Integer> createStepFromBean(FieldValuesBean fieldValues, Issue testIssue) {
        // an entity id of -1 marks a step that does not exist yet
        Optional<TestStep> testStep = Optional.of(fieldValues)
            .filter(values -> values.getEntityId() == -1)
            .flatMap(values -> findOrCreateStep(testIssue, values));

        // Attachments are added before the rank and field values are saved, so they stay even if
        // saving the fields fails later.
        testStep.ifPresent(step -> addAttachments(step, fieldValues.getAttachments()));

        // An existing entity id, or a step that could not be created, ends in the fixed failure
        // message.
        return testStep.map(step -> saveStepFields(step, fieldValues))
            .orElseGet(() -> OperationResult.fail("Error creating new test step"));
    }

    private Optional<TestStep> findOrCreateStep(Issue testIssue, FieldValuesBean values) {
        // Call steps create a call and a call step; all others get a plain step in the requested
        // test version.
        if (values.isCallToTest()) {
            return createCallStep(testIssue.getId(), values.getTestCallBean().getIssueId(), values.getTestCallBean().getDataset(), values.getTestVersionId());
        }
        return testStepRepository.createStep(testIssue.getId(), values.getTestVersionId());
    }

    private Optional<TestStep> createCallStep(long targetIssueId, long testIssueId, DatasetRestBean dataset, Integer testVersionId) {
        // The first argument is the id of the test owning the new step (findOrCreateStep passes
        // testIssue.getId()) and the second the called test; a failed call creation gives an empty
        // Optional.
        return modularTestsManager.createTestCall(targetIssueId, testIssueId)
            .flatMap(
                testCall -> {
                    // As in updateTestCall, a failed dataset save is only logged and the call step
                    // is still created.
                    modularTestsManager.saveDataset(testCall.getID(), dataset)
                        .logIfFailed(LOG);
                    return testStepRepository.createTestCallStep(targetIssueId, testCall.getID(), testVersionId);
                }
            );
    }

    private void addAttachments(TestStep step, List<TestStepAttachmentBean> attachments) {
        MutableIssue issueObject = issueManager.getIssueObject(step.getIssue());
        // Saves only when the issue resolves and there are attachments; otherwise a debug line
        // records the step id, the issue key ("null" when unresolved) and the attachment count (0
        // for a null list).
        if (issueObject != null && CollectionUtils.isNotEmpty(attachments)) {
            attachmentHelper.saveStepAttachments(issueObject, step.getID(), attachments);
        } else {
            String testKey = Optional.ofNullable(issueObject).map(Issue::getKey).orElse("null");
            int numAttachments = Optional.ofNullable(attachments).map(List::size).orElse(0);
            LOG.debug("Unable to create Attachments for Test Step ID: {} (Test Issue key: {}, number of attachments: {})", step.getID(), testKey, numAttachments);
        }
    }

    private OperationResult<Integer> saveStepFields(TestStep step, FieldValuesBean fieldValues) {
        // The rank is set first; only if that succeeds are the values saved, and the rank is
        // narrowed to int.
        OperationResult<String> result = testStepRepository.updateRank(step.getID(), (int) fieldValues.getRank())
            .flatMap(s -> saveStepFieldValues(step, fieldValues));
        result.logIfFailed(LOG);
        // On success the new step's id is returned; any failure has already been logged.
        return result.map(s -> OperationResult.success(step.getID()))
            .orElseGet(OperationResult::fail);
    }

    private OperationResult<String> saveStepFieldValues(TestStep step, FieldValuesBean fieldValues) {
        // Call steps store a note naming the called test instead of field values.
        if (fieldValues.isCallToTest()) {
            return addCallNote(step, fieldValues.getTestCallBean().getIssueId());
        } else {
            return cloneFieldValues(step, copyStepWithFields(step, fieldValues));
        }
    }

    private OperationResult<String> addCallNote(TestStep step, long id) {
        // An unresolved called issue leaves the key empty in the note.
        String issueKey = Optional.ofNullable(issueManager.getIssueObject(id)).map(Issue::getKey).orElse("");
        String note = MessageFormat.format(DOWNGRADED_CALL_MESSAGE, issueKey);
        NativeUpdateBean updateBean = new NativeUpdateBean(step.getID(), note);
        // The note is written as the step's native value and the result is always successful.
        testStepRepository.updateNativeValue(updateBean);
        return OperationResult.success("");
    }

    private FieldValuesBean copyStepWithFields(TestStep step, FieldValuesBean fieldValuesBean) {
        // Copies the submitted fields and attachments under the new step's id, index and issue.
        return new FieldValuesBean(step.getID(), step.getIndex(), step.getIssue(), fieldValuesBean.getFields(), fieldValuesBean.getAttachments(), fieldValuesBean.getTestVersionId());
    }

    @Override
    public Optional<CustomFieldMementoBean> saveStepMemento(TestStep originStep, TestStepMemento targetMemento) {
        // Reads the step's values, builds a memento bean with the target memento's id, stores it
        // and converts the stored memento back to a bean; any failed step empties the result.
        return createStepMemento(originStep, targetMemento.getID()).mapToOptional()
            .flatMap(customFieldRepository::createMemento)
            .map(customFieldBeanFactory::toMementoBean);
    }

    @Override
    public OperationResult<String> saveMemento(TestStepMemento memento) {
        // An existing custom field memento is overwritten with the step's current values;
        // otherwise a new one is created from the memento's step.
        return Optional.of(memento)
            .map(Entity::getID)
            .flatMap(customFieldRepository::findMemento)
            .map(cfMemento -> updateMementoFromStep(memento.getTestStep(), cfMemento))
            .orElseGet(() -> saveStepMemento(memento.getTestStep(), memento)
                .map(field -> OperationResult.success(""))
                .orElseGet(() -> OperationResult.fail("Failed creation of CF memento"))
            );
    }

    private OperationResult<String> updateMementoFromStep(TestStep step, CustomFieldMemento memento) {
        // Fails when the step is null, its values cannot be read or they cannot be serialised; the
        // serialised string is saved before success is returned.
        return RavenOptional.ofNullable(step)
            .map(this::getStepFieldValues)
            .flatMap(OperationResult::mapToRavenOptional)
            .flatMapOptional(customFieldBeanFactory::serializeValues)
            .ifPresent(str -> saveMementoValue(memento, str))
            .map(str -> OperationResult.success(""))
            .orElseGet(() -> OperationResult.fail("Failed processing test step values."));
    }

    private void saveMementoValue(CustomFieldMemento memento, String str) {
        customFieldRepository.updateMementoValue(memento, str);
    }

    @Override
    public OperationResult<String> updateFieldOptions(FieldOptionMappingBean fieldOptionBean) {
        // The option field is looked up by the bean's numeric id; a missing field fails with a
        // message naming the string id.
        return customFieldRepository.findOptionField(fieldOptionBean.getField().getIdNumeric())
            .map(field -> customFieldRepository.updateOptions(field, fieldOptionBean.getOptions()))
            .orElseGet(() -> OperationResult.fail("Option field does not exist " + fieldOptionBean.getField().getId()));
    }

    @Override
    public Optional<Integer> countFieldUsage(CustomFieldBean field) {
        // Counting is left to the category; an empty Optional means it could not be counted.
        return field.getType().getCategory()
            .countUsage(fieldTypeHelper, field);
    }

    @Override
    public Optional<Integer> countFieldOptions(CustomFieldBean field) {
        // As countFieldUsage, the category decides what is counted.
        return field.getType().getCategory()
            .countOptions(fieldTypeHelper, field);
    }

    @Override
    public OperationResult<Integer> mergeFieldOptions(CustomFieldBean sourceField, List<FieldOptionBean> mergeCandidates) {
        // Only candidates whose value already exists among the source field's options are passed
        // to the repository merge.
        return sourceField.getType().getCategory()
            .listOptions(fieldTypeHelper, sourceField)
            .map(options -> intersectOptions(options, mergeCandidates))
            .map(customFieldRepository::mergeOptions);
    }

    @Override
    public void linkStepToProject(TestStep vstep) {
        // Does nothing when the step's project cannot be resolved.
        findProjectId(vstep).ifPresent(id -> customFieldRepository.assignProject(vstep, id));
    }

    // renumbers the field ranks to 1..n, keeping their current order
    private void reorderFieldRanks(long projectId, FieldEntity entityType){

        // A missing project or a null entity type is logged and nothing is renumbered.
        Project project = projectManager.getProjectObj(projectId);

        if (project == null) {
            LOG.error("No project found with ID: {}", projectId);
            return;
        }
        if (entityType == null) {
            LOG.error("EntityType can't be null!");
            return;
        }

        List<CustomFieldBean> fields = listProjectFields(project, entityType);
        if (CollectionUtils.isNotEmpty(fields)) {
            // List.sort is stable, so fields with equal ranks keep their listed order, e.g. ranks
            // 3, 7, 7, 12 become 1, 2, 3, 4.
            fields.sort(Comparator.comparingLong(CustomFieldBean::getRank));

            for (int i = 0; i < fields.size(); i++) {
                CustomFieldBean field = fields.get(i);
                long currentRank = field.getRank();
                long newRank = (long) (i+1);
                // Only fields whose rank changes are updated, and each update also reloads that
                // field.
                if(currentRank != newRank){
                    updateFieldRank(field,newRank);
                }
            }
        }
    }

    @Override
    public OperationResult<String> importStepFields(TestStep sourceStep, TestStep targetStep, FieldMappingBean fieldMap) {
        // Source values are read by step id; a missing source step fails before anything is
        // written to the target.
        return getStepValuesById(sourceStep.getID())
            .flatMap(fieldValues -> mapFieldValues(targetStep, fieldMap, fieldValues));
    }

    @Override
    public OperationResult<String> applyFieldsToStep(List<CustomFieldValueBean> fieldValues, TestStep step) {
        // Each value is imported into its own field; the first failure is returned and earlier
        // imports stay applied.
        return fieldValues.stream()
            .map(f -> importFieldValue(step, f.getCustomField(), f))
            .filter(OperationResult::failed)
            .findFirst()
            .orElseGet(() -> OperationResult.success(""));
    }

    @Override
    public OperationResult<String> cloneStepValues(FieldValuesBean fieldValues, TestStep step) {
        // A call step is copied as a new call on the target step; other steps import their fields.
        if (fieldValues.isCallToTest()) {
            return updateTestCallStep(step, fieldValues);
        } else {
            return applyFieldsToStep(fieldValues.getFields(), step);
        }
    }

    private OperationResult<String> mapFieldValues(TestStep targetStep, FieldMappingBean fieldMap, FieldValuesBean fieldValues) {
        // Call steps are copied as a call; field mappings do not apply to them.
        if (fieldValues.isCallToTest()) {
            return updateTestCallStep(targetStep, fieldValues);
        } else {
            // Each source field is paired with its mapped target field; unmapped fields are
            // skipped, and each mapped one is imported through the target field's category until
            // the first failure.
            return fieldValues.getFields().stream()
                .map(custom -> Pair.of(custom, findMappedTarget(custom, fieldMap)))
                .filter(mapping -> mapping.getValue().isPresent())
                .map(mapping -> Pair.of(mapping.getKey(), mapping.getValue().get()))
                .map(mapping -> importFieldValue(targetStep, mapping.getValue(), mapping.getKey()))
                .filter(OperationResult::failed)
                .findFirst()
                .orElseGet(() -> OperationResult.success(""));
        }
    }

    private OperationResult<String> updateTestCallStep(TestStep targetStep, FieldValuesBean fieldValues) {
        // The new call links the target step's issue to the called test; if it cannot be created,
        // a translated error is returned.
        Optional<TestCall> optionalTestCall = modularTestsManager.createTestCall(targetStep.getIssue(), fieldValues.getTestCallBean().getIssueId());

        if (!optionalTestCall.isPresent()) {
            return OperationResult.fail(i18nHelper.getText("raven.modular-tests.test-call.error-title"));
        }

        Issue originTestIssue = issueManager.getIssueObject(targetStep.getIssue());
        int targetTestCallId = optionalTestCall.get().getID();

        // The step's call is replaced by the new one, with the downgraded note naming the key of
        // the target step's own issue.
        testStepRepository.replaceTestCall(targetStep, targetTestCallId, MessageFormat.format(DOWNGRADED_CALL_MESSAGE, originTestIssue.getKey()));

        // The source call's links are then copied onto the new call; a failure there is returned
        // even though the step already points at the new call.
        OperationResult<String> updateTestResult = updateTestCallLinks(fieldValues.getTestCallBean().getTestCallId(), targetTestCallId);
        if (updateTestResult.failed()) {
            return updateTestResult;
        }

        return OperationResult.success("");
    }

    private OperationResult<String> updateTestCallLinks(long sourceTestCallId, long targetTestCallId){
        // Both calls must exist; each missing one fails with a translated message carrying its id.
        Optional<TestCall> optionalTargetTestCall = modularTestsManager.findTestCall(targetTestCallId);
        if(!optionalTargetTestCall.isPresent()){
            return OperationResult.fail(i18nHelper.getText("raven.modular-tests.test-call.error-fetching-test-call", targetTestCallId));
        }
            
        Optional<TestCall> optionalSourceTestCall = modularTestsManager.findTestCall(sourceTestCallId);
        if(!optionalSourceTestCall.isPresent()){
            return OperationResult.fail(i18nHelper.getText("raven.modular-tests.test-call.error-fetching-test-call", sourceTestCallId));
        }

        return modularTestsManager.copyTestCall(optionalSourceTestCall.get(), optionalTargetTestCall.get());
    }

    private OperationResult<String> importFieldValue(TestStep targetStep, CustomFieldBean targetField, CustomFieldValueBean value) {
        // The target field's category imports the value, so a value can land in a field other than
        // the one it came from.
        return targetField.getType().getCategory()
            .importValue(fieldTypeHelper, new ImportFieldValueBean(targetStep, targetField, value));
    }

    private Optional<CustomFieldBean> findMappedTarget(CustomFieldValueBean custom, FieldMappingBean fieldMap) {
        // The first mapping whose source has the same type and id as the value's field wins.
        return fieldMap.getFieldMatchBeans().stream()
            .filter(match -> isSameField(match.getSource(), custom.getCustomField()))
            .map(FieldMatchBean::getTarget)
            .findFirst();
    }

    private boolean isSameField(CustomFieldBean first, CustomFieldBean second) {
        // Both type and id must match; the ids are compared null-safely by StringUtils.equals.
        return first.getType() == second.getType()
            && StringUtils.equals(first.getId(), second.getId());
    }

    @Override
    public OperationResult<List<FieldMatchBean>> validateFieldMatches(ImportStepBean stepsBean) {
        List<FieldMatchBean> fieldMatches = stepsBean.getFieldMappingBean().getFieldMatchBeans();
        // Any mapping with differing source and target types fails the whole list; otherwise the
        // list is returned unchanged.
        return fieldMatches.stream()
            .anyMatch(fieldMatchBean -> fieldMatchBean.getSource().getType() != fieldMatchBean.getTarget().getType())
            ? OperationResult.fail("Field Types don't match")
            : OperationResult.success(fieldMatches);
    }

    @Override
    public OperationResult<List<TestStepCustomFieldBean>> getStepCustomFields(TestStep step) {
        return getStepFieldValues(step)
            .map(FieldValuesBean::getFields)
            .map(this::renderFieldBeans);
    }

    @Override
    public List<TestStepCustomFieldBean> renderFieldBeans(List<CustomFieldValueBean> fields) {
        // Fields whose category yields no step bean are left out of the result.
        return fields.stream()
            .map(field -> field.getCustomField().getType().getCategory().toStepFieldBean(fieldTypeHelper, field))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());
    }

    @Override
    public OperationResult<List<TestRunCustomFieldBean>> getRunCustomFields(TestRun run) {
        // Reads the run's values from its mementos and turns them into run field beans; fields
        // without a bean are dropped.
        return getRunValuesBean(run)
            .map(FieldValuesBean::getFields)
            .map(this::toRunCustomFieldBeans);
    }

    @Override
    public OperationResult<TestStepFieldValuesBean> getStepValuesWithVersion(Issue testIssue, List<TestStep> steps) {
        // Despite the name, this reads the latest version and also renders the values with the
        // issue's context.
        return getStepValuesForIssue(testIssue, steps, testVersionManager.getLatestVersionId(testIssue.getId()));
    }

    private List<TestRunCustomFieldBean> toRunCustomFieldBeans(List<CustomFieldValueBean> fields) {
        return fields.stream()
            .map(field -> field.getCustomField().getType().getCategory().toRunFieldBean(fieldTypeHelper, field))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());
    }

    @Override
    public OperationResult<List<TestStepCustomFieldBean>> getStepCustomFieldsFormatted(TestStep step, String defaultDateFormat,
                                                                                       String defaultDateTimeFormat, @Nullable TimeZone userTimeZone) {
        // Uses the same date formatting as getResultFieldBeans, with toStepFieldBean building each
        // bean.
        return getStepFieldValues(step)
            .map(FieldValuesBean::getFields)
            .map(fields -> formatDateFieldsForResult(fields, defaultDateFormat, defaultDateTimeFormat, userTimeZone));
    }

    private List<TestStepCustomFieldBean> formatDateFieldsForStep(List<CustomFieldValueBean> fields, String defaultDateFormat,
                                                                  String defaultDateTimeFormat, TimeZone userTimeZone) {
        // Fields with no rendered bean are dropped.
        return fields.stream()
            .map(field -> formatDateField(field, defaultDateFormat, defaultDateTimeFormat, userTimeZone))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());
    }

    private List<TestStepCustomFieldBean> formatDateFieldsForResult(List<CustomFieldValueBean> fields, String defaultDateFormat,
                                                                    String defaultDateTimeFormat, TimeZone userTimeZone) {
        return fields.stream()
            .map(field -> formatDateFieldFromValue(field, defaultDateFormat, defaultDateTimeFormat, userTimeZone))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());
    }

    /**
     * Builds the bean with toStepResultFieldBean; only date and date-time fields are reformatted,
     * others pass through as built.
     */
    private Optional<TestStepCustomFieldBean> formatDateField(CustomFieldValueBean field, String defaultDateFormat,
                                                              String defaultDateTimeFormat, TimeZone userTimeZone) {
        Optional<TestStepCustomFieldBean> renderedField = field.getCustomField().getType().getCategory()
            .toStepResultFieldBean(fieldTypeHelper, field);
        if (renderedField.isPresent() && isDateField(field.getCustomField())) {
            // Date-time fields use the date-time format, date fields the plain date format.
            boolean isDateTime = field.getCustomField().getType() == CustomFieldType2.DATE_TIME;
            String format = isDateTime ? defaultDateTimeFormat : defaultDateFormat;
            // A date field's rendered bean is treated as a DataFieldBean, whose value is rewritten
            // in place.
            renderedField
                .map(DataFieldBean.class::cast)
                .ifPresent(dataField -> convertDateValue(dataField, format, isDateTime, userTimeZone));
        }
        return renderedField;
    }

    private Optional<TestStepCustomFieldBean> formatDateFieldFromValue(CustomFieldValueBean field, String defaultDateFormat,
                                                                       String defaultDateTimeFormat, TimeZone userTimeZone) {
        // Same as formatDateField, but the bean comes from toStepFieldBean.
        Optional<TestStepCustomFieldBean> renderedField = field.getCustomField().getType().getCategory()
            .toStepFieldBean(fieldTypeHelper, field);
        if (renderedField.isPresent() && isDateField(field.getCustomField())) {
            boolean isDateTime = field.getCustomField().getType() == CustomFieldType2.DATE_TIME;
            String format = isDateTime ? defaultDateTimeFormat : defaultDateFormat;
            renderedField
                .map(DataFieldBean.class::cast)
                .ifPresent(dataField -> convertDateValue(dataField, format, isDateTime, userTimeZone));
        }
        return renderedField;
    }

    private void convertDateValue(DataFieldBean dateField, String format, boolean dateTime, TimeZone userTimeZone)  {
        try {
            // Blank values are left unchanged; stored values are read as "yyyy-MM-dd'T'HH:mm'Z'"
            // for date-time fields and "yyyy-MM-dd" for dates.
            if (StringUtils.isNotBlank(dateField.getValue())) {
                String dateValue = convertDate(dateField.getValue(), dateTime ? "yyyy-MM-dd'T'HH:mm'Z'" : "yyyy-MM-dd", format, dateTime, userTimeZone);
                dateField.setValue(dateValue);
            }
        } catch (ParseException e1) {
            // A value that does not parse is logged and kept in its stored form.
            LOG.error("Error converting date custom field bean to new format:", e1);
        }
    }

    private String convertDate(String value, String initialDateFormat, String newDateFormat, boolean dateTime, @Nullable TimeZone userTimeZone) throws ParseException {
        // The user's time zone is applied only to date-time values and only when one is given;
        // dates, and date-times without a zone, are just reformatted.
        if (userTimeZone != null && dateTime) {
            return DateUtil.convertUTCDateToNewFormatInTimeZone(value, initialDateFormat, newDateFormat, userTimeZone);
        } else {
            return DateUtil.parseDateToNewDateFormat(value, initialDateFormat, newDateFormat);
        }
    }

    private boolean isDateField(CustomFieldBean cf) {
        return cf.getType() == CustomFieldType2.DATE || cf.getType() == CustomFieldType2.DATE_TIME;
    }

    private List<FieldOptionBean> intersectOptions(List<FieldOptionBean> fieldOptions, List<FieldOptionBean> mergeCandidates) {
        // Collects the values of the field's existing options to test candidates against.
        Set<String> existingValues = fieldOptions.stream()
            .map(FieldOptionBean::getValue)
            .collect(Collectors.toSet());

        // Candidates with id -1 are dropped, then those whose value is not among the existing
        // options, e.g. options {High, Low} and candidates (-1, High), (4, High), (5, Mid) leave
        // only (4, High).
        return mergeCandidates.stream()
            .filter(fo -> fo.getId() != -1)
            .filter(fo -> existingValues.contains(fo.getValue()))
            .collect(Collectors.toList());
    }

    private OperationResult<CustomFieldMementoBean> createStepMemento(TestStep step, int mementoId) {
        // The memento bean is built from the step's current values and carries the given memento
        // id.
        return getStepFieldValues(step)
            .flatMap(fields -> customFieldBeanFactory.createMementoBean(fields, mementoId));
    }

    @Override
    public OperationResult<FieldValuesBean> renderStepValues(TestStep step, Issue testIssue) {
        // Uses the test issue's project and render context rather than looking the step's issue
        // up; a missing project fails with the fixed message.
        return Optional.ofNullable(testIssue.getProjectObject())
            .map(Project::getId)
            .map(customFieldRepository::getTestStepFields)
            .map(projectFields -> getStepFieldValuesOrCall(projectFields, step))
            .map(fieldValues -> renderFieldValues(fieldValues, testIssue.getIssueRenderContext()))
            .orElseGet(() -> OperationResult.fail("Invalid step when getting the step values"));
    }

    @Override
    public OperationResult<FieldValuesBean> getRunFieldValues(TestRun testRun) {
        // A null renderer for the run fails with "Invalid Test Run".
        return Optional.ofNullable(wikiRendererService.getRendererForRun(testRun))
            .map(renderer -> renderRunFieldsWith(testRun, renderer))
            .orElseGet(() -> OperationResult.fail("Invalid Test Run"));
    }

    @Override
    public boolean stepHasFieldInProject(TestStep step)
    {
        // Throws IllegalStateException when the step's project cannot be resolved instead of
        // returning false.
        return findProjectId(step)
            .map(pid -> customFieldRepository.hasStepFields(step, pid))
            .orElseThrow(() -> new IllegalStateException("Cannot find project of step " + step.getID()));
    }

    private OperationResult<FieldValuesBean> renderRunFieldsWith(TestRun testRun, WikiRendererFactory renderer) {
        // Reads the run's memento values, then renders them with the given renderer.
        return getRunValuesBean(testRun).flatMap(fields -> renderRunFields(fields, renderer));
    }

    private OperationResult<FieldValuesBean> renderRunFields(FieldValuesBean fieldValues, WikiRendererFactory renderer) {
        // Any field that fails to render fails the whole run.
        return renderRunFieldList(fieldValues, renderer)
            .map(clearFields -> withRenderedFields(clearFields, fieldValues))
            .orElseGet(() -> OperationResult.fail("Error rendering test run values"));
    }

    private OperationResult<FieldValuesBean> withRenderedFields(List<CustomFieldValueBean> clearFields, FieldValuesBean fieldValues) {
        // The rendered copy keeps id, rank, parent and version, but has no attachments.
        return OperationResult.success(new FieldValuesBean(
            fieldValues.getEntityId(),
            fieldValues.getRank(),
            fieldValues.getParentEntityId(),
            clearFields,
            Collections.emptyList(),
            fieldValues.getTestVersionId()
        ));
    }

    @Override
    public OperationResult<TestStepFieldValuesBean> getStepValuesForIssue(Issue issue, List<TestStep> steps, Integer version) {
        // Reads the values of the given version and then renders them with the issue's context.
        return getStepValuesForVersion(issue, steps, version)
            .flatMap(this::renderTestStepBean);
    }

    @Override
    public OperationResult<TestStepFieldValuesBean> getIssueStepValuesDefault(Issue issue) {
        return getStepValuesOrEmpty(issue, testVersionManager.getLatestVersionId(issue.getId()));
    }

    @Override
    public OperationResult<TestStepFieldValuesBean> getStepValuesOrEmpty(Issue issue, Integer version) {
        // With no steps the issue gets an empty success bean without rendering.
        List<TestStep> testSteps = testStepRepository.findByIssue(issue.getId(), version);
        return CollectionUtils.isNotEmpty(testSteps) ? getStepValuesForIssue(issue, testSteps, version) : OperationResult.success(TestStepFieldValuesBean.empty(issue, version));
    }

    private OperationResult<TestStepFieldValuesBean> renderTestStepBean(TestStepFieldValuesBean stepValues) {
        // The render context comes from the test issue; an unresolved issue fails the whole
        // result.
        return Optional.ofNullable(issueManager.getIssueObject(stepValues.getTestId()))
            .map(Issue::getIssueRenderContext)
            .map(context -> renderStepFieldValues(stepValues, context))
            .orElseGet(() -> OperationResult.fail("Could not get renderContext for test issue"));
    }

    private OperationResult<TestStepFieldValuesBean> renderStepFieldValues(TestStepFieldValuesBean stepValues, IssueRenderContext context) {
        // Every step bean is rendered first, and the results are collected before checking them.
        List<OperationResult<FieldValuesBean>> unresolvedResult = stepValues.getFieldValuesBeans().stream()
            .map(sv -> renderFieldValues(sv, context))
            .collect(Collectors.toList());
        // This stream is lazy and only consumed in the orElseGet below, so get is called only when
        // no render failed.
        Stream<FieldValuesBean> renderedStep = unresolvedResult.stream()
            .map(OperationResult::get);
        // If any render failed, its message becomes the failure of the whole result; otherwise the
        // rendered beans replace the originals.
        return unresolvedResult.stream()
            .filter(OperationResult::failed)
            .findAny()
            .map(OperationResult::getMessage)
            .map(OperationResult::<TestStepFieldValuesBean>fail)
            .orElseGet(() -> withStepFieldValues(stepValues, renderedStep.collect(Collectors.toList())));
    }

    private OperationResult<TestStepFieldValuesBean> withStepFieldValues(TestStepFieldValuesBean stepValues,
                                                                         List<FieldValuesBean> renderedFields) {
        // Keeps the test id and version and swaps in the rendered step beans.
        return OperationResult.success(new TestStepFieldValuesBean(stepValues.getTestId(),
            renderedFields, stepValues.getTestVersionId()));
    }

    private OperationResult<FieldValuesBean> renderFieldValues(FieldValuesBean fieldValues, IssueRenderContext context) {
        // A failed field render fails the step with the fixed message.
        return renderFieldList(fieldValues, context)
            .map(clearFields -> OperationResult.success(copyWithFields(fieldValues, clearFields)))
            .orElseGet(() -> OperationResult.fail("Failed rendering Test Step values"));
    }

    private FieldValuesBean copyWithFields(FieldValuesBean fieldValues, List<CustomFieldValueBean> clearFields) {
        // Copies every property except the fields, including the test call bean, so call steps
        // keep their call data after rendering.
        return FieldValuesBean.builder()
            .withRank(fieldValues.getRank())
            .withAttachments(fieldValues.getAttachments())
            .withFields(clearFields)
            .withEntityId(fieldValues.getEntityId())
            .withParentEntityId(fieldValues.getParentEntityId())
            .withTestCallBean(fieldValues.getTestCallBean())
            .withTestVersion(fieldValues.getTestVersionId())
            .build();
    }

    private Optional<List<CustomFieldValueBean>> renderFieldList(FieldValuesBean fieldValues, IssueRenderContext context) {
        // Renders every field first; any empty result logs an error and empties the whole list,
        // otherwise all values are unwrapped in order.
        List<Optional<CustomFieldValueBean>> renderedFieldList = renderEachField(fieldValues, context);
        return renderedFieldList.stream()
            .filter(o -> !o.isPresent())
            .findAny()
            .map(failed -> renderError())
            .orElseGet(() -> unwrapRenderedFields(renderedFieldList));
    }

    private List<Optional<CustomFieldValueBean>> renderEachField(FieldValuesBean fieldValues, IssueRenderContext context) {
        // Each value is paired with the issue render context and rendered by its field type.
        return fieldValues.getFields().stream()
            .map(f -> new StepValueRenderBean(f, context))
            .map(this::renderValue)
            .collect(Collectors.toList());
    }

    private Optional<List<CustomFieldValueBean>> renderRunFieldList(FieldValuesBean fieldValues, WikiRendererFactory renderer) {
        // Same all-or-nothing rule as renderFieldList, using the run's wiki renderer.
        List<Optional<CustomFieldValueBean>> renderedFieldList = renderEachRunField(fieldValues, renderer);
        return renderedFieldList.stream()
            .filter(o -> !o.isPresent())
            .findAny()
            .map(failed -> renderError())
            .orElseGet(() -> unwrapRenderedFields(renderedFieldList));
    }

    private List<Optional<CustomFieldValueBean>> renderEachRunField(FieldValuesBean fieldValues, WikiRendererFactory renderer) {
        // Each value is paired with the run's renderer instead of an issue context.
        return fieldValues.getFields().stream()
            .map(f -> new TestRunValueRenderBean(f, renderer))
            .map(this::renderValue)
            .collect(Collectors.toList());
    }

    private Optional<List<CustomFieldValueBean>> unwrapRenderedFields(List<Optional<CustomFieldValueBean>> renderedFieldList) {
        // Only called when every element is present, so get cannot fail here.
        return Optional.of(renderedFieldList.stream().map(Optional::get).collect(Collectors.toList()));
    }

    private Optional<CustomFieldValueBean> renderValue(ValueRenderBean valueBean) {
        // The field type renders the value; an empty result marks a render failure.
        return valueBean.getValue().getCustomField().getType().render(fieldTypeHelper, valueBean);
    }

    private Optional<List<CustomFieldValueBean>> renderError() {
        LOG.error("Error occurred while rendering test step values");
        // Logs and returns empty so the callers fail the whole render.
        return Optional.empty();
    }

    @Override
    public boolean isEmptyAndRequired(CustomFieldValueBean customFieldValue) {
        // A null value is logged at debug level and counts as not empty-and-required.
        if (customFieldValue == null) {
            LOG.debug("Error in isCustomFieldEmptyAndRequired: Custom Field is null");
            return false;
        }
        return customFieldValue.fieldValueIsEmpty()
            && customFieldValue.getCustomField().getRequired();
    }

    @Override
    public List<CustomFieldBean> getRunFields(TestRun run, Project project) {
        // A run without mementos asks the run field configuration service, looked up through
        // ComponentAccessor, for the project's fields; otherwise the fields come from the run's
        // mementos with deleted ones removed.
        List<TestRunCfMemento> runMementos = findRunMementos(run.getID());
        return CollectionUtils.isEmpty(runMementos)
            ? ComponentAccessor.getOSGiComponentInstanceOfType(TestRunCustomFieldConfigurationService.class)
            .getCustomFields(project, run)
            : customFieldBeanFactory.createRunFieldBeans(runMementos).stream()
            .filter(field -> !field.getDeleted())
            .collect(Collectors.toList());
    }

    @Override
    public Optional<FieldValuesBean> preprocessFieldValues(FieldValuesBean fieldValuesBean) {
        List<CustomFieldValueBean> fields = fieldValuesBean.getFields();
        // Each field type preprocesses its value; fields with no result are dropped.
        List<CustomFieldValueBean> preprocessedFields = fields.stream()
            .map(this::renderFieldValue)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());
        // Losing any field rejects the whole bean rather than saving a partial one.
        if (preprocessedFields.size() != fields.size()) {
            LOG.error("Failed Pre-processing one or more field values");
            return Optional.empty();
        }

        // The input is copied before the fields and version are replaced, so the caller's bean is
        // not changed.
        FieldValuesBean preprocessedFieldValues = new FieldValuesBean(fieldValuesBean);
        preprocessedFieldValues.setFields(preprocessedFields);
        preprocessedFieldValues.setTestVersionId(resolveVersionId(fieldValuesBean));
        return Optional.of(preprocessedFieldValues);
    }

    private Integer resolveVersionId(FieldValuesBean fieldValuesBean) {
        // A missing version id falls back to the latest version of the parent entity.
        return Optional.ofNullable(fieldValuesBean.getTestVersionId()).orElseGet(() -> testVersionManager.getLatestVersionId(fieldValuesBean.getParentEntityId()));
    }

    @Override
    public OperationResult<FieldValuesBean> getRunValuesBean(TestRun run) {
        // A null run fails with the fixed message; otherwise the result always succeeds, possibly
        // with no fields.
        return Optional.ofNullable(run)
            .map(r -> buildRunFieldValues(r.getID()))
            .map(fields -> buildRunValuesBean(run, fields))
            .map(OperationResult::success)
            .orElseGet(() -> OperationResult.fail("Unable to fetch test run's project"));
    }

    @Override
    public List<TestRunCfMemento> findRunMementos(int runId) {
        return testRunCfMementoRepository.findByRunId(runId);
    }

    private List<CustomFieldValueBean> buildRunFieldValues(int runId) {
        // The run's mementos are read once and shared by the data and option streams.
        List<TestRunCfMemento> mementos = testRunCfMementoRepository.findByRunId(runId);
        // Data values are passed before option values, so on equal ranks data fields come first;
        // mementos of any other category are left out.
        return mergeAndSortByRank(dataMementoValues(mementos), optionMementoValues(mementos));
    }

    private Stream<CustomFieldValueBean> dataMementoValues(List<TestRunCfMemento> mementos) {
        // Only mementos of the DATA category become data values.
        return mementos.stream()
            .filter(memento -> memento.getType().getCategory() == CustomFieldCategory.DATA)
            .map(this::toRunValue);
    }

    private CustomFieldValueBean toRunValue(TestRunCfMemento memento) {
        // A data memento without a stored value still yields a bean, built as an empty value.
        return testRunCfMementoRepository.findValue((long) memento.getID())
            .map(value -> customFieldBeanFactory.createRunDataValue(memento, value))
            .orElseGet(() -> customFieldBeanFactory.createEmptyRunValue(memento));
    }

    private Stream<CustomFieldValueBean> optionMementoValues(List<TestRunCfMemento> mementos) {
        // Only mementos of the OPTION category become option values.
        return mementos.stream()
            .filter(memento -> memento.getType().getCategory() == CustomFieldCategory.OPTION)
            .map(this::toRunOptionValue);
    }

    private CustomFieldValueBean toRunOptionValue(TestRunCfMemento memento) {
        // The stored options of the memento are handed to the factory as a raw list.
        List options = testRunCfMementoRepository.findOptions(memento.getID());
        return customFieldBeanFactory.createRunOptionValue(memento, options);
    }

    private FieldValuesBean buildRunValuesBean(TestRun run, List<CustomFieldValueBean> fields) {
        // The version is resolved from the run's version id and test issue, and its id is stored
        // in the bean.
        TestVersion version = testVersionManager.getVersion(run.getTestVersionId(), run.getTestIssueId());
        // The run's test execution issue becomes the parent entity, and runs carry no attachments
        // here.
        return new FieldValuesBean(
            run.getID(),
            run.getRank(),
            run.getTestExecIssue(),
            fields,
            Collections.emptyList(),
            version.getID()
        );
    }

    @Override
    public OperationResult<FieldValuesBean> preRenderFields(final FieldValuesBean fieldValues) {
        final List<CustomFieldValueBean> fields = fieldValues.getFields();
        // Each field is rendered with no issue context; a field that fails to render is dropped.
        final List<CustomFieldValueBean> renderedFields = fields.stream()
            .map(field -> new StepValueRenderBean(field, null))
            .map(this::renderValue)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());
        // Losing any field fails the whole pre-render; otherwise a copy keeps the attachments.
        if (renderedFields.size() != fields.size()) {
            return OperationResult.fail("Failed to pre-render one or more fields");
        } else {
            return OperationResult.success(new FieldValuesBean(
                fieldValues.getEntityId(),
                fieldValues.getRank(),
                fieldValues.getParentEntityId(),
                renderedFields,
                fieldValues.getAttachments(),
                fieldValues.getTestVersionId()
            ));
        }
    }

    @Override
    public Optional<TestRunCfMemento> saveRunMemento(TestRunCfMementoBean memento) {
        // Stores the memento as given and returns the stored entity, if any.
        return testRunCfMementoRepository.save(memento);
    }

    @Override
    public void updateRunFieldValueCf(TestRun testRun, CustomFieldValueBean fieldValue) {
        // The field's existing memento is removed before the new one is added, so the lookup by
        // field id cannot find the new memento.
        updateRunMementoValue(testRun, fieldValue);
        addRunMemento(testRun, fieldValue);
    }

    private void updateRunMementoValue(TestRun testRun, CustomFieldValueBean fieldValue) {
        // Option and data mementos are removed through different repository calls, chosen by the
        // field's category.
        if (fieldValue.getCustomField().getType().getCategory() == CustomFieldCategory.OPTION) {
            removeOptionMemento(testRun, fieldValue.getCustomField().getId());
        } else {
            removeDataMemento(testRun, fieldValue.getCustomField().getId());
        }
    }

    private void removeDataMemento(TestRun run, String fieldId) {
        // Nothing happens when the run has no memento for the field.
        testRunCfMementoRepository.findByField(run, fieldId).ifPresent(testRunCfMementoRepository::deleteDataMemento);
    }

    private void removeOptionMemento(TestRun run, String fieldId) {
        testRunCfMementoRepository.findByField(run, fieldId).ifPresent(testRunCfMementoRepository::deleteOptionMemento);
    }

    private void addRunMemento(TestRun run, CustomFieldValueBean fieldValue) {
        // The new memento carries only the run and field id.
        TestRunCfMementoBean memento = TestRunCfMementoBean.builder()
            .withTestRun(run)
            .withFieldId(fieldValue.getCustomField().getId())
            .build();
        testRunCfMementoRepository.create(memento);

        // Renumbering after the insert keeps the run's memento ranks consecutive.
        reorderRunMementos(run);
    }

    // renumbers the run's memento ranks to 1..n, keeping their current order
    private void reorderRunMementos(TestRun run){
        List<TestRunCfMemento> mementoList = testRunCfMementoRepository.findByTestRun(run);
        // Sorted by current rank before renumbering; the sort is stable, so ties keep the
        // repository order.
        mementoList.sort(Comparator.comparingLong(TestRunCfMemento::getRank));

        if(CollectionUtils.isNotEmpty(mementoList)) {
            for (int i = 0; i < mementoList.size(); i++) {
                TestRunCfMemento memento = mementoList.get(i);
                long currentRank = memento.getRank();
                long newRank = (long) (i + 1);
                // Only mementos whose rank changes are written back, e.g. ranks 2, 5, 9 become 1,
                // 2, 3.
                if(newRank != currentRank){
                    memento.setRank(newRank);
                    testRunCfMementoRepository.update(memento);
                }
            }
        }
    }

    @Override
    public void clearRunFields(TestRun testRun) {
        // Each memento is first removed through its category's delete, then any left over are
        // deleted by run.
        removeRunMementos(testRun);
        deleteRunMementos(testRun);
    }

    private void removeRunMementos(TestRun testRun) {
        testRunCfMementoRepository.findByTestRun(testRun).forEach(memento -> removeRunMemento(testRun, memento));
    }

    private void removeRunMemento(TestRun testRun, TestRunCfMemento memento) {
        // Chooses the option or data delete from the memento's category.
        if (memento.getType().getCategory() == CustomFieldCategory.OPTION) {
            removeOptionMemento(testRun, memento.getFieldId());
        } else {
            removeDataMemento(testRun, memento.getFieldId());
        }
    }

    @Override
    public void deleteRunMementos(TestRun testRun) {
        if (testRun != null) {
            // A null run is ignored; after deleting, the remaining mementos are renumbered.
            testRunCfMementoRepository.deleteByTestRun(testRun);
            reorderRunMementos(testRun);
        }
    }

    @Override
    public boolean isSameFieldValues(FieldValuesBean first, FieldValuesBean second) {
        // Requires equal rank as well as equal fields; isEquivalentFieldValues drops the rank
        // check.
        return haveSameRank(first, second) && haveSameFieldIds(first, second) && allFieldsMatch(first, second);
    }

    @Override
    public boolean isEquivalentFieldValues(FieldValuesBean first, FieldValuesBean second) {
        // Same check without the rank, so the same fields with equal values at different positions
        // are equivalent.
        return haveSameFieldIds(first, second) && allFieldsMatch(first, second);
    }

    private boolean haveSameRank(FieldValuesBean first, FieldValuesBean second) {
        return first.getRank() == second.getRank();
    }

    private boolean allFieldsMatch(FieldValuesBean first, FieldValuesBean second) {
        // Every field of the second bean must match the field with the same id and type in the
        // first.
        return second.getFields().stream().allMatch(field -> fieldMatches(field, first));
    }

    private boolean fieldMatches(CustomFieldValueBean field, FieldValuesBean fieldValues) {
        String id = field.getCustomField().getId();
        CustomFieldType2 type = field.getCustomField().getType();
        // The field type compares the two values; if the first bean's field with this id has
        // another type, IllegalStateException is thrown.
        return findFieldById(fieldValues, id, type)
            .map(
                extra -> type.matches(fieldTypeMatcher, new ValueCompareBean(field, extra))
            )
            .orElseThrow(() -> new IllegalStateException("Field value matching in invalid state"));
    }

    private Optional<CustomFieldValueBean> findFieldById(FieldValuesBean byValues, String id, CustomFieldType2 type) {
        // Takes the first field with the id and only then checks the type, so a type mismatch
        // gives an empty result.
        return byValues.getFields().stream()
            .filter(f -> StringUtils.equals(f.getCustomField().getId(), id))
            .findFirst()
            .filter(f -> f.getCustomField().getType() == type);
    }

    private Set<String> getFieldIds(FieldValuesBean fieldValues) {
        // A set, so duplicate ids collapse into one.
        return fieldValues.getFields().stream()
            .map(CustomFieldValueBean::getCustomField)
            .map(CustomFieldBean::getId)
            .collect(Collectors.toSet());
    }

    private boolean haveSameFieldIds(FieldValuesBean first, FieldValuesBean second) {
        // Compared as sets of ids; the order of fields does not matter.
        return CollectionUtils.isEqualCollection(getFieldIds(first), getFieldIds(second));
    }

    @Override
    public boolean isSameStepValues(TestStepFieldValuesBean fields, TestStepFieldValuesBean extraFields) {
        return matchStepValueLists(fields.getFieldValuesBeans(), extraFields.getFieldValuesBeans());
    }

    private boolean matchStepValueLists(List<FieldValuesBean> left, List<FieldValuesBean> right) {
        // Lists of different sizes never match; a null list counts as size 0.
        if (CollectionUtils.size(left) != CollectionUtils.size(right)) {
            return false;
        }

        // Steps are compared by position, so the same steps in another order do not match.
        List<Pair<FieldValuesBean, FieldValuesBean>> pairs = IntStream.range(0, CollectionUtils.size(left))
            .mapToObj(idx -> Pair.of(left.get(idx), right.get(idx))).collect(Collectors.toList());

        // Cheap id and rank checks come first; value comparison runs only if both pass.
        return allEntityIdsMatch(pairs)
            && allRanksMatch(pairs)
            && allValuesMatch(pairs);
    }

    private boolean allValuesMatch(List<Pair<FieldValuesBean, FieldValuesBean>> pairs) {
        return pairs.stream().allMatch(pair -> isSameFieldValues(pair.getLeft(), pair.getRight()));
    }

    private boolean allRanksMatch(List<Pair<FieldValuesBean, FieldValuesBean>> pairs) {
        return pairs.stream().allMatch(pair -> pair.getRight().getRank() == pair.getLeft().getRank());
    }

    private boolean allEntityIdsMatch(List<Pair<FieldValuesBean, FieldValuesBean>> pairs) {
        return pairs.stream().allMatch(pair -> pair.getLeft().getEntityId() == pair.getRight().getEntityId());
    }

    private Optional<CustomFieldValueBean> renderFieldValue(CustomFieldValueBean field) {
        // The field type preprocesses the value; an empty result marks failure.
        return field.getCustomField().getType().preprocess(fieldTypeHelper, field);
    }

    @Override
    public CustomFieldBean findNativeFieldBean(NativeField nativeField, Project project) {
        // Searches the project's TEST_STEP fields for the id encoded from the native field and
        // project id.
        List<CustomFieldBean> fields = listProjectFields(project, FieldEntity.TEST_STEP);
        String unique = StepFieldEncoderDecoder.encode(nativeField, project.getId());
        // Ids are compared ignoring case; no match throws IllegalStateException.
        return fields.stream().filter(f -> StringUtils.equalsIgnoreCase(f.getId(), unique))
            .findFirst().orElseThrow(() -> new IllegalStateException("field is not present"));
    }

    @Override
    public Map<Long, CustomFieldValue2> groupValuesByStep(CustomFieldBean field) {
        // Finds every value of the field, then counts how many steps share each value group.
        List<CustomFieldValueBean> values = field.getType().findValues(fieldTypeHelper, field);
        // Maps each step key to the count of its group.
        Map<StepKey, Long> stepCounts = countStepsByValue(values);

        // Each value is paired with its step entry and grouped by that count, e.g. group counts 3
        // and 1 with values on step 11 (count 3) and step 12 (count 1) give {3: [step 11 value],
        // 1: [step 12 value]}.
        return values.stream()
            .map(val -> new StepValueEntry(val, findStepEntry(stepCounts, val.getEntityId())))
            .collect(Collectors.groupingBy(
                stepV -> stepV.getStepEntry().getCount(),
                Collectors.mapping(
                    stepV -> new ValueWithStep(stepV.getStepEntry().getStep(), stepV.getValue()),
                    Collectors.collectingAndThen(
                        Collectors.toList(),
                        CustomFieldValue2::new
                    )
                )
            ));
    }

    @Override
    public boolean hasFieldsForEntity(long projectId, FieldEntity entity) {
        // The third argument is passed as null; any stored field counts.
        return customFieldRepository.countFields(projectId, entity, null) > 0;
    }

    @Override
    public List<CustomFieldBean> listAllFields(Project project, FieldEntity entityType) {
        // Uses the entity's extra field view, unlike listProjectFields.
        ProjectFields fields = entityType.getExtraProjectFields(fieldTypeHelper, project);
        return customFieldBeanFactory.createFieldBeans(project.getId(), fields);
    }

    @Override
    public String getNativeFieldValue(List<CustomFieldValueBean> fieldValues, NativeField nativeField) {
        // Finds the first value matching the native field and returns its migration value; that
        // value is cast to MigrationCustomFieldSingleValueBean, and no match gives an empty
        // string.
        return fieldValues.stream()
            .map(field -> toNativeFieldValueBean(field, nativeField))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(field -> field.getCustomField().getType().toMigrationValue(fieldTypeHelper, field))
            .map(MigrationCustomFieldSingleValueBean.class::cast)
            .map(MigrationCustomFieldSingleValueBean::getValue)
            .findFirst().orElse("");
    }

    @Override
    public Optional<FieldValuesBean> findFieldValuesForMemento(TestStepMemento memento, TestRun run) {

        // If a custom field memento exists, its values are used even when they are empty; the step
        // text is read only when no memento exists.
        Optional<CustomFieldMemento> customMemento = customFieldRepository.findMemento(memento.getID());
        if (customMemento.isPresent()) {
            return customMemento
                .flatMap(RavenCustomFieldUtil::getFieldValuesBean)
                .map(this::loadFieldNames);
        }
        return findFieldValuesFromStep(memento, run);
    }

    @Override
    public OperationResult<FieldValuesBean> getStepFieldValuesFresh(TestStep step) {
        // Reads values with loadFieldValuesById and does not treat call steps separately, unlike
        // getStepFieldValues.
        return findProjectId(step)
            .map(customFieldRepository::getTestStepFields)
            .map(fields -> buildStepFieldValue(fields, step))
            .map(OperationResult::success)
            .orElseGet(this::stepNotFoundError);
    }

    @Override
    public void ensureCustomFieldsForProject(long projectId) {
        // findNativeFieldConfigs creates the settings a native step field is missing, with the
        // defaults (enabled, not required, the field's own rank).
        List<FieldConfig2> nativeConfigs = customFieldRepository.findNativeFieldConfigs(projectId);
        LOG.debug("Project {} has {} native step field settings", projectId, nativeConfigs.size());
    }

    @Override
    public void loadProjectFields(long projectId) {
        // Settings are looked up again from the store, so changes made elsewhere are seen.
        customFieldRepository.clearCache();
        ensureCustomFieldsForProject(projectId);
        // Each lookup by encoded key keeps the settings row in the repository's cache.
        long loaded = Stream.of(FieldEntity.values())
            .flatMap(entity -> entity.loadExtCfgs(customFieldRepository, projectId).stream())
            .map(FieldExtCfg::getField)
            .map(customFieldRepository::findExtraConfig)
            .filter(Optional::isPresent)
            .count();
        LOG.debug("Loaded {} field settings of project {}", loaded, projectId);
    }

    @Override
    public boolean hasUnsupportedFields(Long projectId, FieldEntity entity) {
        // Null arguments or an unknown project give false; the project case is logged.
        if (projectId == null || entity == null) {
            return false;
        }
        Project project = projectManager.getProjectObj(projectId);
        if (project == null) {
            LOG.error("No project found with ID: {}", projectId);
            return false;
        }
        // The project views hold only data and option fields; every field of the entity that is
        // stored beside them has no type or a type that is not a custom one.
        ProjectFields supported = entity.getProjectFields(fieldTypeHelper, project);
        // Counts the supported fields, e.g. 3 data and 1 option field give 4, so 5 stored custom
        // fields return true.
        int supportedCount = supported.getDataFields().size() + supported.getOptionFields().size();
        return customFieldRepository.countCustomFields(projectId, entity) > supportedCount;
    }

    @Override
    public List<StepFieldDefinition> getStepFieldDefinitions(Project project) {
        // Uses the primary TEST_STEP view of the project.
        ProjectFields projectFields = FieldEntity.TEST_STEP.getProjectFields(fieldTypeHelper, project);
        // A field without settings is neither required nor disabled, so it is left out like the
        // deleted ones.
        return Stream.concat(projectFields.getDataFields().stream(), projectFields.getOptionFields().stream())
            .map(field -> customFieldRepository.findExtraConfig(StepFieldEncoderDecoder.encode(field))
                .filter(settings -> !settings.getDeleted())
                .map(settings -> new StepFieldDefinition(field, settings)))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .sorted(Comparator.comparingLong(definition -> definition.getSettings().getRank()))
            .collect(Collectors.toList());
    }

    @Override
    public boolean hasDeactivatedStepFields(Project project) {
        // True as soon as any native field config of the project is disabled.
        return listFieldConfigs(project).stream()
            .map(FieldConfig2::getExtCfg)
            .anyMatch(settings -> !settings.getEnabled());
    }

    private Optional<CustomFieldValueBean> toNativeFieldValueBean(CustomFieldValueBean field, NativeField nativeField) {
        // Non-native fields never match.
        if (field.getCustomField().getType() != CustomFieldType2.NATIVE) {
            return Optional.empty();
        }
        if (isCompatibilityField(field)) {
            // Compatibility fields match by comparing their untranslated name with the native
            // field's name.
            if (field.getCustomField().getUntranslatedName().equals(nativeField.getFieldName())) {
                return Optional.of(field);
            } else {
                return Optional.empty();
            }
        }
        // Other native fields match by decoding their id; an id that does not decode gives no
        // match.
        Optional<NativeField> foundNativeField = StepFieldEncoderDecoder.decodeNativeField(field.getCustomField().getId());
        if (!foundNativeField.isPresent()) {
            return Optional.empty();
        } else {
            // The decoded native field must be the same object as the one asked for.
            if (nativeField != foundNativeField.get()) {
                return Optional.empty();
            }
        }
        return Optional.of(field);
    }

    private boolean isCompatibilityField(CustomFieldValueBean field) {
        // Delegates to the compatibility helper to tell whether the field is a compatibility
        // value.
        return TestStepCustomFieldCompatibilityUtil.isCompatibilityValue(field.getCustomField());
    }

    private Map<StepKey, Long> countStepsByValue(List<CustomFieldValueBean> values) {
        // Collectors.toMap without a merge function throws IllegalStateException if one step key
        // appears in two groups.
        return loadStepGroups(values).stream()
            .map(this::mapStepsToCounts)
            .map(Map::entrySet)
            .flatMap(Set::stream)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Map<StepKey, Long> mapStepsToCounts(StepGroup stepGroup) {
        // Each step of the group maps to the group's count; a duplicate key keeps the later entry,
        // which has the same count anyway.
        return stepGroup.getSteps().stream().collect(Collectors.toMap(k -> k,
            k -> stepGroup.getCount(),
            (e1, e2) -> e2,
            LinkedHashMap::new));
    }

    private List<StepGroup> loadStepGroups(List<CustomFieldValueBean> values) {
        // The distinct entity ids of the values are collected in first-seen order and passed to
        // the DAO.
        Set<Integer> steps = values.stream()
            .map(CustomFieldValueBean::getEntityId)
            .collect(Collectors.toCollection(LinkedHashSet::new));
        return testStepDao.findStepsByIssueIds(steps);
    }

    private StepEntry findStepEntry(Map<StepKey, Long> stepCounts, int stepId) {
        // The step key is found by step id; a value whose step is in no group throws
        // IllegalStateException.
        return stepCounts.entrySet().stream()
            .filter(e -> e.getKey().getStepId() == stepId)
            .findFirst()
            .map(e -> new StepEntry(e.getValue(), e.getKey()))
            .orElseThrow(() -> new IllegalStateException("Step not found " + stepId));
    }

    /**
     * Pairs a step key with the count of the group it belongs to.
     */
    static class StepEntry {
        private final long count;
        private final StepKey step;

        StepEntry(long count, StepKey step) {
            this.count = count;
            this.step = step;
        }

        public long getCount() {
            return count;
        }

        public StepKey getStep() {
            return step;
        }
    }

    /**
     * Pairs a field value with the step entry of the step that holds it, so groupValuesByStep can
     * group by count.
     */
    static class StepValueEntry {
        private final CustomFieldValueBean value;
        private final StepEntry stepEntry;

        StepValueEntry(CustomFieldValueBean value, StepEntry stepEntry) {
            this.value = value;
            this.stepEntry = stepEntry;
        }

        public CustomFieldValueBean getValue() {
            return value;
        }

        public StepEntry getStepEntry() {
            return stepEntry;
        }
    }

    // loads the custom field values of the steps of one test version
    class StepFieldLoader {

        private final long issueId;
        private final int versionId;
        private final ProjectFields projectFields;

        StepFieldLoader(long issueId, int versionId, ProjectFields projectFields) {
            this.issueId = issueId;
            this.versionId = versionId;
            this.projectFields = projectFields;
        }

        /**
         * Reads through populateValueBeans with the bound issue, version and field set.
         */
        List<CustomFieldValueBean> loadStepValues(int stepId) {
            return testStepValueProvider.populateValueBeans(projectFields, issueId, versionId, stepId);
        }

        /**
         * Reads through buildFieldValues, which is given only the field set and the step id.
         */
        List<CustomFieldValueBean> loadFieldValuesById(int stepId) {
            return testStepValueProvider.buildFieldValues(projectFields, stepId);
        }
    }
}
