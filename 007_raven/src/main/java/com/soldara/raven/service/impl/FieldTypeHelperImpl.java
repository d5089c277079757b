/*
 * Implements the field-type operations for test step and test run custom fields: creating,
 * ranking, enabling and deleting field definitions through CustomFieldRepository, saving values,
 * and turning stored values into REST beans, display strings, export text, document property maps
 * and migration beans. Many methods first narrow a CustomFieldValueBean with asDataValue,
 * asOptionsValue or asNativeValue, so a null or wrongly typed value ends in an empty Optional, an
 * empty string or a fallback bean. Imports rebuild an UpdateValueBean for the destination step and
 * hand it, with this helper, to the field type's value updater. Multi-line and user-picker values
 * are stored as JSON strings that the render methods write and the parse and extract methods read
 * back. Name checks combine reserved names with case-insensitive uniqueness against a project's
 * ProjectFields, and count checks cap fields per entity and per test type.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.wiki.WikiRendererFactory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.activity.helper.TestRunActivity;
import com.soldara.raven.appmigration.beans.test.MigrationCustomFieldListValueBean;
import com.soldara.raven.appmigration.beans.test.MigrationCustomFieldSingleValueBean;
import com.soldara.raven.appmigration.beans.test.MigrationCustomFieldValueBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunCFBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunCFListValueBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunCFSingleValueBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunStepCFBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunStepCFListValueBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunStepCFSingleValueBean;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.DataCustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.beans.customfields.FieldOptionValueBean;
import com.soldara.raven.beans.customfields.ImportFieldValueBean;
import com.soldara.raven.beans.customfields.NativeCustomFieldValueBean;
import com.soldara.raven.beans.customfields.NativeUpdateBean;
import com.soldara.raven.beans.customfields.OptionsValueBean;
import com.soldara.raven.beans.customfields.ProjectFields;
import com.soldara.raven.beans.customfields.StepValueRenderBean;
import com.soldara.raven.beans.customfields.TestRunValueRenderBean;
import com.soldara.raven.beans.customfields.UpdateRankBean;
import com.soldara.raven.beans.customfields.UpdateValueBean;
import com.soldara.raven.beans.customfields.UserPickerValueBean;
import com.soldara.raven.beans.customfields.UserPickerValueFactory;
import com.soldara.raven.beans.customfields.ValueRenderBean;
import com.soldara.raven.beans.customfields.rest.DataFieldBean;
import com.soldara.raven.beans.customfields.rest.MultipleValuesCustomField;
import com.soldara.raven.beans.customfields.rest.OptionFieldBean;
import com.soldara.raven.beans.customfields.rest.SelectOptionFieldBean;
import com.soldara.raven.beans.customfields.rest.SingleValueCustomField;
import com.soldara.raven.beans.customfields.rest.TestRunCustomFieldBean;
import com.soldara.raven.beans.customfields.rest.TestStepCustomFieldBean;
import com.soldara.raven.beans.customfields.rest.WikiTextFieldBean;
import com.soldara.raven.dao.CustomFieldDAO;
import com.soldara.raven.dao.TestStepDAO;
import com.soldara.raven.dao.bean.FieldValueRecord;
import com.soldara.raven.document.generator.mapping.picker.DatePickerMapper;
import com.soldara.raven.document.generator.mapping.picker.UserPickerMapper;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.customfields.Field;
import com.soldara.raven.model.customfields.FieldExtCfg;
import com.soldara.raven.model.customfields.FieldTestType;
import com.soldara.raven.model.customfields.OptionFieldOpt;
import com.soldara.raven.model.customfields.TestRunCfMemento;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.NativeField;
import com.soldara.raven.repository.CustomFieldRepository;
import com.soldara.raven.repository.TestRunCfMementoRepository;
import com.soldara.raven.repository.TestStepRepository;
import com.soldara.raven.service.CustomFieldBeanFactory;
import com.soldara.raven.service.FieldTypeHelper;
import com.soldara.raven.service.NumberValueFormatter;
import com.soldara.raven.service.RavenTestStepWikiRendererService;
import com.soldara.raven.util.DateUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.StepFieldEncoderDecoder;
import com.soldara.raven.util.TextUtils;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.util.dataset.ParamConverterUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import net.java.ao.Entity;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.StringEscapeUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no mutable state of its own: every instance field is final and set once in the
 * constructor, and the static GSON instance is shared by all calls.
 */
public class FieldTypeHelperImpl implements FieldTypeHelper {

    /**
     * Per-project cap on fields of one entity: checkTestStepCreate rejects once 3 already exist,
     * while checkTestStepUpdate rejects only above 3.
     */
    public static final int FIELD_LIMIT = 3;
    /**
     * Per-test-type cap used by checkTestRunCreate and checkTestRunUpdate; a test type already
     * counted on 12 or more fields of the same entity is named in the error.
     */
    public static final int TEST_TYPE_LIMIT = 12;
    /**
     * Joined with the native field names in getReservedNames, so a custom field called step, in
     * any letter case, is refused.
     */
    private static final String STEP_NAME = "step";

    /**
     * Message keys resolved through i18nHelper; the reserved-name text receives the offending name
     * as its argument, the unique-name text takes none.
     */
    private static final String UNIQUE_NAME_ERROR_KEY = "raven-test-step-fields.config.name.unique";
    private static final String RESERVED_NAME_ERROR_KEY = "raven-test-step-fields.config.name.reserved";

    private static final Logger LOG = LoggerFactory.getLogger(FieldTypeHelperImpl.class);
    private static final Gson GSON = new Gson();
    /**
     * Used by joinSelectedOptions and joinWithSemicolon; for example the values High and Low
     * become "High;Low", with no space after the separator.
     */
    private static final String VALUE_SEPARATOR = ";";

    private final CustomFieldRepository customFieldRepository;
    private final CustomFieldBeanFactory customFieldBeanFactory;
    private final TestStepRepository testStepRepository;
    private final NumberValueFormatter numberValueFormatter;
    private final TestRunCfMementoRepository testRunCfMementoRepository;
    private final ApplicationProperties applicationProperties;
    private final TimeZoneService timeZoneService;
    private final JiraAuthenticationContext authenticationContext;
    private final I18nHelper i18nHelper;
    private final TimeZoneManager timeZoneManager;
    private final CustomFieldDAO customFieldDAO;
    private final TestStepDAO testStepDAO;
    private final AvatarService avatarService;
    private final RavenTestStepWikiRendererService wikiRendererService;

    /**
     * All collaborators are injected and stored as given; nothing is checked for null here, so a
     * missing dependency only shows up when a method that uses it runs.
     */
    public FieldTypeHelperImpl(CustomFieldRepository customFieldRepository,
                               CustomFieldBeanFactory customFieldBeanFactory, TestStepRepository testStepRepository,
                               NumberValueFormatter numberValueFormatter, ApplicationProperties applicationProperties,
                               TestRunCfMementoRepository testRunCfMementoRepository, TimeZoneService timeZoneService,
                               JiraAuthenticationContext authenticationContext,
                               I18nHelper i18nHelper, TimeZoneManager timeZoneManager,
                               CustomFieldDAO customFieldDAO, TestStepDAO testStepDAO,
                               AvatarService avatarService, RavenTestStepWikiRendererService wikiRendererService) {
        this.customFieldRepository = customFieldRepository;
        this.customFieldBeanFactory = customFieldBeanFactory;
        this.testStepRepository = testStepRepository;
        this.numberValueFormatter = numberValueFormatter;
        this.testRunCfMementoRepository = testRunCfMementoRepository;
        this.applicationProperties = applicationProperties;
        this.timeZoneService = timeZoneService;
        this.authenticationContext = authenticationContext;
        this.i18nHelper = i18nHelper;
        this.timeZoneManager = timeZoneManager;
        this.customFieldDAO = customFieldDAO;
        this.testStepDAO = testStepDAO;
        this.avatarService = avatarService;
        this.wikiRendererService = wikiRendererService;
    }

    /**
     * This and the next two methods pass the bean straight to the repository and return its
     * OperationResult unchanged.
     */
    @Override
    public OperationResult<String> insertCustomField(CustomFieldBean customFieldBean) {
        return customFieldRepository.insertCustomField(customFieldBean);
    }

    @Override
    public OperationResult<String> updateCustomField(CustomFieldBean customFieldBean) {
        return customFieldRepository.updateCustomField(customFieldBean);
    }

    @Override
    public OperationResult<String> deleteCustomField(CustomFieldBean customFieldBean) {
        return customFieldRepository.deleteCustomField(customFieldBean);
    }

    /**
     * An empty Optional from createField becomes a failed result; otherwise the caller receives a
     * bean rebuilt by the factory from the stored Field, not the bean it passed in.
     */
    @Override
    public OperationResult<CustomFieldBean> createDataField(CustomFieldBean customFieldBean) {
        return customFieldRepository.createField(customFieldBean).map(customFieldBeanFactory::fromField)
                .map(OperationResult::success)
                .orElseGet(() -> OperationResult.fail("Failed to create data Field"));
    }

    /**
     * Follows the same path as createDataField; only the failure message differs.
     */
    @Override
    public OperationResult<CustomFieldBean> createOptionField(CustomFieldBean customFieldBean) {
        return customFieldRepository.createField(customFieldBean).map(customFieldBeanFactory::fromField)
                .map(OperationResult::success)
                .orElseGet(() -> OperationResult.fail("Failed to create option Field"));
    }

    /**
     * The bean's entity decides how the field is created and is handed this helper so it can call
     * back into the type-specific methods here.
     */
    @Override
    public OperationResult<String> createEntityField(CustomFieldBean fieldBean) {
        return fieldBean.getEntity().createField(this, fieldBean);
    }

    @Override
    public OperationResult<String> updateEntityField(CustomFieldBean fieldBean) {
        return fieldBean.getEntity().updateField(this, fieldBean);
    }

    /**
     * Works on the numeric form of the bean's id; the repository's result is returned as it is.
     */
    @Override
    public OperationResult<String> deleteFieldById(CustomFieldBean fieldBean) {
        return customFieldRepository.deleteField(fieldBean.getIdNumeric());
    }

    @Override
    public OperationResult<String> restoreFieldById(CustomFieldBean fieldBean) {
        return customFieldRepository.restoreField(fieldBean.getIdNumeric());
    }

    /**
     * Looks the field up, asks the repository for its column count, and lets enableOrDelete choose
     * the action; an unknown id fails with "Field not found".
     */
    @Override
    public OperationResult<String> enableField(CustomFieldBean fieldBean) {
        return customFieldRepository.findField(fieldBean.getIdNumeric())
            .map(field -> enableOrDelete(field, customFieldRepository.getFieldColumn(field)))
            .orElseGet(() -> OperationResult.fail("Field not found"));
    }

    /**
     * A positive total enables the field; zero or a negative total deletes it instead. For example
     * a total of 2 leads to enableField, a total of 0 to deleteField.
     */
    private OperationResult<String> enableOrDelete(Field field, int total) {
        if (total > 0) {
            return this.customFieldRepository.enableField(field.getID());
        } else {
            return this.customFieldRepository.deleteField(field.getID());
        }
    }

