/*
 * Stores the manual steps of Test issues as a custom field value. It reads the steps of an issue's
 * default test version, exposes them to the view template, and parses JSON strings from forms and
 * REST into a transport object. It then validates that object and writes it back through the field
 * services. A value travels either as TestStepSingleTransport, a plain list of steps, or as its
 * subclass TestStepFieldValuesTransport, which wraps a complete field-values bean; create, update
 * and validation each branch on which subtype they receive. For issues that are not Tests, reads
 * return an empty transport and writes do nothing.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.impl.rest.AbstractCustomFieldOperationsHandler;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfo;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfoContext;
import com.atlassian.jira.issue.fields.rest.RestAwareCustomFieldType;
import com.atlassian.jira.issue.fields.rest.RestCustomFieldTypeOperations;
import com.atlassian.jira.issue.fields.rest.RestFieldOperationsHandler;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.fields.rest.json.JsonType;
import com.atlassian.jira.issue.fields.rest.json.JsonTypeBuilder;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.attachment.RavenAttachmentUtils;
import com.soldara.raven.beans.InternalTestStepValueBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.TestStepFieldValuesBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.modulartests.TestCallBean;
import com.soldara.raven.customfield.mapper.PersistedStepsMapper;
import com.soldara.raven.customfield.mapper.SingleTransportMapper;
import com.soldara.raven.customfield.mapper.XmlStepsMapper;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;
import com.soldara.raven.rest.internal.ravencustomfield.StepEditDialogValidator;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.StepFieldMapper;
import com.soldara.raven.service.TestStepManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.RavenCustomFieldUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import net.java.ao.Entity;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transport type and the singular type are both TestStepSingleTransport, so the string form of
 * a value is simply the JSON of its step list.
 */
public class ManualTestStepsCustomField extends AbstractCustomFieldType<ManualTestStepsCustomField.TestStepSingleTransport, ManualTestStepsCustomField.TestStepSingleTransport> implements CustomFieldType<ManualTestStepsCustomField.TestStepSingleTransport, ManualTestStepsCustomField.TestStepSingleTransport>, RestAwareCustomFieldType, RestCustomFieldTypeOperations {

    private static final Logger logger = LoggerFactory.getLogger(ManualTestStepsCustomField.class);
    /**
     * A single shared Gson instance serializes step lists here and in the transport's toString;
     * Gson instances are thread-safe.
     */
    private static final Gson gson = new Gson();
    /**
     * These three values reach the template as issueOperation and are chosen by getIssueOperation.
     */
    private static final String OPERATION_CREATE = "create";
    private static final String OPERATION_EDIT = "edit";
    private static final String OPERATION_CLONE = "clone";

    private final RavenIssueTypeService issueTypeService;
    private final TestStepManager testStepManager;
    private final RavenFieldManager fieldManager;
    private final RavenFieldService fieldService;
    private final I18nHelper i18nHelper;
    private final StepFieldMapper stepFieldMapper;
    private final IssueManager issueManager;
    private final StepEditDialogValidator stepEditDialogValidator;
    private final DatasetService datasetService;
    private final TestVersionManager testVersionManager;

    public ManualTestStepsCustomField(RavenIssueTypeService issueTypeService,
                                      TestStepManager testStepManager,
                                      RavenFieldManager fieldManager,
                                      RavenFieldService fieldService,
                                      I18nHelper i18nHelper,
                                      StepFieldMapper stepFieldMapper,
                                      IssueManager issueManager,
                                      StepEditDialogValidator stepEditDialogValidator,
                                      DatasetService datasetService,
                                      TestVersionManager testVersionManager) {
        this.issueTypeService = issueTypeService;
        this.testStepManager = testStepManager;
        this.fieldManager = fieldManager;
        this.fieldService = fieldService;
        this.i18nHelper = i18nHelper;
        this.stepFieldMapper = stepFieldMapper;
        this.issueManager = issueManager;
        this.stepEditDialogValidator = stepEditDialogValidator;
        this.datasetService = datasetService;
        this.testVersionManager = testVersionManager;
    }