    /**
     * Mirrors enableField: the column count from getFieldColumn decides between disabling and
     * restoring.
     */
    @Override
    public OperationResult<String> disableField(CustomFieldBean fieldBean) {
        return customFieldRepository.findField(fieldBean.getIdNumeric())
            .map(field -> disableOrRestore(field, customFieldRepository.getFieldColumn(field)))
            .orElseGet(() -> OperationResult.fail("Field not found"));
    }

    /**
     * A positive total disables the field; zero or less restores it.
     */
    private OperationResult<String> disableOrRestore(Field field, int total) {
        if (total > 0) {
            return this.customFieldRepository.disableField(field.getID());
        } else {
            return this.customFieldRepository.restoreField(field.getID());
        }
    }

    /**
     * Fails only when findField finds nothing; the option rows are then read by the stored field's
     * ID and converted by the factory.
     */
    @Override
    public OperationResult<List<FieldOptionBean>> getFieldOptions(CustomFieldBean customFieldBean) {
        return customFieldRepository.findField(customFieldBean.getIdNumeric())
                .map(field -> customFieldRepository.getFieldOptions(field.getID()))
                .map(customFieldBeanFactory::toFieldOptionBeans)
                .map(OperationResult::success)
                .orElseGet(() -> OperationResult.fail("Option field not found"));
    }

    /**
     * NumberUtils.isDigits is false for null, empty, signed or decimal text, so "12" gives 12
     * while "", "-1" or "1.0" give empty; a digit string too long for a long makes parseLong throw
     * NumberFormatException.
     */
    private Optional<Long> parseFieldId(String fieldId) {
        return NumberUtils.isDigits(fieldId) ? Optional.of(Long.parseLong(fieldId)) : Optional.empty();
    }

    /**
     * Non-numeric ids, unknown ids and missing fields all end in the same "Data Field not found"
     * failure.
     */
    @Override
    public OperationResult<CustomFieldBean> findDataField(String fieldId) {
        return parseFieldId(fieldId)
                .flatMap(customFieldRepository::findField)
                .map(customFieldBeanFactory::fromField)
                .map(OperationResult::success)
                .orElseGet(() -> OperationResult.fail("Data Field not found"));
    }

    /**
     * Same lookup as findDataField, differing only in its failure message.
     */
    @Override
    public OperationResult<CustomFieldBean> findOptionField(String fieldId) {
        return parseFieldId(fieldId)
                .flatMap(customFieldRepository::findField)
                .map(customFieldBeanFactory::fromField)
                .map(OperationResult::success)
                .orElseGet(() -> OperationResult.fail("Option Field not found"));
    }

    /**
     * Native fields are found by their string id in the extended configuration, which must also
     * decode into a NativeField; either step missing gives the failure.
     */
    @Override
    public OperationResult<CustomFieldBean> findNativeField(String fieldId) {
        return customFieldRepository.findNativeFieldConfig(fieldId)
                .flatMap(this::decodeNativeField)
                .map(fieldInfo -> customFieldBeanFactory.fromNativeField(fieldInfo.getKey(), fieldInfo.getValue()))
                .map(OperationResult::success)
                .orElseGet(() -> OperationResult.fail("could not find the native field"));
    }

    /**
     * Keeps the configuration row paired with its decoded NativeField because the factory needs
     * both to build the bean.
     */
    private Optional<Pair<FieldExtCfg, NativeField>> decodeNativeField(FieldExtCfg field) {
        return StepFieldEncoderDecoder.decodeNativeField(field)
                .map(nativeField -> Pair.of(field, nativeField));
    }

    /**
     * The field is found by numeric id; a missing field fails before any rank is written.
     */
    @Override
    public OperationResult<String> updateDataFieldRank(UpdateRankBean updateRankBean) {
        return customFieldRepository.findField(updateRankBean.getCustomFieldBean().getIdNumeric())
                .map(field -> customFieldRepository.updateDataFieldRank(field, updateRankBean.getRank()))
                .orElseGet(() -> OperationResult.fail("Invalid step field"));
    }

    /**
     * Same as updateDataFieldRank but through the repository's option-field rank update.
     */
    @Override
    public OperationResult<String> updateOptionFieldRank(UpdateRankBean updateRankBean) {
        return customFieldRepository.findField(updateRankBean.getCustomFieldBean().getIdNumeric())
                .map(field -> customFieldRepository.updateOptionFieldRank(field, updateRankBean.getRank()))
                .orElseGet(() -> OperationResult.fail("Invalid step field"));
    }

    /**
     * Native fields are looked up by the bean's string id, not the numeric one used for data and
     * option fields.
     */
    @Override
    public OperationResult<String> updateNativeFieldRank(UpdateRankBean updateRankBean) {
        return customFieldRepository.findNativeFieldConfig(updateRankBean.getCustomFieldBean().getId())
                .map(field -> customFieldRepository.updateNativeFieldRank(field, updateRankBean.getRank()))
                .orElseGet(() -> OperationResult.fail("Invalid step field"));
    }

    /**
     * The value must be a DataCustomFieldValueBean; it is rebuilt with the entity id of the update
     * bean, so any entity id inside the value itself is replaced.
     */
    @Override
    public OperationResult<String> updateDataValue(final UpdateValueBean updateBean) {
        return toDataValue(updateBean.getValue(), updateBean.getEntityId())
                .map(this::saveDataValue)
                .orElseGet(() -> OperationResult.fail("Invalid value type for data field"));
    }

    /**
     * Keeps the field and raw value of the data bean but swaps in the given entity id.
     */
    private Optional<DataCustomFieldValueBean> toDataValue(CustomFieldValueBean value, int entityId) {
        return asDataValue(value)
                .map(data -> new DataCustomFieldValueBean(entityId, data.getCustomField(), data.getValue()));
    }

    /**
     * Success needs both the field lookup and a non-empty result from updateDataValue; the success
     * payload is always an empty string.
     */
    private OperationResult<String> saveDataValue(final DataCustomFieldValueBean value) {
        return customFieldRepository.findField(value.getCustomField().getIdNumeric())
                .map(field -> customFieldRepository.updateDataValue(field, value))
                .filter(Optional::isPresent)
                .map(field -> OperationResult.success(""))
                .orElseGet(() -> OperationResult.fail("failed data update value"));
    }

    /**
     * Same conversion as updateDataValue, but the value is saved on the test run's memento copy of
     * the field.
     */
    @Override
    public OperationResult<String> updateTestRunDataValue(final UpdateValueBean updateBean) {
        return toDataValue(updateBean.getValue(), updateBean.getEntityId())
                .map(this::saveTestRunDataValue)
                .orElseGet(() -> OperationResult.fail("Invalid value type for data field"));
    }

    /**
     * The memento is keyed by the test run entity id and the field's string id; a missing memento
     * or an empty update result both fail.
     */
    private OperationResult<String> saveTestRunDataValue(final DataCustomFieldValueBean value) {
        return testRunCfMementoRepository.findMemento(value.getEntityId(), value.getCustomField().getId())
                .map(memento -> testRunCfMementoRepository.updateDataValue(memento, value))
                .filter(Optional::isPresent)
                .map(field -> OperationResult.success(""))
                .orElseGet(() -> OperationResult.fail("failed data update value"));
    }

    /**
     * Only the raw wiki text of the native value is carried into the NativeUpdateBean; a
     * non-native value, or a missing wiki field or raw text, stops the chain and fails.
     */
    @Override
    public OperationResult<String> updateNativeValue(final UpdateValueBean updateBean) {

        return asNativeValue(updateBean.getValue())
                .map(NativeCustomFieldValueBean::getWikiField)
                .map(WikiFieldBean::getRaw)
                .map(raw -> new NativeUpdateBean(updateBean.getEntityId(), raw))
                .map(nativeBean -> this.updateNativeField(nativeBean, updateBean))
                .orElseGet(() -> OperationResult.fail("Invalid data format for native field update"));
    }

    /**
     * Empty when the field id is unknown; otherwise the repository's level for the stored field.
     */
    @Override
    public Optional<Integer> getFieldLevel(CustomFieldBean customFieldBean) {
        return customFieldRepository.findField(customFieldBean.getIdNumeric())
            .map(customFieldRepository::getFieldLevel);
    }

    /**
     * Empty for an unknown field; the same column count that enableField and disableField use to
     * decide.
     */
    @Override
    public Optional<Integer> getFieldColumn(CustomFieldBean customFieldBean) {
        return customFieldRepository.findField(customFieldBean.getIdNumeric())
            .map(customFieldRepository::getFieldColumn);
    }

    /**
     * Empty for an unknown field; otherwise the repository's offset.
     */
    @Override
    public Optional<Integer> getFieldOffset(CustomFieldBean customFieldBean) {
        return customFieldRepository.findField(customFieldBean.getIdNumeric())
            .map(customFieldRepository::getFieldOffset);
    }

    /**
     * Each of these four methods returns one repository view of the project's fields, keyed by the
     * project's id; which view is used matters for the name checks further down.
     */
    @Override
    public ProjectFields getTestStepProjectFields(Project project) {
        return customFieldRepository.getProjectDataFields(project.getId());
    }

    @Override
    public ProjectFields getTestStepAltProjectFields(Project project) {
        return customFieldRepository.getProjectOptionFields(project.getId());
    }

    @Override
    public ProjectFields getProjectNativeFields(Project project) {
        return customFieldRepository.getProjectNativeFields(project.getId());
    }

    @Override
    public ProjectFields getTestRunProjectFields(Project project) {
        return customFieldRepository.getProjectTestRunFields(project.getId());
    }

    /**
     * Optional.of means a null import value throws NullPointerException; a non-null value that is
     * not a data value fails with the mismatch message.
     */
    @Override
    public OperationResult<String> importDataValue(ImportFieldValueBean importValue) {
        return Optional.of(importValue.getValue())
                .flatMap(this::asDataValue)
                .map(data -> applyDataImport(data, importValue.getDestination(), importValue.getField()))
                .orElseGet(() -> OperationResult.fail("value - field type mismatch on data field"));
    }

    /**
     * Rebuilds the value for the destination step and target field, keeping only the raw text,
     * then lets the field type's value updater save it through this helper.
     */
    private OperationResult<String> applyDataImport(final DataCustomFieldValueBean value,
                                                    final TestStep t,
                                                    final CustomFieldBean field) {
        DataCustomFieldValueBean bean = new DataCustomFieldValueBean(t.getID(), field, value.getValue());
        UpdateValueBean updateValue = new UpdateValueBean(t.getID(), bean);
        return field.getType().getValueUpdater().update(this, updateValue);
    }

    /**
     * Only an options value is accepted; anything else fails with the option mismatch message.
     */
    @Override
    public OperationResult<String> importOptionValue(ImportFieldValueBean importValue) {
        return asOptionsValue(importValue.getValue())
                .map(value -> applyOptionImport(value, importValue.getDestination(), importValue.getField()))
                .orElseGet(() -> OperationResult.fail("value - field type mismatch on option field"));
    }

    /**
     * Loads the target field's defined options first; a failure there is passed on unchanged
     * through flatMap.
     */
    private OperationResult<String> applyOptionImport(final OptionsValueBean value,
                                                      final TestStep t,
                                                      final CustomFieldBean field) {
        return getFieldOptions(field)
                .flatMap(options -> applyOptionImportWithOptions(value, t, field, options));
    }

    /**
     * The imported selection is replaced by the matching options of the target field, keyed to the
     * destination step.
     */
    private OperationResult<String> applyOptionImportWithOptions(final OptionsValueBean value,
                                                                 final TestStep t,
                                                                 final CustomFieldBean field,
                                                                 final List<FieldOptionBean> options) {
        OptionsValueBean bean = new OptionsValueBean(t.getID(), field, selectMatchingOptions(options, value));
        UpdateValueBean updateValue = new UpdateValueBean(t.getID(), bean);
        return field.getType().getValueUpdater().update(this, updateValue);
    }

    /**
     * Only imported options marked selected count, and their text is lower-cased and trimmed.
     * Stored option values are lower-cased but not trimmed, so " High " matches a stored "HIGH"
     * but not a stored "HIGH ". Imported values with no stored match are dropped, and the result
     * follows the stored option order, each marked selected with the stored id.
     */
    private List<FieldOptionValueBean> selectMatchingOptions(List<FieldOptionBean> allOptions, OptionsValueBean value) {
        final Set<String> selectedValues = value.getOptions().stream()
                .filter(FieldOptionValueBean::getSelected)
                .map(FieldOptionValueBean::getValue)
                .map(String::toLowerCase)
                .map(String::trim)
                .collect(Collectors.toSet());

        return allOptions.stream()
                .filter(option -> selectedValues.contains(option.getValue().toLowerCase()))
                .map(option -> new FieldOptionValueBean(option.getId(), option.getValue(), true))
                .collect(Collectors.toList());
    }

    /**
     * Accepts only native values; anything else fails with the native mismatch message.
     */
    @Override
    public OperationResult<String> importNativeValue(ImportFieldValueBean importValue) {
        return asNativeValue(importValue.getValue())
                .map(value -> applyNativeImport(value, importValue.getDestination(), importValue.getField()))
                .orElseGet(() -> OperationResult.fail("value - field type mismatch on native field"));
    }

    /**
     * Carries the imported wiki field over to the destination step and saves it through the field
     * type's value updater.
     */
    private OperationResult<String> applyNativeImport(final NativeCustomFieldValueBean value,  final TestStep t,
                                                      final CustomFieldBean field) {

        NativeCustomFieldValueBean bean = new NativeCustomFieldValueBean(t.getID(), field, value.getWikiField());
        UpdateValueBean updateValue = new UpdateValueBean(t.getID(), bean);
        return field.getType().getValueUpdater().update(this, updateValue);
    }

    /**
     * Uses the field's display name and the type-aware text from formatDataValue; non-data values
     * give empty.
     */
    @Override
    public Optional<TestStepCustomFieldBean> toDataFieldBean(final CustomFieldValueBean value) {

        return asDataValue(value)
                .map(data -> new DataFieldBean(
                        value.getCustomField().getName(),
                        formatDataValue(data),
                        value.getCustomField().getType()));
    }

    /**
     * Only selected options appear in the bean; an options value with nothing selected gives an
     * empty list, not an empty Optional.
     */
    @Override
    public Optional<TestStepCustomFieldBean> toOptionFieldBean(final CustomFieldValueBean value) {
        return asOptionsValue(value)
                .map(options -> new OptionFieldBean(
                        value.getCustomField().getName(),
                        toSelectOptionBeans(options.getOptions()),
                        value.getCustomField().getType()));
    }

    private List<SelectOptionFieldBean> toSelectOptionBeans(final List<FieldOptionValueBean> options) {
        return options.stream()
                .filter(FieldOptionValueBean::getSelected)
                .map(this::toSelectOptionBean)
                .collect(Collectors.toList());
    }

    private SelectOptionFieldBean toSelectOptionBean(final FieldOptionValueBean optionValue) {
        return new SelectOptionFieldBean(
                optionValue.getId(),
                optionValue.getValue());
    }

    /**
     * Unlike the data and option variants, the name is the untranslated one and the wiki field is
     * passed through as stored.
     */
    @Override
    public Optional<TestStepCustomFieldBean> toWikiTextFieldBean(final CustomFieldValueBean value) {
        return asNativeValue(value)
                .map(native_ -> new WikiTextFieldBean(
                        value.getCustomField().getUntranslatedName(),
                        native_.getWikiField(),
                        value.getCustomField().getType()));
    }

    /**
     * The escaping changes the wiki field inside the value bean itself, so the value keeps the
     * escaped raw text after this call.
     */
    @Override
    public Optional<TestStepCustomFieldBean> toEscapedWikiTextFieldBean(final CustomFieldValueBean value) {
        return asNativeValue(value)
                .map(native_ -> new WikiTextFieldBean(
                        value.getCustomField().getUntranslatedName(),
                        escapeWikiField(native_.getWikiField()),
                        value.getCustomField().getType()));
    }

    /**
     * Escapes after formatting, so dates, toggles and user names are escaped in their display
     * form.
     */
    @Override
    public Optional<TestStepCustomFieldBean> toEscapedDataFieldBean(final CustomFieldValueBean value) {
        return asDataValue(value)
                .map(data -> new DataFieldBean(
                        value.getCustomField().getName(),
                        TextUtils.escapePipeWikiMarkup(formatDataValue(data)),
                        value.getCustomField().getType()));
    }

    /**
     * Selection filtering runs before escaping, so only selected option texts are escaped.
     */
    @Override
    public Optional<TestStepCustomFieldBean> toEscapedOptionFieldBean(final CustomFieldValueBean value) {
        return asOptionsValue(value)
                .map(optionBean -> new OptionFieldBean(
                        value.getCustomField().getName(),
                        escapeSelectOptions(toSelectOptionBeans(optionBean.getOptions())),
                        value.getCustomField().getType()));
    }

    /**
     * Builds new beans with the same ids and escaped text; the input list is left unchanged.
     */
    private List<SelectOptionFieldBean> escapeSelectOptions(List<SelectOptionFieldBean> options) {
        return options.stream()
                .map(option -> new SelectOptionFieldBean(
                        option.getId(),
                        TextUtils.escapePipeWikiMarkup(option.getValue())))
                .collect(Collectors.toList());
    }

    /**
     * Mutates the given bean in place and returns the same instance rather than a copy.
     */
    private WikiFieldBean escapeWikiField(WikiFieldBean wikiField) {
        wikiField.setRaw(TextUtils.escapePipeWikiMarkup(wikiField.getRaw()));

        return wikiField;
    }

    /**
     * The field id is parsed with Long.parseLong, so a non-numeric id throws NumberFormatException
     * instead of giving empty.
     */
    @Override
    public Optional<TestRunCustomFieldBean> toSingleValueFieldBean(final CustomFieldValueBean value) {
        return asDataValue(value)
                .map(data -> new SingleValueCustomField(
                        Long.parseLong(value.getCustomField().getId()),
                        value.getCustomField().getUntranslatedName(),
                        formatDataValue(data)));
    }

    /**
     * Chooses the output by field type. A non-blank DATE or DATE_TIME is parsed as an epoch
     * number, so "1700000000000" is passed as that long to DateUtil, while non-numeric text makes
     * Long.valueOf throw. A blank TOGGLE becomes "false". A user key becomes the username, or
     * stays as the key when no user is found. Every other type, and blank dates or users, keep the
     * stored text.
     */
    private String formatDataValue(DataCustomFieldValueBean dataValue) {
        final CustomFieldType2 type = dataValue.getCustomField().getType();
        final String rawValue = dataValue.getValue();

        if (type == CustomFieldType2.DATE && StringUtils.isNotBlank(rawValue)) {

            return DateUtil.convertTimestampIntoDateISO(Long.valueOf(rawValue));
        } else if (type == CustomFieldType2.DATE_TIME && StringUtils.isNotBlank(rawValue)) {

            return DateUtil.convertTimestampIntoDateTimeISO(Long.valueOf(rawValue));
        } else if (type == CustomFieldType2.TOGGLE && StringUtils.isBlank(rawValue)) {

            return Boolean.FALSE.toString();
        } else if (type == CustomFieldType2.USER_PICKER && StringUtils.isNotBlank(rawValue)) {

            return UserUtil.getUserByKeyEvenWhenUnknown(rawValue)
                    .map(ApplicationUser::getUsername)
                    .orElse(rawValue);
        }

        return dataValue.getValue();
    }

    /**
     * The field id must be numeric, and the name comes from the test run's memento when one
     * exists.
     */
    @Override
    public Optional<TestRunCustomFieldBean> toMultipleValuesFieldBean(final CustomFieldValueBean value) {
        return asOptionsValue(value)
                .map(data -> new MultipleValuesCustomField(
                        Long.parseLong(data.getCustomField().getId()),
                        getTestRunFieldName(data),
                        data.getValue()));
    }

    /**
     * Prefers the name saved on the test run's memento so a later rename of the field does not
     * change it; without a memento the current field name is used.
     */
    private String getTestRunFieldName(@Nonnull CustomFieldValueBean value) {

        return testRunCfMementoRepository.findMemento(value.getEntityId(), value.getCustomField().getId())
                .map(TestRunCfMemento::getName)
                .orElse(value.getCustomField().getName());
    }

    @Override
    public Optional<CustomFieldValueBean> prepareDefaultValue(CustomFieldValueBean value) {
        // Types without their own preparation store the value as given.
        return Optional.ofNullable(value);
    }

    /**
     * Empty for non-data values and for values the number formatter cannot normalize, so an
     * unparseable number is refused rather than stored as typed.
     */
    @Override
    public Optional<CustomFieldValueBean> prepareNumberValue(CustomFieldValueBean value) {

        return asDataValue(value)
                .flatMap(this::formatDataValueForImport);
    }

    /**
     * Turns a username typed by the user into the stored user key; non-data values give empty.
     */
    @Override
    public Optional<CustomFieldValueBean> prepareUserValue(CustomFieldValueBean value) {
        return asDataValue(value)
                .flatMap(this::resolveUserKey);
    }

    /**
     * Blank input is kept as an empty value so the field can be cleared. Otherwise the trimmed
     * username is looked up and replaced by its key; when the lookup finds no user the result is
     * empty.
     */
    private Optional<CustomFieldValueBean> resolveUserKey(DataCustomFieldValueBean data) {
        if (StringUtils.isBlank(data.getValue())) {
            return Optional.of(
                    new DataCustomFieldValueBean(data.getEntityId(), data.getCustomField(), ""));
        }

        return UserUtil.getUserByUsernameEvenWhenUnknown(data.getValue().trim())
                .map(ApplicationUser::getKey)
                .map(key -> new DataCustomFieldValueBean(data.getEntityId(),
                        data.getCustomField(),
                        key));
    }

    @Override
    public Optional<CustomFieldValueBean> renderDefaultValue(ValueRenderBean value) {
        // Types without their own rendering show the stored value as it is.
        return Optional.ofNullable(value.getValue());
    }

    /**
     * Any render bean that is not a StepValueRenderBean is cast to TestRunValueRenderBean, so a
     * third subclass would throw ClassCastException.
     */
    @Override
    public Optional<CustomFieldValueBean> renderMultiLineValue(ValueRenderBean value) {

        if (value instanceof StepValueRenderBean) {
            return renderStepValue((StepValueRenderBean) value);
        } else {
            return renderTestRunValue((TestRunValueRenderBean) value);
        }
    }