    /**
     * Adds keys to the base map only for Test issues. Stored steps are loaded only for issues that
     * already exist, and only when the stored bean has at least one field-values entry.
     */
    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem item) {
        Map<String, Object> map = super.getVelocityParameters(issue, field, item);

        Optional<CustomField> testTypeField = Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE));

        if (isTestIssue(issue)) {

            // A new or cloned issue has nothing persisted yet, so there are no step values to
            // load.
            if (issue.isCreated()) {
                Integer versionId = resolveTestVersionId(issue);
                fieldService.getStepValuesOfIssue(issue, versionId)
                        .filter((valueBean) -> CollectionUtils.isNotEmpty(valueBean.getFieldValuesBeans()))
                        .map(this::buildCustomFieldMap)
                        .ifPresent(map::putAll);
            }

            // True both for a new issue and for a clone that has not been saved yet.
            map.put("newIssue", !issue.isCreated());
            map.put("issueKey", issue.getKey());
            map.put("ravenProjectId", issue.getProjectId());
            map.put("ravenMaxUploadSize", RavenAttachmentUtils.getMaxSize());
            map.put("ravenMaxUploadSizePretty", RavenAttachmentUtils.getMaxSizePretty());
            map.put("ravenIssueId", issue.getId());

            String operation = getIssueOperation(issue);
            map.put("issueOperation", operation);

            // A clone in progress has a key but no id, so the source issue is looked up by that
            // key to get its id.
            if (operation.equals(OPERATION_CLONE)) {
                Issue issueObject = (Issue) issueManager.getIssueObject(issue.getKey());
                map.put("clonedIssueId", issueObject.getId());
            }

            testTypeField.ifPresent((f) -> map.put("ravenTestTypeCfId", f.getId()));

            // Stays null when the issue has no id yet or has no default version.
            map.put("defaultTestVersion", Optional.ofNullable(issue.getId())
                    .flatMap(testVersionManager::findDefaultVersion)
                    .map(Entity::getID)
                    .orElse(null));
        }
        return map;
    }

    /**
     * Can return null (getValueFromIssue checks for this), unlike resolveVersionId, which
     * createValue uses as an int.
     */
    private Integer resolveTestVersionId(Issue issue) {
        return testVersionManager.getDefaultVersionId(issue.getId());
    }

    /**
     * Maps the same bean with two different mappers. If either mapping fails, only errorMessage is
     * added and none of the step keys reach the template.
     */
    private Map<String, Object> buildCustomFieldMap(TestStepFieldValuesBean stepFieldValuesBean) {
        Map<String, Object> map = new HashMap<>();

        Optional<?> persistedStepsOptional = fieldManager.mapFieldValues(stepFieldValuesBean, new PersistedStepsMapper())
                .mapToOptional();
        Optional<?> xmlStepsOptional = fieldManager.mapFieldValues(stepFieldValuesBean, new XmlStepsMapper())
                .mapToOptional();

        if (persistedStepsOptional.isPresent() && xmlStepsOptional.isPresent()) {
            map.put("nCustomFields", countStepFields(stepFieldValuesBean));
            map.put("persistedSteps", persistedStepsOptional.get());
            map.put("xmlSteps", xmlStepsOptional.get());
            // Exposes this object to the template so it can call helpers such as isArray.
            map.put("instance", this);
        } else {
            map.put("errorMessage", i18nHelper.getText("export-manual-test-steps.error.error_mapping"));
        }

        return map;
    }

    /**
     * Returns the field count of the first entry that is not a call to another test, or 0 when
     * every entry is a call. For example, entries [call, A with 3 fields, B with 2 fields] give 3.
     */
    private long countStepFields(TestStepFieldValuesBean valueBean) {
        return valueBean.getFieldValuesBeans().stream()
                .filter(field -> !field.isCallToTest())
                .findFirst()
                .map(FieldValuesBean::getFields)
                .orElse(Collections.emptyList()).size();
    }

    /**
     * Worked cases: a created issue gives edit; an issue with a null id and key "X" gives clone;
     * an issue with a null id and an empty key gives create.
     */
    private String getIssueOperation(Issue issue) {
        if (issue.isCreated()) {
            return OPERATION_EDIT;
        } else if (Objects.isNull(issue.getId()) && StringUtils.isNotEmpty(issue.getKey())) {
            return OPERATION_CLONE;
        } else {
            return OPERATION_CREATE;
        }
    }

    /**
     * Any Collection counts as an array here, including sets; Java arrays do not.
     */
    public boolean isArray(Object obj) {
        return obj instanceof Collection;
    }

    /**
     * Fallback parse of the whole string as a field-values bean. Any exception is logged at debug
     * level and becomes an empty Optional, so the caller returns null.
     */
    private Optional<TestStepSingleTransport> deserializeFieldValues(String value) {
        try {
            return RavenCustomFieldUtil.mapToTestStepFieldValuesBean(value)
                    .map(TestStepFieldValuesTransport::create);
        } catch (Exception e) {
            logger.debug("Error occurred while deserializing JSON test steps", e);
            return Optional.empty();
        }
    }

    /**
     * Expects a JSON array of steps. Input that is a JSON object instead makes Gson throw
     * JsonSyntaxException, which the caller uses to try the field-values form.
     */
    private TestStepSingleTransport deserializeSteps(String value) {
        InternalTestStepValueBean[] testStepValueBeans = new Gson().fromJson(value,
                InternalTestStepValueBean[].class);

        return TestStepSingleTransport.create(Arrays.asList(testStepValueBeans));
    }

    /**
     * Tries three outcomes in order: null input gives an empty transport; a step array gives a
     * plain transport; on a syntax error the string is tried as a field-values bean. Any other
     * failure gives null.
     */
    @Override
    public TestStepSingleTransport getSingularObjectFromString(String s) throws FieldValidationException {
        if (s == null) {
            return TestStepSingleTransport.empty();
        }
        try {
            return deserializeSteps(s);
        } catch (JsonSyntaxException e) {
            // Can't deserialize steps then try to deserialize field value beans
            return deserializeFieldValues(s)
                    .orElse(null);
        } catch (Exception e) {
            logger.debug("Error occurred while deserializing JSON test steps", e);
            return null;
        }
    }

    /**
     * Serializes only the step list. A field-values transport built by its factories has an empty
     * list, so it becomes "[]" and the wrapped bean is lost; null input gives null.
     */
    @Override
    public String getStringFromSingularObject(TestStepSingleTransport t) {
        return Optional.ofNullable(t)
                .map(TestStepSingleTransport::getSteps)
                .map(gson::toJson)
                .orElse(null);
    }

    /**
     * A non-null message marks the field as unavailable for bulk edit, so returning this text
     * always blocks it.
     */
    @Override
    public String availableForBulkEdit(BulkEditBean bulkEditBean) {
        return i18nHelper.getText("custom-field-unavailable.bulk-edit.message");
    }

    /**
     * Each failure path (not a Test, no default version, no steps, failed lookup, failed mapping)
     * returns an empty transport instead of null.
     */
    @Nullable
    @Override
    public TestStepSingleTransport getValueFromIssue(CustomField customField, Issue issue) {
        if (!isTestIssue(issue)) {
            return TestStepSingleTransport.empty();
        }

        Integer testVersionId = resolveTestVersionId(issue);
        if (testVersionId == null) {
            return TestStepSingleTransport.empty();
        }

        // The step list only decides whether field values are fetched; the result itself is
        // rebuilt from those field values.
        List list = testStepManager.getTestSteps(issue, testVersionId);
        if (CollectionUtils.isNotEmpty(list)) {

            OperationResult result = fieldManager.getStepValuesForIssue(issue, list, testVersionId);
            if (result.isSuccessful()) {
                return fieldManager.mapFieldValues((TestStepFieldValuesBean) result.get(), new SingleTransportMapper())
                        .mapToOptional()
                        .map(TestStepSingleTransport::create)
                        .orElse(TestStepSingleTransport.empty());
            }
        }
        return TestStepSingleTransport.empty();
    }

    /**
     * The source bean is wrapped with the cloning flag set, so saveTransport later takes the clone
     * path when the new issue's value is created.
     */
    @Override
    public TestStepSingleTransport getCloneValue(CustomField field, Issue origIssue, Optional<Boolean> cloneLinkedIssues) {
        if (!isTestIssue(origIssue)) {
            return TestStepSingleTransport.empty();
        }
        Integer versionId = resolveTestVersionId(origIssue);

        OperationResult operationResult = fieldManager.getStepValuesByVersion(origIssue, versionId);
        if (operationResult.failed()) {
            logger.error("Failed to get cloned values");
            return TestStepSingleTransport.empty();
        }
        return TestStepFieldValuesTransport.createCloneValues((TestStepFieldValuesBean) operationResult.get());
    }

    /**
     * Null-safe: a null issue is simply not a Test.
     */
    private boolean isTestIssue(Issue issue) {
        return issue != null && RavenIssueType.TEST.equals(issueTypeService.getIssueTypeDef(issue.getIssueType()));
    }

    /**
     * Any Throwable from resolving the version or saving is logged with the issue id and rethrown
     * wrapped in a RuntimeException, so creation of the issue's value fails rather than passing
     * silently.
     */
    @Override
    public void createValue(CustomField cf, Issue issue, @Nonnull TestStepSingleTransport t) {
        logger.debug("Manual Steps: CREATE");
        if (!isTestIssue(issue)) {
            return;
        }
        try {
            int versionId = testVersionManager.resolveVersionId(issue.getId());
            saveTransport(issue, t, versionId);
        } catch (Throwable e) {
            logger.error("Error while creating manual steps custom field value. Issue ID: {}", issue.getId());
            throw new RuntimeException(e);
        }
    }

    /**
     * Short-circuits: the required-field check runs only when the dialog validator reports no
     * failure.
     */
    private boolean hasAnyErrors(TestStepSingleTransport t, Issue issue) {
        return hasValidationFailure(t, issue)
                || hasUnfilledRequiredFields(t, issue);
    }

    /**
     * Maps the plain steps to field values and negates "all required filled", so fully filled
     * steps give false. If mapping fails, the failure path reports the transport as invalid.
     */
    private boolean hasUnfilledRequiredFields(TestStepSingleTransport t, Issue issue) {
        Integer testVersionId = resolveTestVersionId(issue);
        return stepFieldMapper.mapTestSteps(issue, t.getSteps(), CustomFieldConstants.NATIVE_NUMBER, testVersionId)
                .map(RavenCustomFieldUtil::areAllRequiredFieldsFilled)
                .map(BooleanUtils::negate)
                .orElseGet(this::reportInvalidTransport);
    }

    /**
     * Logs every validator message joined by commas, then reports the same failed state.
     */
    private boolean hasValidationFailure(TestStepSingleTransport t, Issue issue) {
        OperationResult result = stepEditDialogValidator.validateForTest(issue.getId(), t.getSteps());
        if (result.failed()) {
            logger.error("Error creating or updating Manual Test Steps custom field: {}",
                    String.join(", ", result.getMessages()));
        }
        return result.failed();
    }

    /**
     * Receives the string from the mapping's failure path and answers TRUE, so a transport that
     * cannot be mapped counts as having errors and is not saved.
     */
    private Boolean reportInvalidTransport(String value) {
        logger.error("Error checking transport validity, default to invalid : {}", value);
        return Boolean.TRUE;
    }

    /**
     * An empty transport is skipped. Note that emptiness means an empty bean for the field-values
     * subtype and an empty step list otherwise.
     */
    private void saveTransport(Issue issue, TestStepSingleTransport transport, int versionId) {
        if (transport.isEmpty()) {
            return;
        }
        // resolveTestCalls must run before resetStepIds and the version step. For field-values
        // transports from the factories the step list is empty, so these three passes change
        // nothing on them.
        resolveTestCalls(transport.getSteps(), issue);
        resetStepIds(transport.getSteps());
        applyStepTestVersion(transport.getSteps(), versionId);

        // Field-values transports are saved without the validator checks; plain step lists are
        // saved only when hasAnyErrors finds nothing.
        if (transport instanceof TestStepFieldValuesTransport) {
            TestStepFieldValuesTransport stepTransport = (TestStepFieldValuesTransport) transport;
            // Entity ids and version are rewritten on the wrapped bean before either the clone or
            // the create path persists it.
            resetEntityIds(stepTransport);
            applyTestVersion(stepTransport, versionId);
            if (stepTransport.isCloningValues()) {
                cloneFieldValues(issue, stepTransport);
            } else {
                createFieldValues(issue, stepTransport);
            }
        } else {
            if (!hasAnyErrors(transport, issue)) {
                updateFromExternal(issue, transport);
            }
        }
    }

    /**
     * Sets the version on the bean and on each of its field-values entries, so all stored rows
     * point at the same version.
     */
    private void applyTestVersion(TestStepFieldValuesTransport stepTransport, int versionId) {
        stepTransport.getOriginal().setTestVersionId(versionId);
        stepTransport.getOriginal().getFieldValuesBeans().forEach(field -> field.setTestVersionId(versionId));
    }

    /**
     * For each step that calls another test, the dataset is assigned first, while the call still
     * has its old id, and only then is the id set to -1.
     */
    private void resolveTestCalls(List<InternalTestStepValueBean> steps, Issue issue) {
        steps.stream()
                .map(InternalTestStepValueBean::getTestCallBean)
                .filter(Objects::nonNull)
                .forEach(testCallBean -> {
                    resolveDataset(issue, testCallBean);
                    testCallBean.setTestCallId(-1L);
                });
    }

    /**
     * Assigns the call's dataset to the called-step entity in the issue's project. On errors the
     * call keeps the dataset it arrived with.
     */
    private void resolveDataset(Issue issue, TestCallBean testCallBean) {
        ServiceResultBean serviceResult = datasetService.assignEntity(testCallBean.getDataset(),
                testCallBean.getTestCallId(),
                DatasetEntityType.CALLED_STEP.name(),
                issue.getProjectObject().getId());

        if (!serviceResult.hasErrors()) {
            testCallBean.setDataset(((DatasetRestBean) serviceResult.getResult()));
        }
    }

    /**
     * Clears the entity IDs of the field values before they are created.
     */
    private void resetEntityIds(TestStepFieldValuesTransport transport) {
        transport.getOriginal().getFieldValuesBeans()
                .forEach(field -> field.setEntityId(-1));
    }

    /**
     * Clears the IDs of the steps before they are created.
     */
    private void resetStepIds(List<InternalTestStepValueBean> steps) {
        steps.forEach(step -> step.setId(-1));
    }

    /**
     * Every step receives the same version id that is applied to the bean.
     */
    private void applyStepTestVersion(List<InternalTestStepValueBean> steps, int versionId) {
        steps.forEach(step -> step.setTestVersionId(versionId));
    }

    /**
     * Failures of the clone save are only logged; nothing is thrown to createValue.
     */
    private void cloneFieldValues(Issue issue, TestStepFieldValuesTransport transport) {
        logger.debug("Cloning custom field values");
        fieldService.saveTestSteps(issue, transport.getOriginal())
                .logIfFailed(logger, "Failed cloning steps to test " + issue.getId());
    }

    /**
     * Same as the clone path but through createTestSteps; failures are logged, not thrown.
     */
    private void createFieldValues(Issue issue, TestStepFieldValuesTransport fieldsTransport) {
        logger.debug("Creating custom field values from UI");
        fieldService.createTestSteps(fieldsTransport.getOriginal(), issue)
                .logIfFailed(logger, "Failed creating steps from CF on test " + issue.getId());
    }

    /**
     * Unlike createValue, there is no try/catch here, so exceptions from the services propagate
     * unchanged.
     */
    @Override
    public void updateValue(CustomField cf, Issue issue, TestStepSingleTransport t) {
        logger.debug("Manual Steps: UPDATE");
        if (!isTestIssue(issue)) {
            return;
        }
        updateTransport(issue, t);
    }

    /**
     * Unlike saveTransport, there is no empty check and no id or version reset here; field-values
     * transports are saved as they are, and plain steps only after validation.
     */
    private void updateTransport(Issue issue, TestStepSingleTransport transport) {
        if (transport instanceof TestStepFieldValuesTransport) {
            updateFieldValuesFromUi(issue, transport);
        } else {
            if (!hasAnyErrors(transport, issue)) {
                updateFromExternal(issue, transport);
            }
        }
    }

    /**
     * When the bean's test id differs from the issue's id, the bean is rebuilt for this issue. It
     * keeps its own version or, if that is null, resolves one for the issue.
     */
    private void updateFieldValuesFromUi(Issue issue, TestStepSingleTransport transport) {
        logger.debug("Updating custom field from UI");
        TestStepFieldValuesBean fieldValues = ((TestStepFieldValuesTransport) transport).original;
        if (fieldValues.getTestId() != issue.getId()) {
            fieldValues = new TestStepFieldValuesBean(
                    issue.getId(),
                    fieldValues.getFieldValuesBeans(),
                    Objects.nonNull(fieldValues.getTestVersionId()) ? fieldValues.getTestVersionId() : testVersionManager.resolveVersionId(issue.getId())
            );
        }

        // A failed save is logged at debug level only and does not stop the update.
        OperationResult operationResult = fieldService.saveStepFieldValues(issue, fieldValues);
        if (operationResult.failed()) {
            logger.debug("Failed Updating test steps through Manual test step custom field '{}'", operationResult.getMessage());
        }
    }

    /**
     * Converts plain steps into field values for the issue's default version and saves them; a
     * failure at either stage is logged with the given prefix.
     */
    private void updateFromExternal(Issue issue, TestStepSingleTransport transport) {
        logger.debug("Updating custom field from external entry point");
        Integer versionId = resolveTestVersionId(issue);
        stepFieldMapper.mapTestSteps(issue, (transport).steps, CustomFieldConstants.NATIVE_NUMBER, versionId)
                .map(v -> fieldService.saveTestSteps(issue, v))
                .logIfFailed(logger, "A problem occurred while creating Test Steps from beans: ");
    }

    /**
     * Removing the field reports no affected issues.
     */
    @Override
    public Set<Long> remove(CustomField cf) {
        // nothing to do
        return Collections.emptySet();
    }

    /**
     * A null parse result adds no errors, because getStepErrors wraps it with ofNullable; only a
     * field-values transport is checked with validateFieldValues.
     */
    @Override
    public void validateFromParams(CustomFieldParams params, ErrorCollection errorCollection, FieldConfig fieldConfig) {
        TestStepSingleTransport value = getValueFromCustomFieldParams(params);
        if (value instanceof TestStepFieldValuesTransport) {
            errorCollection.addErrorMessages(getFieldValueErrors(value));
        } else {
            errorCollection.addErrorMessages(getStepErrors(value));
        }
    }

    /**
     * Optional.of is used here because the caller has already checked the value's type; a passing
     * result yields an empty set.
     */
    @NotNull
    private Collection<String> getFieldValueErrors(TestStepSingleTransport value) {
        return Optional.of(value)
                .map(TestStepFieldValuesTransport.class::cast)
                .map(TestStepFieldValuesTransport::getOriginal)
                .map(stepEditDialogValidator::validateFieldValues)
                .filter(OperationResult::failed)
                .map(OperationResult::getMessages)
                .orElse(Collections.emptySet());
    }

    /**
     * Validates the raw step list and collects its messages only when validation failed.
     */
    @NotNull
    private Collection<String> getStepErrors(TestStepSingleTransport value) {
        return Optional.ofNullable(value)
                .map(TestStepSingleTransport::getSteps)
                .map(stepEditDialogValidator::validateSteps)
                .filter(OperationResult::failed)
                .map(OperationResult::getMessages)
                .orElse(Collections.emptySet());
    }

    /**
     * Reads the first value stored under the null key and runs it through the same string parser
     * as REST input.
     */
    @Override
    public TestStepSingleTransport getValueFromCustomFieldParams(CustomFieldParams params) throws FieldValidationException {
        return getSingularObjectFromString((String) params.getFirstValueForKey(null));
    }

    @Override
    public Object getStringValueFromCustomFieldParams(CustomFieldParams params) {
        // Returns the raw submitted string, without parsing.
        return params.getFirstValueForNullKey();
    }

    /**
     * A fresh empty transport each time; setDefaultValue below stores nothing.
     */
    @Override
    public TestStepSingleTransport getDefaultValue(FieldConfig fieldConfig) {
        return TestStepSingleTransport.empty();
    }

    @Override
    public void setDefaultValue(FieldConfig fieldConfig, TestStepSingleTransport t) {
        // nothing to do
    }

    @Nullable
    @Override
    public String getChangelogValue(CustomField cf, TestStepSingleTransport t) {
        // no changelog value is recorded
        return null;
    }

    /**
     * Each call builds a new handler tied to the given field.
     */
    @Override
    public RestFieldOperationsHandler getRestFieldOperation(CustomField customField) {
        return new RestOperationsHandler(customField);
    }

    @Override
    public JsonData getJsonDefaultValue(IssueContext issueContext, CustomField customField) {
        return null;
    }

    /**
     * No allowed values and no autocomplete URL are offered.
     */
    @Override
    public FieldTypeInfo getFieldTypeInfo(FieldTypeInfoContext fieldTypeInfoContext) {
        return new FieldTypeInfo(null, null);
    }

    /**
     * Declares the schema type as "any", tagged with this type's key and the field's numeric id.
     */
    @Override
    public JsonType getJsonSchema(CustomField customField) {
        return JsonTypeBuilder.custom("any", getKey(), customField.getIdAsLong());
    }

    /**
     * The JSON holds the same transport that getValueFromIssue builds, so non-Test issues give an
     * empty step list.
     */
    @Override
    public FieldJsonRepresentation getJsonFromIssue(CustomField field, Issue issue, boolean viewAllowed, @Nullable FieldLayoutItem fieldLayoutItem) {
        TestStepSingleTransport transport = getValueFromIssue(field, issue);

        return new FieldJsonRepresentation(new JsonData(transport));
    }

    /**
     * An inner class, so it can call the enclosing type's parser, serializer and issue reader.
     */
    class RestOperationsHandler extends AbstractCustomFieldOperationsHandler<TestStepSingleTransport> {
        public RestOperationsHandler(CustomField customField) {
            super(customField, ManualTestStepsCustomField.this.getI18nBean());
        }

        protected TestStepSingleTransport getIssueValue(Issue issue, ErrorCollection errorCollection) {
            return getValueFromIssue(this.field, issue);
        }

        protected TestStepSingleTransport getCreateDefault(IssueContext issueContext) {
            return null;
        }

        protected void addFieldValueToParams(TestStepSingleTransport transport, IssueInputParameters issueInputParameters, ErrorCollection errorCollection) {
            // The value is turned back into its JSON string and added as a one-element array, so
            // form handling parses it again through getSingularObjectFromString.
            issueInputParameters.addCustomFieldValue(this.field.getId(), new String[]{ManualTestStepsCustomField.this.getStringFromSingularObject(transport)});
        }

        /**
         * JSON null gives null and a string goes through the string parser. An object is converted
         * directly into a plain transport; any other JSON, such as an array or a number, gives an
         * empty transport.
         */
        protected TestStepSingleTransport parseJsonValue(IssueContext issueContext, Issue issue, TestStepSingleTransport previousValue, JsonData jsonData, ErrorCollection errorCollection) {
            if (jsonData.isNull()) {
                return null;
            } else if (jsonData.isString()) {
                return ManualTestStepsCustomField.this.getSingularObjectFromString(jsonData.asString());
            } else if (jsonData.isObject()) {
                return (TestStepSingleTransport) jsonData.convertValue("Manual Test Steps", TestStepSingleTransport.class, errorCollection);
            } else {
                return TestStepSingleTransport.empty();
            }
        }

        /**
         * A set operation ignores the previous value and uses whatever parseJsonValue returns.
         */
        @Override
        protected TestStepSingleTransport handleSetOperation(IssueContext context, Issue issue, TestStepSingleTransport previousValue, JsonData jsonData, ErrorCollection errors) {

            return this.parseJsonValue(context, issue, previousValue, jsonData, errors);
        }

        /**
         * Writes the parsed value into the input parameters, where it is serialized as described
         * above.
         */
        @Override
        protected void finaliseOperation(TestStepSingleTransport parsedValue, IssueInputParameters parameters, ErrorCollection errors) {
            addFieldValueToParams(parsedValue, parameters, errors);
        }

        /**
         * Creation starts from null, because getCreateDefault returns null.
         */
        @Override
        protected TestStepSingleTransport getInitialCreateValue(IssueContext issueContext) {
            return getCreateDefault(issueContext);
        }

        @Override
        protected TestStepSingleTransport getInitialValue(Issue issue, ErrorCollection errorCollection) {
            return getIssueValue(issue, errorCollection);
        }
    }

    /**
     * With field access, JAXB binds the steps list directly under the element name "steps".
     */
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class TestStepSingleTransport {
        @XmlElement(name = "steps")
        private List<InternalTestStepValueBean> steps;

        /**
         * Starts with a mutable empty list; the subclass constructors rely on this through the
         * implicit super call.
         */
        public TestStepSingleTransport() {
            this.steps = new ArrayList<>();
        }

        /**
         * A null collection gives an immutable empty list; otherwise the steps are copied into a
         * new list, so later changes to the argument do not affect this transport.
         */
        private TestStepSingleTransport(Collection<InternalTestStepValueBean> steps) {
            this.steps = Objects.isNull(steps) ? Collections.emptyList() : new ArrayList<>(steps);
        }

        static TestStepSingleTransport empty() {
            return new TestStepSingleTransport(null);
        }

        public static TestStepSingleTransport create(Collection<InternalTestStepValueBean> steps) {
            return new TestStepSingleTransport(steps);
        }

        public List<InternalTestStepValueBean> getSteps() {
            return steps;
        }

        public void setSteps(List<InternalTestStepValueBean> steps) {
            this.steps = steps;
        }

        /**
         * Plain transports are empty when the step list is; the subclass overrides this to check
         * its bean instead.
         */
        boolean isEmpty() {
            return this.steps.isEmpty();
        }

        /**
         * Hashes the list, which is consistent with the element-by-element comparison in equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((steps == null) ? 0 : steps.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // The getClass check means a field-values transport never equals a plain one. Two
            // field-values transports compare only their step lists, not their beans.
            if (getClass() != obj.getClass())
                return false;

            TestStepSingleTransport other = (TestStepSingleTransport) obj;
            List<InternalTestStepValueBean> otherSteps = other.getSteps();
            List<InternalTestStepValueBean> mySteps = this.getSteps();

            // Compares size first, then each index in order, so the same steps in a different
            // order are not equal.
            if (otherSteps.size() != mySteps.size()) return false;

            return IntStream.range(0, mySteps.size())
                    .allMatch(i -> mySteps.get(i).equals(otherSteps.get(i)));
        }

        /**
         * Prints the same JSON that getStringFromSingularObject produces for the steps.
         */
        @Override
        public String toString() {
            return gson.toJson(steps);
        }
    }

    @DoNotObfuscate
    public static class TestStepFieldValuesTransport extends TestStepSingleTransport {

        private boolean isCloningValues = false;

        /**
         * Excluded from XML binding, so only the inherited steps list is bound.
         */
        @XmlTransient
        private final TestStepFieldValuesBean original;

        public TestStepFieldValuesTransport(TestStepFieldValuesBean original) {
            this.original = original;
        }

        /**
         * Used by createCloneValues with true; the one-argument constructor leaves the flag false.
         */
        public TestStepFieldValuesTransport(TestStepFieldValuesBean original, boolean isCloningValues) {
            this.original = original;
            this.isCloningValues = isCloningValues;
        }

        public TestStepFieldValuesBean getOriginal() {
            return this.original;
        }

        static TestStepFieldValuesTransport create(TestStepFieldValuesBean original) {
            return new TestStepFieldValuesTransport(original);
        }

        static TestStepFieldValuesTransport createCloneValues(TestStepFieldValuesBean original) {
            return new TestStepFieldValuesTransport(original, true);
        }

        /**
         * Empty when the bean has no field-values entries, whatever the inherited step list holds.
         */
        @Override
        public boolean isEmpty() {
            return CollectionUtils.isEmpty(this.original.getFieldValuesBeans());
        }

        public boolean isCloningValues() {
            return this.isCloningValues;
        }
    }
}