    /**
     * A null or blank stored key becomes an empty string before createUserPickerValue, which then
     * yields an empty value rather than user JSON.
     */
    @Override
    public Optional<CustomFieldValueBean> renderUserValue(ValueRenderBean value) {
        CustomFieldValueBean fieldValue = value.getValue();
        return asDataValue(fieldValue)
                .map(data -> StringUtils.defaultIfBlank(data.getValue(), ""))
                .map(key -> createUserPickerValue(fieldValue.getEntityId(), fieldValue.getCustomField(), key));
    }

    /**
     * The factory is created per call from i18nHelper and avatarService.
     */
    private CustomFieldValueBean createUserPickerValue(int entityId, CustomFieldBean field, String key) {
        if (StringUtils.isBlank(key)) {
            return createEmptyValue(entityId, field);
        }

        UserPickerValueFactory valueFactory = new UserPickerValueFactory(i18nHelper, avatarService);
        UserPickerValueBean value = valueFactory.createFromUserKey(key);

        // The user-picker bean is stored as JSON. parseUserPickerValue and extractUserValue read it
        // back in the same shape.
        return new DataCustomFieldValueBean(entityId, field, GSON.toJson(value));
    }

    /**
     * An empty string, not null, marks a cleared value, which the blank checks in the parse
     * methods read as no user.
     */
    private CustomFieldValueBean createEmptyValue(int entityId, CustomFieldBean field) {
        return new DataCustomFieldValueBean(entityId, field, "");
    }

    /**
     * Optional.of throws if the render bean carries a null value; a non-data value gives empty.
     */
    @Override
    public Optional<CustomFieldValueBean> renderNumberValue(ValueRenderBean renderValue) {
        return Optional.of(renderValue.getValue())
                .filter(value -> value instanceof DataCustomFieldValueBean)
                .map(DataCustomFieldValueBean.class::cast)
                .map(this::formatRenderedValue);
    }

    /**
     * When the formatter cannot format the number, the error is logged and the original bean is
     * returned, so rendering still succeeds with the unformatted text.
     */
    private DataCustomFieldValueBean formatRenderedValue(DataCustomFieldValueBean value) {
        return numberValueFormatter.formatValue(value.getValue())
                .map(
                        newValue -> new DataCustomFieldValueBean(
                                value.getEntityId(),
                                value.getCustomField(),
                                newValue))
                .orElseGet(() -> {
                    LOG.error("Could not format value {}", value.getValue());
                    return value;
                });
    }

    /**
     * Unlike formatRenderedValue there is no fallback: a value the formatter cannot normalize
     * gives empty.
     */
    private Optional<CustomFieldValueBean> formatDataValueForImport(DataCustomFieldValueBean value) {
        return numberValueFormatter.normalizeValue(value.getValue())
                .map(
                        newValue -> new DataCustomFieldValueBean(
                                value.getEntityId(),
                                value.getCustomField(),
                                newValue));
    }

    /**
     * Without an issue in the render context there is nothing to render against, so the raw text
     * is wrapped as JSON with itself as the rendered text.
     */
    private Optional<CustomFieldValueBean> renderStepValue(final StepValueRenderBean renderBean) {

        final IssueRenderContext renderContext = renderBean.getRenderContext();
        if (renderContext == null || renderContext.getIssue() == null) {
            return asDataValue(renderBean.getValue()).map(this::wrapWikiValue);
        }

        // The issue id is narrowed to int for the renderer; the step id comes from the value's
        // entity id.
        final int issueId = renderContext.getIssue().getId().intValue();
        return asDataValue(renderBean.getValue())
                .map(data -> renderStepDataValue(data, issueId, renderBean.getValue().getEntityId()));
    }

    private DataCustomFieldValueBean renderStepDataValue(final DataCustomFieldValueBean value,
                                                         final int issueId,
                                                         final long stepId) {
        return new DataCustomFieldValueBean(value.getEntityId(),
                value.getCustomField(),
                renderStepValueJson(value.getValue(), issueId, stepId));
    }

    /**
     * Produces pretty-printed JSON of raw and rendered text; if serialization fails the plain
     * input is returned, which is not JSON.
     */
    private String renderStepValueJson(final String value, final int issueId, final long stepId) {
        WikiFieldBean wikiBean = this.renderWikiFieldForStep(value, issueId, stepId);

        final ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(wikiBean);
        } catch (IOException e) {
            LOG.error("Error serializing rendered field value ", e);
            return value;
        }
    }

    /**
     * Keeps entity and field and replaces only the text with its JSON wrapping.
     */
    private DataCustomFieldValueBean wrapWikiValue(final DataCustomFieldValueBean value) {
        return new DataCustomFieldValueBean(value.getEntityId(),
                value.getCustomField(),
                wrapRawWikiJson(value.getValue()));
    }

    /**
     * Raw and rendered hold the same text, e.g. "a *b*" becomes a bean whose raw and rendered are
     * both "a *b*".
     */
    private String wrapRawWikiJson(final String raw) {
        WikiFieldBean wikiBean = new WikiFieldBean(raw, raw);

        final ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(wikiBean);
        } catch (IOException e) {
            LOG.error("Error serializing rendered field value ", e);
            return raw;
        }
    }

    /**
     * The step is loaded to find its test version id, which the renderer also receives; when the
     * step is not found, -1 is passed in its place.
     */
    private WikiFieldBean renderWikiFieldForStep(final String value,
                                                 final int issueId,
                                                 final long stepId) {

        final String htmlValue = TextUtils.renderWikiFieldToHTML(
                value,
                issueId,
                this.testStepRepository.findById((int) stepId)
                        .map(TestStep::getTestVersion)
                        .map(Entity::getID)
                        .orElse(-1),
                stepId,
                wikiRendererService
        );

        return new WikiFieldBean(value, htmlValue);
    }

    /**
     * Test run values are rendered with the factory supplied by the render bean, without any issue
     * or step lookup.
     */
    private Optional<CustomFieldValueBean> renderTestRunValue(final TestRunValueRenderBean renderBean) {
        return asDataValue(renderBean.getValue())
                .map(data -> renderTestRunDataValue(data, renderBean.getWikiRendererFactory()));
    }


    /**
     * Same shape as renderStepDataValue, only the text source differs.
     */
    private DataCustomFieldValueBean renderTestRunDataValue(final DataCustomFieldValueBean value,
                                                            final WikiRendererFactory factory) {
        return new DataCustomFieldValueBean(value.getEntityId(),
                value.getCustomField(),
                renderTestRunValueJson(value.getValue(), factory));
    }

    /**
     * Same JSON writing and fallback as renderStepValueJson.
     */
    private String renderTestRunValueJson(final String value, final WikiRendererFactory wikiRendererFactory) {
        WikiFieldBean wikiBean = this.renderWikiFieldForTestRun(value, wikiRendererFactory);

        final ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(wikiBean);
        } catch (IOException e) {
            LOG.error("Error serializing rendered field value ", e);
            return value;
        }
    }

    /**
     * Keeps the raw text next to its HTML so both can be read back from the stored JSON.
     */
    private WikiFieldBean renderWikiFieldForTestRun(final String value, final WikiRendererFactory wikiRendererFactory) {
        final String htmlValue = TextUtils.renderWikiFieldToHTML(value, wikiRendererFactory);

        return new WikiFieldBean(value, htmlValue);
    }

    /**
     * The native configuration is found through the field id of the update bean's value, then
     * decoded; a missing or undecodable configuration fails.
     */
    private OperationResult<String> updateNativeField(final NativeUpdateBean nativeBean, final UpdateValueBean updateBean) {

        return customFieldRepository.findNativeFieldConfig(updateBean.getValue().getCustomField().getId())
                .flatMap(StepFieldEncoderDecoder::decodeNativeField)
                .map(nativeField -> applyNativeUpdate(nativeField, nativeBean))
                .orElseGet(() -> OperationResult.fail("Invalid native field definition"));
    }

    /**
     * The decoded native field writes the value itself through the test step repository; success
     * is reported as soon as that call returns.
     */
    private OperationResult<String> applyNativeUpdate(final NativeField nativeField,
                                                      final NativeUpdateBean bean) {
        nativeField.updateValue(testStepRepository, bean);

        return OperationResult.success("");
    }

    /**
     * Accepts only options values, rebuilt with the update bean's entity id and saved as a
     * multi-option value.
     */
    @Override
    public OperationResult<String> updateOptionValue(final UpdateValueBean updateBean) {
        return toOptionsValue(updateBean.getValue(), updateBean.getEntityId())
                .map(this::saveMultiOptionValue)
                .orElseGet(() -> OperationResult.fail("Invalid value type for data field"));
    }

    private Optional<OptionsValueBean> toOptionsValue(CustomFieldValueBean value, int entityId) {
        return asOptionsValue(value)
                .map(options -> new OptionsValueBean(entityId, options.getCustomField(), options.getOptions()));
    }

    /**
     * Fails when the field is missing or the repository returns empty; the failure message
     * includes the value's change-log text.
     */
    private OperationResult<String> saveMultiOptionValue(final OptionsValueBean value) {
        return customFieldRepository.findField(value.getCustomField().getIdNumeric())
                .map(field -> customFieldRepository.updateMultiOptionValue(field, value))
                .filter(Optional::isPresent)
                .map(field -> OperationResult.success(""))
                .orElseGet(() -> OperationResult.fail(
                        "Invalid multi option field value " + value.toChangeLogValue()));
    }

    /**
     * Same conversion as updateOptionValue but saved through the single-option update.
     */
    @Override
    public OperationResult<String> updateSingleOptionValue(final UpdateValueBean updateBean) {
        return toOptionsValue(updateBean.getValue(), updateBean.getEntityId())
                .map(this::saveSingleOptionValue)
                .orElseGet(() -> OperationResult.fail("Invalid value type for data field"));
    }

    /**
     * Mirrors saveMultiOptionValue with the single-option repository call and message.
     */
    private OperationResult<String> saveSingleOptionValue(final OptionsValueBean value) {
        return customFieldRepository.findField(value.getCustomField().getIdNumeric())
                .map(field -> customFieldRepository.updateSingleOptionValue(field, value))
                .filter(Optional::isPresent)
                .map(field -> OperationResult.success(""))
                .orElseGet(() -> OperationResult.fail(
                        "Invalid single option field value " + value.toChangeLogValue()));
    }

    /**
     * Options values for a test run are saved on its memento rather than on the field definition.
     */
    @Override
    public OperationResult<String> updateMementoOptionValue(final UpdateValueBean updateBean) {
        return toOptionsValue(updateBean.getValue(), updateBean.getEntityId())
                .map(this::saveMementoOptionValue)
                .orElseGet(() -> OperationResult.fail("Invalid value type for data field"));
    }

    /**
     * The memento is found by the test run entity id and the field's string id; a missing memento
     * fails.
     */
    private OperationResult<String> saveMementoOptionValue(final OptionsValueBean value) {
        return testRunCfMementoRepository.findMemento(value.getEntityId(), value.getCustomField().getId())
                .map(memento -> testRunCfMementoRepository.updateOptionValue(memento, value))
                .map(field -> OperationResult.success(""))
                .orElseGet(() -> OperationResult.fail(
                        "Invalid multi option field value " + value.toChangeLogValue()));
    }

    /**
     * Returns the rendered HTML of the native wiki field, not its raw text.
     */
    @Override
    public Optional<Object> parseNativeValue(CustomFieldValueBean value) {
        return asNativeValue(value)
                .map(field -> field.getValue().getRendered());
    }

    /**
     * Expects the JSON written by the render methods and returns its rendered member; text that is
     * not such JSON makes the parse or the member access throw.
     */
    @Override
    public Optional<Object> parseMultiLineValue(CustomFieldValueBean value) {
        return asDataValue(value)
                .map(this::parseJsonObject)
                .map(field -> field.get("rendered").getAsString());
    }

    /**
     * A blank stored value yields the no-user bean, and a missing name becomes an empty string
     * before HTML escaping.
     */
    @Override
    public Optional<Object> parseUserValue(CustomFieldValueBean value) {
        return asDataValue(value)
                .map(this::parseUserPickerValue)
                .map(userValue -> StringUtils.defaultString(userValue.getName()))
                .map(StringEscapeUtils::escapeHtml4);
    }

    /**
     * The options raw value must be a List to be returned, with each element escaped for HTML.
     */
    @Override
    public Optional<Object> parseOptionValue(CustomFieldValueBean value) {
        return asOptionsRawValue(value)
                .filter(List.class::isInstance)
                .map(List.class::cast)
                .map(TextUtils::escapeHTMLElementsOnList);
    }

    /**
     * Returns the stored data text escaped for HTML; non-data values or non-string text give
     * empty.
     */
    @Override
    public Optional<Object> parsePlainValue(CustomFieldValueBean value) {
        return asDataRawValue(value)
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .map(StringEscapeUtils::escapeHtml4);
    }

    /**
     * The toExternal methods wrap their text in CDATA for export; this one uses the plain stored
     * text.
     */
    @Override
    public Optional<Object> toExternalPlainValue(CustomFieldValueBean value) {
        return asDataRawValue(value)
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .map(TextUtils::wrapInCDATA);
    }

    /**
     * List elements are wrapped one by one instead of joining them first.
     */
    @Override
    public Optional<Object> toExternalOptionValue(CustomFieldValueBean value) {
        return asOptionsRawValue(value)
                .filter(List.class::isInstance)
                .map(List.class::cast)
                .map(TextUtils::wrapListElementsInCDATA);
    }

    /**
     * Exports the raw wiki text, not the rendered HTML.
     */
    @Override
    public Optional<Object> toExternalNativeValue(CustomFieldValueBean value) {
        return asNativeRawValue(value)
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .map(TextUtils::wrapInCDATA);
    }

    /**
     * Exports the raw member of the stored multi-line JSON.
     */
    @Override
    public Optional<Object> toExternalMultiLineValue(CustomFieldValueBean value) {
        return getJsonRawValue(value)
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .map(TextUtils::wrapInCDATA);
    }

    /**
     * Exports the user's id from the stored user-picker JSON, not the display name.
     */
    @Override
    public Optional<Object> toExternalUserValue(CustomFieldValueBean value) {
        return extractUserValue(value)
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .map(TextUtils::wrapInCDATA);
    }

    /**
     * Optional.of throws if the value is null; blank text becomes "false" before wrapping, and a
     * non-string value gives empty.
     */
    @Override
    public Optional<Object> toExternalToggleValue(CustomFieldValueBean value) {
        return Optional.of(value.getValue())
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .map(this::defaultToFalse)
                .map(TextUtils::wrapInCDATA);
    }

    /**
     * Date-times use the logged-in user's time zone and the complete date format; the identity map
     * only widens the type to Object.
     */
    @Override
    public Optional<Object> parseDateTimeValue(CustomFieldValueBean value) {
        return formatInUserTimezone(value, getDateFormat())
                .map(formatted -> formatted);
    }

    /**
     * Date-only values are formatted in UTC, so every viewer sees the same day whatever their own
     * zone.
     */
    @Override
    public Optional<Object> parseDateValue(CustomFieldValueBean value) {
        return formatInUtc(value, getDmyDateFormat())
                .map(formatted -> formatted);
    }

    /**
     * Same conversion as parseDateTimeValue, wrapped in CDATA for export.
     */
    @Override
    public Optional<Object> toExternalDateTimeValue(CustomFieldValueBean value) {
        return formatInUserTimezone(value, getDateFormat())
                .map(TextUtils::wrapInCDATA);
    }

    /**
     * Same conversion as parseDateValue, wrapped in CDATA.
     */
    @Override
    public Optional<Object> toExternalDateValue(CustomFieldValueBean value) {
        return formatInUtc(value, getDmyDateFormat())
                .map(TextUtils::wrapInCDATA);
    }

    /**
     * An empty stored string gives "false", but a null stored value gives "" because map drops the
     * null; a non-data value also gives "".
     */
    @Override
    public String formatToggleValue(CustomFieldValueBean value) {
        return asDataValue(value)
                .map(DataCustomFieldValueBean::getValue)
                .map(field -> StringUtils.defaultIfEmpty(field, Boolean.FALSE.toString()))
                .orElse("");
    }

    /**
     * Returns "" when the value is not data, has no text, or the conversion fails.
     */
    @Override
    public String formatDateValue(CustomFieldValueBean value) {
        return formatInUtc(value, getDmyDateFormat())
                .orElse("");
    }

    /**
     * Returns "" also when the user's time zone cannot be read.
     */
    @Override
    public String formatDateTimeValue(CustomFieldValueBean value) {
        return formatInUserTimezone(value, getDateFormat())
                .orElse("");
    }

    /**
     * Returns the stored number text as it is, without the formatter.
     */
    @Override
    public String formatNumberValue(CustomFieldValueBean value) {
        return asDataValue(value)
                .map(DataCustomFieldValueBean::getValue)
                .orElse("");
    }

    /**
     * Non-options values give "", and selected option texts are joined by VALUE_SEPARATOR.
     */
    @Override
    public String formatOptionValue(CustomFieldValueBean value) {
        return asOptionsValue(value)
                .map(OptionsValueBean::getOptions)
                .map(this::joinSelectedOptions)
                .orElse("");
    }

    /**
     * For options A (selected), B (not selected) and C (selected) the result is "A;C", in list
     * order.
     */
    private String joinSelectedOptions(List<FieldOptionValueBean> options) {
        return options.stream()
                .filter(FieldOptionValueBean::getSelected)
                .map(FieldOptionValueBean::getValue)
                .collect(Collectors.joining(VALUE_SEPARATOR));
    }

    @Override
    public String joinWithSemicolon(List<String> values) {
        return String.join(VALUE_SEPARATOR, values);
    }

    /**
     * Returns the stored text as is, which for multi-line fields is the JSON written at render
     * time.
     */
    @Override
    public String formatMultiLineValue(CustomFieldValueBean value) {
        return asDataValue(value)
                .map(DataCustomFieldValueBean::getValue)
                .orElse("");
    }

    @Override
    public String formatSingleLineValue(CustomFieldValueBean value) {
        return asDataValue(value)
                .map(DataCustomFieldValueBean::getValue)
                .orElse("");
    }

    /**
     * The stored value is a user key; an unknown key, like a non-data value, gives "".
     */
    @Override
    public String formatUserValue(CustomFieldValueBean value) {
        return asDataValue(value)
                .map(DataCustomFieldValueBean::getValue)
                .flatMap(UserUtil::getUserByKey)
                .map(ApplicationUser::getDisplayName)
                .orElse("");
    }

    /**
     * Activity for a field change on the test run, with no field type attached.
     */
    @Override
    public TestRunActivity buildDefaultActivity(final TestRun testRun) {
        return new TestRunActivity(testRun, TestRunActivityType.UPDATE_CUSTOM_FIELD);
    }

    /**
     * Same activity type, tagged with the USER_PICKER name.
     */
    @Override
    public TestRunActivity buildUserActivity(final TestRun testRun) {
        return new TestRunActivity(testRun, TestRunActivityType.UPDATE_CUSTOM_FIELD, CustomFieldType2.USER_PICKER.name());
    }

    /**
     * Search uses the stored key as is, not the display name.
     */
    @Override
    public String formatUserSearchValue(CustomFieldValueBean value) {
        return asDataValue(value)
                .map(DataCustomFieldValueBean::getValue)
                .orElse("");
    }

    /**
     * The three narrowing helpers map null or a different subclass to empty, which is why callers
     * rarely check types themselves.
     */
    private Optional<DataCustomFieldValueBean> asDataValue(CustomFieldValueBean value) {
        return Optional.ofNullable(value)
                .filter(DataCustomFieldValueBean.class::isInstance)
                .map(DataCustomFieldValueBean.class::cast);
    }

    private Optional<OptionsValueBean> asOptionsValue(CustomFieldValueBean value) {
        return Optional.ofNullable(value)
                .filter(OptionsValueBean.class::isInstance)
                .map(OptionsValueBean.class::cast);
    }

    private Optional<NativeCustomFieldValueBean> asNativeValue(CustomFieldValueBean value) {
        return Optional.ofNullable(value)
                .filter(NativeCustomFieldValueBean.class::isInstance)
                .map(NativeCustomFieldValueBean.class::cast);
    }

    /**
     * Returns the raw wiki text, or "" when the value is not native or the raw text is missing.
     */
    @Override
    public String formatNativeValue(CustomFieldValueBean value) {
        return asNativeValue(value)
                .map(NativeCustomFieldValueBean::getWikiField)
                .map(WikiFieldBean::getRaw)
                .orElse("");
    }

    /**
     * The count comes before the new field is added, so with FIELD_LIMIT = 3 the fourth field is
     * refused once 3 exist.
     */
    @Override
    public ErrorCollection checkTestStepCreate(final CustomFieldBean customFieldBean) {
        final ErrorCollection errorCollection = new SimpleErrorCollection();

        final int existingFields = customFieldRepository.countFields(customFieldBean.getProjectId(),
                customFieldBean.getEntity());

        if (existingFields >= FIELD_LIMIT) {
            errorCollection.addErrorMessage(
                    i18nHelper.getText("raven-test-step.create-dialog.validation.error"));
        }

        return errorCollection;
    }

    @Override
    public ErrorCollection checkTestStepUpdate(final CustomFieldBean customFieldBean) {
        final ErrorCollection errorCollection = new SimpleErrorCollection();

        final int existingFields = customFieldRepository.countFields(customFieldBean.getProjectId(),
                customFieldBean.getEntity());

        // Strict "greater than", unlike checkTestStepCreate. With FIELD_LIMIT = 3, a count of 3
        // passes and only 4 or more fails. The count is assumed to already include the field being
        // checked.
        if (existingFields > FIELD_LIMIT) {
            errorCollection.addErrorMessage(
                    i18nHelper.getText("raven-test-step.create-dialog.validation.error"));
        }

        return errorCollection;
    }

    /**
     * Each test type of the field already used on 12 or more fields of the same entity is
     * collected; all such types go into one message, joined with ", ".
     */
    @Override
    public ErrorCollection checkTestRunCreate(final CustomFieldBean customFieldBean) {
        final ErrorCollection errorCollection = new SimpleErrorCollection();

        final String testTypesWithLimits = countTestTypeOccurrences(customFieldBean)
                .entrySet().stream()
                .filter(entry -> entry.getValue().intValue() >= TEST_TYPE_LIMIT)
                .map(Map.Entry::getKey)
                .collect(Collectors.joining(", "));

        if (StringUtils.isNotBlank(testTypesWithLimits)) {
            errorCollection.addErrorMessage(
                    i18nHelper.getText("raven-test-run.create-dialog.validation.error", testTypesWithLimits));
        }

        return errorCollection;
    }

    /**
     * A type over the limit is reported only when the stored field does not already have it, so
     * keeping an existing type passes while adding a new type to a full one fails.
     */
    @Override
    public ErrorCollection checkTestRunUpdate(final CustomFieldBean customFieldBean) {
        final ErrorCollection errorCollection = new SimpleErrorCollection();

        final String testTypesWithLimits = countTestTypeOccurrences(customFieldBean)
                .entrySet().stream()
                .filter(entry -> isRestrictedTestType(entry.getKey(), entry.getValue().intValue(), customFieldBean))
                .map(Map.Entry::getKey)
                .collect(Collectors.joining(", "));

        if (StringUtils.isNotBlank(testTypesWithLimits)) {
            errorCollection.addErrorMessage(
                    i18nHelper.getText("raven-test-run.create-dialog.validation.error", testTypesWithLimits));
        }

        return errorCollection;
    }

    /**
     * Below the limit nothing is restricted; at or above it, a missing stored field also counts as
     * not restricted. The bean id is parsed with Long.parseLong.
     */
    private Boolean isRestrictedTestType(final String testType, final int value, final CustomFieldBean customFieldBean) {
        if (value < TEST_TYPE_LIMIT) {
            return Boolean.FALSE;
        }

        return customFieldRepository.findField(Long.parseLong(customFieldBean.getId()))
                .map(Field::getFieldTestTypes)
                .map(testTypes -> isTestTypeAbsent(testTypes, testType))
                .orElse(Boolean.FALSE);
    }

    /**
     * True when none of the field's test types equals the given one, compared case-sensitively.
     */
    private boolean isTestTypeAbsent(final FieldTestType[] fieldTestTypes, final String testType) {
        return Stream.of(fieldTestTypes)
                .map(FieldTestType::getTestType)
                .noneMatch(t -> StringUtils.equals(t, testType));
    }

    /**
     * Checks an edit against the project's data-field view; only a changed name is checked.
     */
    @Override
    public OperationResult<String> prepareTestStepUpdate(CustomFieldBean customFieldBean) {

        final ProjectFields projectFields = customFieldRepository.getProjectDataFields(customFieldBean.getProjectId());

        return validateFieldForProject(customFieldBean, projectFields);
    }

    /**
     * An unchanged name passes at once, so saving a field without renaming never hits the
     * reserved-name or uniqueness checks.
     */
    private OperationResult<String> validateFieldForProject(CustomFieldBean customFieldBean,
                                                            ProjectFields projectFields) {
        return isNameChanged(customFieldBean, projectFields) ?
                validateNewFieldName(customFieldBean, projectFields) : OperationResult.success("");
    }

    /**
     * The reserved-name check runs first; flatMap stops there when it fails, so only its message
     * is returned.
     */
    private OperationResult<String> validateNewFieldName(CustomFieldBean customFieldBean,
                                                         ProjectFields projectFields) {
        return validateReservedName(customFieldBean)
                .flatMap(none -> checkNameUnique(customFieldBean, projectFields));
    }

    /**
     * Names are compared case-insensitively, so changing only the letter case counts as unchanged.
     * The field must be among the project's fields, or IllegalStateException is thrown.
     */
    private boolean isNameChanged(CustomFieldBean customFieldBean, ProjectFields projectFields) {
        return customFieldBeanFactory.fromProjectFields(customFieldBean.getProjectId(), projectFields)
                .stream()
                .filter(otherBean -> StringUtils.equalsIgnoreCase(otherBean.getId(), customFieldBean.getId()))
                .findFirst()
                .map(otherBean -> isDifferentName(otherBean, customFieldBean))
                .orElseThrow(() -> new IllegalStateException("Field that does not exist. id: " + customFieldBean.getId()));
    }

    private boolean isDifferentName(CustomFieldBean otherBean, CustomFieldBean customFieldBean) {
        return !hasSameName(otherBean, customFieldBean);
    }

    private boolean hasSameName(CustomFieldBean otherBean, CustomFieldBean customFieldBean) {
        return StringUtils.equalsIgnoreCase(otherBean.getName(), customFieldBean.getName());
    }

    @Override
    public OperationResult<String> validateTestStepCreate(CustomFieldBean customFieldBean) {

        // Uniqueness here is checked against the option-field view of the project, not the
        // data-field view used in prepareTestStepUpdate.
        final ProjectFields projectFields = customFieldRepository.getProjectOptionFields(customFieldBean.getProjectId());

        return checkNameUnique(customFieldBean, projectFields);
    }

    /**
     * Uniqueness runs before the reserved-name check, the opposite order of validateNewFieldName,
     * so a name failing both reports the uniqueness message here.
     */
    @Override
    public OperationResult<String> validateTestRunCreate(CustomFieldBean customFieldBean) {
        final ProjectFields projectFields = customFieldRepository.getProjectDataFields(customFieldBean.getProjectId());

        return checkNameUnique(customFieldBean, projectFields)
                .flatMap(none -> this.validateReservedName(customFieldBean));
    }

    /**
     * A new step value field goes through the same checks as validateTestStepCreate.
     */
    @Override
    public OperationResult<String> prepareTestStepValue(CustomFieldBean customFieldBean) {
        return validateTestStepCreate(customFieldBean);
    }

    @Override
    public OperationResult<String> prepareTestRunValue(CustomFieldBean customFieldBean) {
        // A new test run field is checked against the project's test run fields only.
        final ProjectFields projectFields = customFieldRepository.getProjectTestRunFields(customFieldBean.getProjectId());

        return checkNameUnique(customFieldBean, projectFields);
    }

    @Override
    public OperationResult<String> prepareTestRunUpdate(CustomFieldBean customFieldBean) {
        // As prepareTestStepUpdate, against the project's test run fields.
        final ProjectFields projectFields = customFieldRepository.getProjectTestRunFields(customFieldBean.getProjectId());

        return validateFieldForProject(customFieldBean, projectFields);
    }

    /**
     * The value must be a WikiFieldBean, otherwise the map is empty. The key is the untranslated
     * name with spaces removed, e.g. "Expected Result" becomes "ExpectedResult".
     */
    @Override
    public Map<String, Object> toNativePropertyMap(CustomFieldValueBean value) {

        return Optional.ofNullable(value.getValue())
                .filter(WikiFieldBean.class::isInstance)
                .map(WikiFieldBean.class::cast)
                .map(wiki -> ParamConverterUtil.convertParamValuesToRest(wiki.getRaw(), Collections.emptyList()))
                .map(mappingValue -> Collections.<String, Object>singletonMap(
                        value.getCustomField().getUntranslatedName().replace(" ", ""),
                        mappingValue)
                )
                .orElse(Collections.emptyMap());
    }

    /**
     * The value's text must consist only of digits; empty text or a signed number like "-5" give
     * an empty map. The digits are read as epoch milliseconds for the date-picker mapping.
     */
    @Override
    public Map<String, Object> toDatePropertyMap(CustomFieldValueBean value) {
        return Optional.ofNullable(value.getValue())
                .map(Object::toString)
                .filter(StringUtils::isNumeric)
                .map(Long::parseLong)
                .map(Timestamp::new)
                .map(timestamp -> new DatePickerMapper(
                        value.getCustomField().getName(),
                        timestamp,
                        authenticationContext,
                        timeZoneManager))
                .map(DatePickerMapper::getMapping)
                .orElse(Collections.emptyMap());
    }

    /**
     * The raw value goes under the display name as is, null included.
     */
    @Override
    public Map<String, Object> toPlainPropertyMap(CustomFieldValueBean value) {
        return Collections.singletonMap(
                value.getCustomField().getName(),
                value.getValue());
    }

    /**
     * Null or empty text is mapped to the Boolean FALSE object, while any other value is kept as
     * stored, so a set toggle stays a string such as "true".
     */
    @Override
    public Map<String, Object> toTogglePropertyMap(CustomFieldValueBean value) {
        if (Objects.isNull(value.getValue()) || StringUtils.isEmpty(value.getValue().toString())) {
            return Collections.singletonMap(
                    value.getCustomField().getName(),
                    Boolean.FALSE
            );
        }

        return Collections.singletonMap(
                value.getCustomField().getName(),
                value.getValue());
    }

    /**
     * The value's text is used as a user key; an unknown key or null value gives an empty map.
     */
    @Override
    public Map<String, Object> toUserPropertyMap(CustomFieldValueBean value) {
        return Optional.ofNullable(value.getValue())
                .map(Object::toString)
                .flatMap(UserUtil::getUserByKey)
                .map(user -> new UserPickerMapper(user, value.getCustomField().getName(), i18nHelper))
                .map(UserPickerMapper::getMapping)
                .orElse(Collections.emptyMap());
    }

    /**
     * Every stored data row of the field becomes a data value bean for its entity.
     */
    @Override
    public List<CustomFieldValueBean> listDefaultValues(CustomFieldBean customField) {
        return customFieldDAO.findDataValues(customField.getIdNumeric()).stream()
                .map(record -> new DataCustomFieldValueBean(record.getEntityId(),
                        customField,
                        record.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Builds an option id to text map first so the factory can turn stored option rows into option
     * texts.
     */
    @Override
    public List<CustomFieldValueBean> listOptionValues(CustomFieldBean customField) {
        final Map<Integer, String> options = customFieldRepository.getFieldOptions(customField.getIdNumeric())
                .stream()
                .collect(Collectors.toMap(Entity::getID, OptionFieldOpt::getValue));

        final List<FieldValueRecord> optionValues = customFieldDAO.findOptionValues(customField.getIdNumeric());

        return customFieldBeanFactory.createOptionValues(customField, optionValues, options);
    }

    /**
     * Native values are read from the step rows themselves via the step DAO.
     */
    @Override
    public List<CustomFieldValueBean> listNativeValues(CustomFieldBean customField) {
        return testStepDAO.findStepValuesByField(customField).stream()
                .map(
                        field -> customFieldBeanFactory.createNativeValue(field, customField))
                .collect(Collectors.toList());
    }

    /**
     * Toggle values are read from the test run data rows, not the step data rows used by
     * listDefaultValues.
     */
    @Override
    public List<CustomFieldValueBean> listToggleValues(CustomFieldBean customField) {
        return customFieldDAO.findTestRunDataValues(customField.getIdNumeric()).stream()
                .map(record -> new DataCustomFieldValueBean(record.getEntityId(),
                        customField,
                        record.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * A missing or empty toggle is migrated as "false"; any other text is kept.
     */
    @Override
    public MigrationCustomFieldValueBean toToggleMigrationValue(CustomFieldValueBean value) {
        final String fieldId = value.getCustomField().getId();

        return asDataValue(value)
                .map(DataCustomFieldValueBean::getValue)
                .filter(StringUtils::isNotEmpty)
                .map(itemValue -> (MigrationCustomFieldValueBean) new MigrationCustomFieldSingleValueBean(fieldId, itemValue))
                .orElseGet(() -> new MigrationCustomFieldSingleValueBean(fieldId, Boolean.FALSE.toString()));
    }

    /**
     * For a non-data value the raw value is cast to String, so a non-string raw value throws
     * ClassCastException.
     */
    @Override
    public MigrationCustomFieldValueBean toDefaultMigrationValue(CustomFieldValueBean value) {
        final String fieldId = value.getCustomField().getId();

        return asDataValue(value)
                .map(DataCustomFieldValueBean::getValue)
                .map(itemValue -> (MigrationCustomFieldValueBean) new MigrationCustomFieldSingleValueBean(fieldId, itemValue))
                .orElseGet(() -> new MigrationCustomFieldSingleValueBean(fieldId, (String) value.getValue()));
    }

    /**
     * The raw wiki text is normalized before migration; a non-native value or missing text
     * migrates as "".
     */
    @Override
    public MigrationCustomFieldValueBean toNativeMigrationValue(CustomFieldValueBean value) {
        final String fieldId = value.getCustomField().getId();

        return asNativeValue(value)
                .map(NativeCustomFieldValueBean::getWikiField)
                .map(WikiFieldBean::getRaw)
                .map(TextUtils::normalizeText)
                .map(itemValue -> (MigrationCustomFieldValueBean) new MigrationCustomFieldSingleValueBean(fieldId, itemValue))
                .orElseGet(() -> new MigrationCustomFieldSingleValueBean(fieldId, ""));
    }

    /**
     * Same as toNativeMigrationValue but builds a test run migration bean from the whole field.
     */
    @Override
    public MigrationTestRunCFBean toNativeMigrationTestRunValue(final CustomFieldValueBean value) {
        final CustomFieldBean customField = value.getCustomField();
        return asNativeValue(value)
                .map(NativeCustomFieldValueBean::getWikiField)
                .map(WikiFieldBean::getRaw)
                .map(TextUtils::normalizeText)
                .map(itemValue -> MigrationTestRunCFSingleValueBean.of(customField, itemValue))
                .orElseGet(() -> MigrationTestRunCFSingleValueBean.of(customField, ""));
    }

    /**
     * Takes the first selected option, or "" when none is selected or the value is not options.
     */
    @Override
    public MigrationCustomFieldValueBean toSingleOptionMigrationValue(CustomFieldValueBean value) {
        final String fieldId = value.getCustomField().getId();

        return asOptionsValue(value)
                .map(this::firstSelectedValue)
                .map(itemValue -> (MigrationCustomFieldValueBean) new MigrationCustomFieldSingleValueBean(fieldId, itemValue))
                .orElseGet(() -> new MigrationCustomFieldSingleValueBean(fieldId, ""));
    }

    /**
     * All selected texts go into a list bean; non-options values give an empty list.
     */
    @Override
    public MigrationCustomFieldValueBean toMultiOptionMigrationValue(CustomFieldValueBean value) {
        final String fieldId = value.getCustomField().getId();

        return asOptionsValue(value)
                .map(this::selectedValues)
                .map(itemValue -> (MigrationCustomFieldValueBean) new MigrationCustomFieldListValueBean(fieldId, itemValue))
                .orElseGet(() -> new MigrationCustomFieldListValueBean(fieldId, Collections.emptyList()));
    }

    /**
     * The test run and step variants below keep the same empty-value rules as their plain
     * counterparts, differing only in the bean they build.
     */
    @Override
    public MigrationTestRunCFBean toToggleMigrationTestRunValue(final CustomFieldValueBean value) {
        final CustomFieldBean customField = value.getCustomField();

        return asDataValue(value)
                .map(DataCustomFieldValueBean::getValue)
                .filter(StringUtils::isNotEmpty)
                .map(itemValue -> MigrationTestRunCFSingleValueBean.of(customField, itemValue))
                .orElseGet(() -> MigrationTestRunCFSingleValueBean.of(customField, Boolean.FALSE.toString()));
    }

    /**
     * Null or non-data values migrate as "".
     */
    @Override
    public MigrationTestRunCFBean toDefaultMigrationTestRunValue(final CustomFieldValueBean value) {
        final CustomFieldBean customField = value.getCustomField();

        return asDataValue(value)
                .map(DataCustomFieldValueBean::getValue)
                .map(itemValue -> MigrationTestRunCFSingleValueBean.of(customField, itemValue))
                .orElseGet(() -> MigrationTestRunCFSingleValueBean.of(customField, ""));
    }

    @Override
    public MigrationTestRunCFBean toSingleOptionMigrationTestRunValue(final CustomFieldValueBean value) {
        final CustomFieldBean customField = value.getCustomField();

        return asOptionsValue(value)
                .map(this::firstSelectedValue)
                .map(itemValue -> MigrationTestRunCFSingleValueBean.of(customField, itemValue))
                .orElseGet(() -> MigrationTestRunCFSingleValueBean.of(customField, ""));
    }

    @Override
    public MigrationTestRunCFBean toMultiOptionMigrationTestRunValue(final CustomFieldValueBean value) {
        final CustomFieldBean customField = value.getCustomField();

        return asOptionsValue(value)
                .map(this::selectedValues)
                .map(itemValue -> MigrationTestRunCFListValueBean.of(customField, itemValue))
                .orElseGet(() -> MigrationTestRunCFListValueBean.of(customField, Collections.emptyList()));
    }

    @Override
    public MigrationTestRunStepCFBean toToggleMigrationStepValue(final CustomFieldValueBean value) {
        final CustomFieldBean customField = value.getCustomField();

        return asDataValue(value)
                .map(DataCustomFieldValueBean::getValue)
                .filter(StringUtils::isNotEmpty)
                .map(itemValue -> MigrationTestRunStepCFSingleValueBean.of(customField, itemValue))
                .orElseGet(() -> MigrationTestRunStepCFSingleValueBean.of(customField, Boolean.FALSE.toString()));
    }

    /**
     * Null or non-data values migrate as "".
     */
    @Override
    public MigrationTestRunStepCFBean toDefaultMigrationStepValue(final CustomFieldValueBean value) {
        final CustomFieldBean customField = value.getCustomField();

        return asDataValue(value)
                .map(DataCustomFieldValueBean::getValue)
                .map(itemValue ->  MigrationTestRunStepCFSingleValueBean.of(customField, itemValue))
                .orElseGet(() -> MigrationTestRunStepCFSingleValueBean.of(customField, ""));
    }

    @Override
    public MigrationTestRunStepCFBean toSingleOptionMigrationStepValue(final CustomFieldValueBean value) {
        final CustomFieldBean customField = value.getCustomField();
        return asOptionsValue(value)
                .map(this::firstSelectedValue)
                .map(itemValue -> MigrationTestRunStepCFSingleValueBean.of(customField, itemValue))
                .orElseGet(() -> MigrationTestRunStepCFSingleValueBean.of(customField, ""));
    }

    @Override
    public MigrationTestRunStepCFBean toMultiOptionMigrationStepValue(final CustomFieldValueBean value) {
        final CustomFieldBean customField = value.getCustomField();
        return asOptionsValue(value)
                .map(this::selectedValues)
                .map(itemValue -> MigrationTestRunStepCFListValueBean.of(customField, itemValue))
                .orElseGet(() -> MigrationTestRunStepCFListValueBean.of(customField, Collections.emptyList()));
    }

    /**
     * Unlike the other native migrations, the raw text is passed without normalizeText.
     */
    @Override
    public MigrationTestRunStepCFBean toNativeMigrationStepValue(final CustomFieldValueBean value) {
        final CustomFieldBean customField = value.getCustomField();
        return asNativeValue(value)
                .map(NativeCustomFieldValueBean::getWikiField)
                .map(WikiFieldBean::getRaw)
                .map(itemValue -> MigrationTestRunStepCFSingleValueBean.of(customField, itemValue))
                .orElseGet(() -> MigrationTestRunStepCFSingleValueBean.of(customField, ""));
    }

    /**
     * Used when a field has no value: a toggle defaults to "false".
     */
    @Override
    public MigrationTestRunCFBean toToggleMigrationFieldValue(final CustomFieldBean value) {

        return MigrationTestRunCFSingleValueBean.of(value, Boolean.FALSE.toString());
    }

    /**
     * A field with no value defaults to an empty string.
     */
    @Override
    public MigrationTestRunCFBean toDefaultMigrationFieldValue(final CustomFieldBean value) {

        return MigrationTestRunCFSingleValueBean.of(value, "");
    }

    /**
     * A multi-option field with no value defaults to an empty list.
     */
    @Override
    public MigrationTestRunCFBean toMultiOptionMigrationFieldValue(final CustomFieldBean value) {

        return MigrationTestRunCFListValueBean.of(value, Collections.emptyList());
    }

    /**
     * Order comes from the stored option list, so the first selected entry there wins.
     */
    private String firstSelectedValue(OptionsValueBean value) {

        return value.getOptions().stream()
                .filter(FieldOptionValueBean::getSelected)
                .map(FieldOptionValueBean::getValue)
                .findFirst()
                .orElse("");
    }

    /**
     * Keeps list order and duplicates of the selected texts.
     */
    private List<String> selectedValues(OptionsValueBean value) {

        return value.getOptions().stream()
                .filter(FieldOptionValueBean::getSelected)
                .map(FieldOptionValueBean::getValue)
                .collect(Collectors.toList());
    }

    /**
     * The list is joined with ", ", not VALUE_SEPARATOR, e.g. ["A", "B"] gives "A, B"; a non-list
     * value gives an empty map.
     */
    @Override
    public Map<String, Object> toOptionPropertyMap(CustomFieldValueBean value) {
        return Optional.ofNullable(value.getValue())
                .filter(List.class::isInstance)
                .map(List.class::cast)
                .map(array ->
                        Collections.singletonMap(
                                value.getCustomField().getName(),
                                array.stream()
                                        .map(Object::toString)
                                        .collect(Collectors.joining(", "))
                        )
                )
                .orElse(Collections.emptyMap());
    }

    /**
     * Null values give an empty map; anything else is parsed for its raw member.
     */
    @Override
    public Map<String, Object> toMultiLinePropertyMap(CustomFieldValueBean value) {
        return Optional.ofNullable(value.getValue())
                .map(Object::toString)
                .map(str -> parseJsonRawMapping(value, str))
                .orElse(Collections.emptyMap());
    }

    /**
     * Parses the converted value as a JSON map and keeps only its raw member under the field name;
     * a map without raw gives an empty map, and text that is not JSON is returned whole under the
     * name.
     */
    private Map<String, Object> parseJsonRawMapping(CustomFieldValueBean value, String str) {
        try {
            return Optional.ofNullable(GSON.fromJson(
                    ParamConverterUtil.convertParamValuesToRest((String) value.getValue(), Collections.emptyList()),
                    Map.class)
            )
                    .map(map -> map.get("raw"))
                    .map(
                            rawValue -> Collections.singletonMap(value.getCustomField().getName(), rawValue))
                    .orElse(Collections.emptyMap());
        } catch (Exception exp) {
            LOG.debug("Custom Field {} has no json content.", value.getCustomField().getName(), exp);
            return Collections.singletonMap(value.getCustomField().getName(), str);
        }
    }

    /**
     * The name is lower-cased before the lookup, so "Step" and "STEP" are refused like "step".
     */
    private OperationResult<String> validateReservedName(CustomFieldBean customFieldBean) {
        final String lowerName = StringUtils.lowerCase(customFieldBean.getName());

        return getReservedNames().contains(lowerName) ?
                OperationResult
                        .fail(
                                i18nHelper
                                        .getText(
                                                RESERVED_NAME_ERROR_KEY,
                                                customFieldBean.getName())
                        )
                : OperationResult.success("");
    }

    // Native field names plus "step", lower-cased
    private Set<String> getReservedNames() {
        // The set is rebuilt on every call from the NativeField values.
        return Stream.concat(Stream.of(NativeField.values())
                .map(NativeField::getFieldName), Stream.of(STEP_NAME))
                .map(StringUtils::lowerCase)
                .collect(Collectors.toSet());
    }

    /**
     * Any name in the project equal to the new one ignoring case fails, e.g. "Priority" against
     * "priority"; the field's own entry is excluded first.
     */
    private OperationResult<String> checkNameUnique(CustomFieldBean customFieldBean, ProjectFields projectFields) {
        return allNamesInProject(customFieldBean, projectFields)
                .filter(fieldName -> StringUtils.equalsIgnoreCase(fieldName, customFieldBean.getName()))
                .findAny()
                .map(some -> OperationResult.<String>fail(i18nHelper.getText(UNIQUE_NAME_ERROR_KEY)))
                .orElseGet(() -> OperationResult.success(""));
    }

    /**
     * Native names come first; the order does not matter since findAny only needs one match.
     */
    private Stream<String> allNamesInProject(CustomFieldBean customFieldBean, ProjectFields projectFields) {
        return Stream.concat(nativeNames(customFieldBean, projectFields),
                dataAndOptionNames(customFieldBean, projectFields));
    }

    /**
     * The numeric ID is turned into a string to compare with the bean id, so the field being
     * edited does not clash with itself.
     */
    private Stream<String> dataAndOptionNames(CustomFieldBean customFieldBean, ProjectFields projectFields) {
        return Stream.concat(
                projectFields.getDataFields().stream(),
                projectFields.getOptionFields().stream())
                .filter(field ->
                        !StringUtils.equalsIgnoreCase(String.valueOf(field.getID()),
                                customFieldBean.getId()))
                .map(Field::getName);
    }

    /**
     * Native fields are matched by their extended configuration's field string and contribute
     * their native field name.
     */
    private Stream<String> nativeNames(CustomFieldBean customFieldBean, ProjectFields projectFields) {
        return projectFields.getNativeFields().stream()
                .filter(nativeField ->
                        !StringUtils.equalsIgnoreCase(nativeField.getExtCfg().getField(),
                                customFieldBean.getId()))
                .map(nativeField -> nativeField.getNativeField().getFieldName());
    }

    /**
     * One repository count is made per distinct test type; duplicates keep the first count, which
     * is the same. The resulting map has no guaranteed order, so types in the error message may
     * appear in any order.
     */
    private Map<String, Integer> countTestTypeOccurrences(CustomFieldBean customFieldBean) {
        return customFieldBean.getFieldTestTypes().stream()
                .collect(Collectors.toMap(
                        type -> type,
                        type -> customFieldRepository.countFieldsByTestType(
                                customFieldBean.getProjectId(),
                                customFieldBean.getEntity(),
                                type),
                        (v1, v2) -> v1)
                );
    }

    /**
     * A missing logged-in user is passed as null; any error while reading the user's zone is
     * logged and gives empty rather than falling back to another zone.
     */
    private Optional<String> formatInUserTimezone(final CustomFieldValueBean value, final String dateFormat) {
        final ErrorCollection errorCollection = new SimpleErrorCollection();
        final TimeZone userTimeZone = timeZoneService
                .getUserTimeZoneInfo(new JiraServiceContextImpl(
                        UserUtil.getLoggedInUserOpt().orElse(null),
                        errorCollection,
                        authenticationContext.getI18nHelper()))
                .toTimeZone();

        if (errorCollection.hasAnyErrors()) {
            LOG.error("There was an error at retrieving the Logged in User Timezone: {}", errorCollection);
            return Optional.empty();
        }

        return formatDateInZone(value, dateFormat, userTimeZone);
    }

    /**
     * A fixed UTC zone, so the output does not depend on who is logged in.
     */
    private Optional<String> formatInUtc(final CustomFieldValueBean value, final String dateFormat) {
        return formatDateInZone(value, dateFormat, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Non-data values and null stored text give empty; otherwise DateUtil converts the stored
     * timestamp text in the given zone and format.
     */
    private Optional<String> formatDateInZone(final CustomFieldValueBean value,
                                              final String dateFormat,
                                              final TimeZone timeZone) {
        return asDataValue(value)
                .map(DataCustomFieldValueBean::getValue)
                .map(dateValue -> DateUtil.convertTimestampTimezone(dateValue,
                        dateFormat,
                        timeZone));
    }

    /**
     * Returns the stored data text without escaping or wrapping.
     */
    @Override
    public Optional<Object> extractPlainValue(CustomFieldValueBean value) {
        return asDataRawValue(value);
    }

    @Override
    public Optional<String> toOptionalDateString(CustomFieldValueBean value) {
        return formatInUtc(value, getDmyDateFormat());
    }

    @Override
    public Optional<String> toOptionalDateTimeString(CustomFieldValueBean value) {
        return formatInUserTimezone(value, getDateFormat());
    }

    /**
     * Only MULTI_LINE_TEXT fields are read, by parsing their stored JSON with Jackson; unreadable
     * JSON is logged and gives empty, and blank raw text also gives empty.
     */
    @Override
    public Optional<String> toOptionalMultiLineString(CustomFieldValueBean value) {
        if (value.getCustomField().getType() == CustomFieldType2.MULTI_LINE_TEXT) {
            final ObjectMapper mapper = new ObjectMapper();
            final WikiFieldBean wiki;
            try {
                wiki = mapper.readValue((String) value.getValue(), WikiFieldBean.class);
            } catch (IOException e) {
                LOG.error("An error occurred while deserializing the Custom field value.", e);
                return Optional.empty();
            }
            return Optional.ofNullable(StringUtils.isNotBlank(wiki.getRaw()) ? wiki.getRaw() : null);
        }
        return Optional.empty();
    }

    /**
     * Blank entries are dropped and the rest joined with a comma and no space, e.g. ["A", "", "B"]
     * gives "A,B"; an all-blank list gives empty.
     */
    @Override
    public Optional<String> toOptionalOptionString(CustomFieldValueBean value) {
        return asOptionsValue(value)
                .map(dataValue -> dataValue.getValue().stream()
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.joining(","))
                )
                .filter(StringUtils::isNotBlank);
    }

    /**
     * Empty for non-native values and for blank raw text.
     */
    @Override
    public Optional<String> toOptionalNativeString(CustomFieldValueBean value) {
        return asNativeValue(value)
                .map(NativeCustomFieldValueBean::getValue)
                .map(WikiFieldBean::getRaw)
                .filter(StringUtils::isNotBlank);
    }

    /**
     * Empty for non-data values and blank text.
     */
    @Override
    public Optional<String> toOptionalPlainString(CustomFieldValueBean value) {
        return asDataValue(value)
                .map(DataCustomFieldValueBean::getValue)
                .filter(StringUtils::isNotBlank);
    }

    /**
     * Inherits parseToggleValue's rules, so blank text becomes "false".
     */
    @Override
    public Optional<String> toOptionalToggleString(CustomFieldValueBean value) {
        return parseToggleValue(value)
                .map(Object::toString);
    }

    /**
     * Returns the raw wiki text without wrapping.
     */
    @Override
    public Optional<Object> extractNativeValue(CustomFieldValueBean value) {
        return asNativeRawValue(value);
    }

    @Override
    public Optional<Object> parseToggleValue(CustomFieldValueBean value) {
        // Same null rule as toExternalToggleValue: Optional.of needs a non-null value.
        // Non-strings give empty.
        return Optional.of(value.getValue())
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .map(this::defaultToFalse);
    }

    /**
     * Whitespace-only text counts as blank, so "  " becomes "false".
     */
    private String defaultToFalse(String stringValue) {
        return StringUtils.isNotBlank(stringValue) ? stringValue : Boolean.FALSE.toString();
    }

    /**
     * Returns the raw member of the stored multi-line JSON.
     */
    @Override
    public Optional<Object> extractMultiLineValue(CustomFieldValueBean value) {
        return getJsonRawValue(value);
    }

    /**
     * Expects a JSON object with a raw member; other text makes the parse or access throw.
     */
    private Optional<Object> getJsonRawValue(CustomFieldValueBean value) {
        return asDataValue(value)
                .map(this::parseJsonObject)
                .map(root -> root.get("raw").getAsString());
    }

    /**
     * Returns the user id, or "" for a blank value or a missing id.
     */
    @Override
    public Optional<Object> extractUserValue(CustomFieldValueBean value) {
        return asDataValue(value)
                .map(this::parseUserPickerValue)
                .map(userValue -> StringUtils.defaultString(userValue.getId()));
    }

    /**
     * Returns the user name, or "" for a blank value or a missing name.
     */
    @Override
    public Optional<String> toOptionalUserString(CustomFieldValueBean value) {
        return asDataValue(value)
                .map(this::parseUserPickerValue)
                .map(userValue -> StringUtils.defaultString(userValue.getName()));
    }

    /**
     * Returns the options raw value unchanged.
     */
    @Override
    public Optional<Object> extractOptionValue(CustomFieldValueBean value) {
        return asOptionsRawValue(value);
    }

    private Optional<Object> asDataRawValue(CustomFieldValueBean value) {
        return asDataValue(value)
                .map(DataCustomFieldValueBean::getValue);
    }

    /**
     * Reads the raw wiki text through the value's WikiFieldBean.
     */
    private Optional<Object> asNativeRawValue(CustomFieldValueBean value) {
        return asNativeValue(value)
                .map(field -> field.getValue().getRaw());
    }

    private Optional<Object> asOptionsRawValue(CustomFieldValueBean value) {
        return asOptionsValue(value)
                .map(OptionsValueBean::getValue);
    }

    /**
     * The stored text must be a JSON object; an array or primitive makes getAsJsonObject throw.
     */
    private JsonObject parseJsonObject(DataCustomFieldValueBean dataValue) {
        return new JsonParser()
                .parse(dataValue.getValue())
                .getAsJsonObject();
    }

    /**
     * A blank value is read as no user instead of being parsed; anything else must be the JSON
     * written by createUserPickerValue.
     */
    private UserPickerValueBean parseUserPickerValue(DataCustomFieldValueBean dataValue) {

        if (StringUtils.isBlank(dataValue.getValue())) {
            return UserPickerValueBean.noUser();
        }

        return GSON.fromJson(dataValue.getValue(), UserPickerValueBean.class);
    }

    /**
     * Format string read from the application properties under the given key, used for date-only
     * values.
     */
    private String getDmyDateFormat() {
        return applicationProperties.getDefaultBackedString("jira.lf.date.dmy");
    }

    /**
     * Format string read under the given key, used for date-time values.
     */
    private String getDateFormat() {
        return applicationProperties.getDefaultBackedString("jira.lf.date.complete");
    }
}
