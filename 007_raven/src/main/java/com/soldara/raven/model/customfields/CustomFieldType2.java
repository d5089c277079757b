/*
 * Defines the eleven custom field types, each a fixed row of four plain settings (category,
 * display-name key, error key and value group) and eighteen behaviour functions. The functions
 * cover validation, error text, value preparation and rendering, parsing and extraction, matching,
 * display and change-log text, property maps, value listing, test-run activity and four migration
 * conversions. The enum holds no service instances: every behaviour method takes a helper,
 * validator or matcher from the caller and passes it as the first argument of the stored function,
 * together with the bean. Text turns into a constant through forValue for JSON, or through
 * fromValue for exact lookups, and toJsonValue writes the constant name back. Static methods list
 * the constants or their names by category, in declaration order.
 */
package com.soldara.raven.model.customfields;

import com.soldara.raven.activity.helper.TestRunActivity;
import com.soldara.raven.appmigration.beans.test.MigrationCustomFieldValueBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunCFBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunStepCFBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.ValidationErrorBean;
import com.soldara.raven.beans.customfields.ValueCompareBean;
import com.soldara.raven.beans.customfields.ValueRenderBean;
import com.soldara.raven.customfield.service.RavenCustomFieldValidator;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.service.ErrorFieldTypeHelper;
import com.soldara.raven.service.FieldTypeHelper;
import com.soldara.raven.service.FieldTypeMatcher;
import com.soldara.raven.util.EnumUtils;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.RavenOptional;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

public enum CustomFieldType2 implements Serializable {
    /**
     * Arguments follow the constructor's order: category, display-name key, error key and value
     * group, then the eighteen functions. Several neighbours share a type, so swapping two of them
     * still compiles but sends calls to the wrong function. externalConverter, parser and
     * extractor are all FieldTypeHelper plus CustomFieldValueBean to Optional of Object, and
     * displayFormatter and searchFormatter both give a String. TOGGLE passes parseToggleValue as
     * both parser and extractor, and it is the only constant with matchesToggle and
     * listToggleValues.
     */
    TOGGLE(CustomFieldCategory.DATA, "raven-step-field.type.toggle.name",
            "xray.csvimport.step.fieldmappings.error.custom-field-is-not-boolean", CustomFieldGroup.DATA,
            RavenCustomFieldValidator::validateBoolean, ErrorFieldTypeHelper::getErrorMessage,
            FieldTypeHelper::prepareDefaultValue, FieldTypeHelper::renderDefaultValue,
            FieldTypeHelper::toExternalToggleValue, FieldTypeHelper::parseToggleValue,
            FieldTypeHelper::parseToggleValue, FieldTypeMatcher::matchesToggle, FieldTypeHelper::formatToggleValue,
            FieldTypeHelper::toOptionalToggleString, FieldTypeHelper::toTogglePropertyMap,
            FieldTypeHelper::listToggleValues, FieldTypeHelper::formatToggleValue,
            FieldTypeHelper::buildDefaultActivity, FieldTypeHelper::toToggleMigrationValue,
            FieldTypeHelper::toToggleMigrationTestRunValue, FieldTypeHelper::toToggleMigrationStepValue,
            FieldTypeHelper::toToggleMigrationFieldValue),
    /**
     * DATE shares its error key and toDatePropertyMap with DATE_TIME but has its own validator,
     * parser and formatters. It passes parseDateValue as both parser and extractor.
     */
    DATE(CustomFieldCategory.DATA, "raven-step-field.type.date.name",
            "xray.csvimport.step.fieldmappings.error.custom-field-is-not-valid-date", CustomFieldGroup.DATA,
            RavenCustomFieldValidator::validateDate, ErrorFieldTypeHelper::getErrorMessage,
            FieldTypeHelper::prepareDefaultValue, FieldTypeHelper::renderDefaultValue,
            FieldTypeHelper::toExternalDateValue, FieldTypeHelper::parseDateValue,
            FieldTypeHelper::parseDateValue, FieldTypeMatcher::matchesValue, FieldTypeHelper::formatDateValue,
            FieldTypeHelper::toOptionalDateString, FieldTypeHelper::toDatePropertyMap,
            FieldTypeHelper::listDefaultValues, FieldTypeHelper::formatDateValue,
            FieldTypeHelper::buildDefaultActivity, FieldTypeHelper::toDefaultMigrationValue,
            FieldTypeHelper::toDefaultMigrationTestRunValue, FieldTypeHelper::toDefaultMigrationStepValue,
            FieldTypeHelper::toDefaultMigrationFieldValue),
    /**
     * As with DATE, parsing and extraction both use one function, here parseDateTimeValue, so
     * parseValue and extractValue give the same result for this type.
     */
    DATE_TIME(CustomFieldCategory.DATA, "raven-step-field.type.date-time.name",
            "xray.csvimport.step.fieldmappings.error.custom-field-is-not-valid-date", CustomFieldGroup.DATA,
            RavenCustomFieldValidator::validateDateValue, ErrorFieldTypeHelper::getErrorMessage,
            FieldTypeHelper::prepareDefaultValue, FieldTypeHelper::renderDefaultValue,
            FieldTypeHelper::toExternalDateTimeValue, FieldTypeHelper::parseDateTimeValue,
            FieldTypeHelper::parseDateTimeValue, FieldTypeMatcher::matchesValue,
            FieldTypeHelper::formatDateTimeValue, FieldTypeHelper::toOptionalDateTimeString,
            FieldTypeHelper::toDatePropertyMap, FieldTypeHelper::listDefaultValues,
            FieldTypeHelper::formatDateTimeValue, FieldTypeHelper::buildDefaultActivity,
            FieldTypeHelper::toDefaultMigrationValue, FieldTypeHelper::toDefaultMigrationTestRunValue,
            FieldTypeHelper::toDefaultMigrationStepValue, FieldTypeHelper::toDefaultMigrationFieldValue),
    /**
     * NUMBER shares the plain external, parse, extract, optional-string and property-map functions
     * with SINGLE_LINE_TEXT, but validates, prepares, renders and formats through number-specific
     * functions.
     */
    NUMBER(CustomFieldCategory.DATA, "raven-step-field.type.number.name",
            "xray.csvimport.step.fieldmappings.error.custom-field-is-nan", CustomFieldGroup.DATA,
            RavenCustomFieldValidator::validateNumber, ErrorFieldTypeHelper::getErrorMessage,
            FieldTypeHelper::prepareNumberValue, FieldTypeHelper::renderNumberValue,
            FieldTypeHelper::toExternalPlainValue, FieldTypeHelper::parsePlainValue,
            FieldTypeHelper::extractPlainValue, FieldTypeMatcher::matchesValue, FieldTypeHelper::formatNumberValue,
            FieldTypeHelper::toOptionalPlainString, FieldTypeHelper::toPlainPropertyMap,
            FieldTypeHelper::listDefaultValues, FieldTypeHelper::formatNumberValue,
            FieldTypeHelper::buildDefaultActivity, FieldTypeHelper::toDefaultMigrationValue,
            FieldTypeHelper::toDefaultMigrationTestRunValue, FieldTypeHelper::toDefaultMigrationStepValue,
            FieldTypeHelper::toDefaultMigrationFieldValue),
    /**
     * The three OPTION constants share every function up to activity building. RADIO_BUTTONS and
     * SINGLE_SELECT_LIST sit in group SINGLE and use the single-option migration converters, but
     * use toDefaultMigrationFieldValue for the field-level conversion.
     */
    RADIO_BUTTONS(CustomFieldCategory.OPTION, "raven-step-field.type.radio-buttons.name",
            "xray.csvimport.step.fieldmappings.error.custom-field-is-not-valid-option", CustomFieldGroup.SINGLE,
            RavenCustomFieldValidator::validateOptions, ErrorFieldTypeHelper::getErrorMessage,
            FieldTypeHelper::prepareDefaultValue, FieldTypeHelper::renderDefaultValue,
            FieldTypeHelper::toExternalOptionValue, FieldTypeHelper::parseOptionValue,
            FieldTypeHelper::extractOptionValue, FieldTypeMatcher::matchesOption,
            FieldTypeHelper::formatOptionValue, FieldTypeHelper::toOptionalOptionString,
            FieldTypeHelper::toOptionPropertyMap, FieldTypeHelper::listOptionValues,
            FieldTypeHelper::formatOptionValue, FieldTypeHelper::buildDefaultActivity,
            FieldTypeHelper::toSingleOptionMigrationValue, FieldTypeHelper::toSingleOptionMigrationTestRunValue,
            FieldTypeHelper::toSingleOptionMigrationStepValue, FieldTypeHelper::toDefaultMigrationFieldValue),
    /**
     * MULTI_SELECT_LIST is the only constant in group MULTI. It is also the only one whose four
     * migration converters, the field-level one included, are all multi-option functions.
     */
    MULTI_SELECT_LIST(CustomFieldCategory.OPTION, "raven-step-field.type.multi-select.name",
            "xray.csvimport.step.fieldmappings.error.custom-field-is-not-valid-option", CustomFieldGroup.MULTI,
            RavenCustomFieldValidator::validateOptions, ErrorFieldTypeHelper::getErrorMessage,
            FieldTypeHelper::prepareDefaultValue, FieldTypeHelper::renderDefaultValue,
            FieldTypeHelper::toExternalOptionValue, FieldTypeHelper::parseOptionValue,
            FieldTypeHelper::extractOptionValue, FieldTypeMatcher::matchesOption,
            FieldTypeHelper::formatOptionValue, FieldTypeHelper::toOptionalOptionString,
            FieldTypeHelper::toOptionPropertyMap, FieldTypeHelper::listOptionValues,
            FieldTypeHelper::formatOptionValue, FieldTypeHelper::buildDefaultActivity,
            FieldTypeHelper::toMultiOptionMigrationValue, FieldTypeHelper::toMultiOptionMigrationTestRunValue,
            FieldTypeHelper::toMultiOptionMigrationStepValue, FieldTypeHelper::toMultiOptionMigrationFieldValue),
    /**
     * Every argument matches RADIO_BUTTONS except the display-name key, so the two behave the same
     * in every method here.
     */
    SINGLE_SELECT_LIST(CustomFieldCategory.OPTION, "raven-step-field.type.single-select.name",
            "xray.csvimport.step.fieldmappings.error.custom-field-is-not-valid-option", CustomFieldGroup.SINGLE,
            RavenCustomFieldValidator::validateOptions, ErrorFieldTypeHelper::getErrorMessage,
            FieldTypeHelper::prepareDefaultValue, FieldTypeHelper::renderDefaultValue,
            FieldTypeHelper::toExternalOptionValue, FieldTypeHelper::parseOptionValue,
            FieldTypeHelper::extractOptionValue, FieldTypeMatcher::matchesOption,
            FieldTypeHelper::formatOptionValue, FieldTypeHelper::toOptionalOptionString,
            FieldTypeHelper::toOptionPropertyMap, FieldTypeHelper::listOptionValues,
            FieldTypeHelper::formatOptionValue, FieldTypeHelper::buildDefaultActivity,
            FieldTypeHelper::toSingleOptionMigrationValue, FieldTypeHelper::toSingleOptionMigrationTestRunValue,
            FieldTypeHelper::toSingleOptionMigrationStepValue, FieldTypeHelper::toDefaultMigrationFieldValue),
    /**
     * MULTI_LINE_TEXT is the only constant using renderMultiLineValue and the multi-line external,
     * parse, extract, format and property-map functions. It shares validateText with
     * SINGLE_LINE_TEXT and NATIVE.
     */
    MULTI_LINE_TEXT(CustomFieldCategory.DATA, "raven-step-field.type.multi-line-text.name",
            "xray.csvimport.step.fieldmappings.error.custom-field-is-not-multiline", CustomFieldGroup.DATA,
            RavenCustomFieldValidator::validateText, ErrorFieldTypeHelper::getErrorMessage,
            FieldTypeHelper::prepareDefaultValue, FieldTypeHelper::renderMultiLineValue,
            FieldTypeHelper::toExternalMultiLineValue, FieldTypeHelper::parseMultiLineValue,
            FieldTypeHelper::extractMultiLineValue, FieldTypeMatcher::matchesValue,
            FieldTypeHelper::formatMultiLineValue, FieldTypeHelper::toOptionalMultiLineString,
            FieldTypeHelper::toMultiLinePropertyMap, FieldTypeHelper::listDefaultValues,
            FieldTypeHelper::formatMultiLineValue, FieldTypeHelper::buildDefaultActivity,
            FieldTypeHelper::toDefaultMigrationValue, FieldTypeHelper::toDefaultMigrationTestRunValue,
            FieldTypeHelper::toDefaultMigrationStepValue, FieldTypeHelper::toDefaultMigrationFieldValue),
    /**
     * Any JSON type name that forValue cannot resolve gets this row's text validation and
     * plain-value handling, so changing these functions also changes how unrecognised types
     * behave.
     */
    SINGLE_LINE_TEXT(CustomFieldCategory.DATA, "raven-step-field.type.single-line-text.name",
            "xray.csvimport.step.fieldmappings.error.custom-field-is-not-text", CustomFieldGroup.DATA,
            RavenCustomFieldValidator::validateText, ErrorFieldTypeHelper::getErrorMessage,
            FieldTypeHelper::prepareDefaultValue, FieldTypeHelper::renderDefaultValue,
            FieldTypeHelper::toExternalPlainValue, FieldTypeHelper::parsePlainValue,
            FieldTypeHelper::extractPlainValue, FieldTypeMatcher::matchesValue,
            FieldTypeHelper::formatSingleLineValue, FieldTypeHelper::toOptionalPlainString,
            FieldTypeHelper::toPlainPropertyMap, FieldTypeHelper::listDefaultValues,
            FieldTypeHelper::formatSingleLineValue, FieldTypeHelper::buildDefaultActivity,
            FieldTypeHelper::toDefaultMigrationValue, FieldTypeHelper::toDefaultMigrationTestRunValue,
            FieldTypeHelper::toDefaultMigrationStepValue, FieldTypeHelper::toDefaultMigrationFieldValue),
    /**
     * USER_PICKER is the only constant with user-specific preparation and rendering. It is also
     * the only one whose search formatter differs from its display formatter, and the only one
     * using buildUserActivity instead of buildDefaultActivity.
     */
    USER_PICKER(CustomFieldCategory.DATA, "raven-step-field.type.user-picker.name",
            "xray.csvimport.step.fieldmappings.error.custom-field-user-does-not-exist", CustomFieldGroup.DATA,
            RavenCustomFieldValidator::validateUser, ErrorFieldTypeHelper::getErrorMessage,
            FieldTypeHelper::prepareUserValue, FieldTypeHelper::renderUserValue,
            FieldTypeHelper::toExternalUserValue, FieldTypeHelper::parseUserValue,
            FieldTypeHelper::extractUserValue, FieldTypeMatcher::matchesValue, FieldTypeHelper::formatUserValue,
            FieldTypeHelper::toOptionalUserString, FieldTypeHelper::toUserPropertyMap,
            FieldTypeHelper::listDefaultValues, FieldTypeHelper::formatUserSearchValue,
            FieldTypeHelper::buildUserActivity, FieldTypeHelper::toDefaultMigrationValue,
            FieldTypeHelper::toDefaultMigrationTestRunValue, FieldTypeHelper::toDefaultMigrationStepValue,
            FieldTypeHelper::toDefaultMigrationFieldValue),
    /**
     * NATIVE is the only constant in category NATIVE, so getOnlyCustomTypes drops it and neither
     * getDataTypes nor getOptionTypes lists it. It reuses SINGLE_LINE_TEXT's display-name key and
     * MULTI_LINE_TEXT's error key, while its value functions are native-specific.
     */
    NATIVE(CustomFieldCategory.NATIVE, "raven-step-field.type.single-line-text.name",
            "xray.csvimport.step.fieldmappings.error.custom-field-is-not-multiline", CustomFieldGroup.NATIVE,
            RavenCustomFieldValidator::validateText, ErrorFieldTypeHelper::getErrorMessage,
            FieldTypeHelper::prepareDefaultValue, FieldTypeHelper::renderDefaultValue,
            FieldTypeHelper::toExternalNativeValue, FieldTypeHelper::parseNativeValue,
            FieldTypeHelper::extractNativeValue, FieldTypeMatcher::matchesNative,
            FieldTypeHelper::formatNativeValue, FieldTypeHelper::toOptionalNativeString,
            FieldTypeHelper::toNativePropertyMap, FieldTypeHelper::listNativeValues,
            FieldTypeHelper::formatNativeValue, FieldTypeHelper::buildDefaultActivity,
            FieldTypeHelper::toNativeMigrationValue, FieldTypeHelper::toNativeMigrationTestRunValue,
            FieldTypeHelper::toNativeMigrationStepValue, FieldTypeHelper::toDefaultMigrationFieldValue);

    // Unknown or missing values fall back to SINGLE_LINE_TEXT
    @JsonCreator
    public static CustomFieldType2 forValue(String value) {
        // For the same input, fromValue compares names exactly and returns an empty result instead
        // of a default. An unmatched name therefore gives SINGLE_LINE_TEXT here and nothing there.
        return EnumUtils.safeValueOfIgnoreCase(CustomFieldType2.class, value).orElse(SINGLE_LINE_TEXT);
    }

    /**
     * toJsonValue and forValue round-trip: DATE_TIME is written as "DATE_TIME", and reading
     * "DATE_TIME" back returns DATE_TIME.
     */
    @JsonValue
    public String toJsonValue() {
        return name();
    }

    /**
     * Drives the static filters below: DATA for seven constants, OPTION for three and NATIVE for
     * one.
     */
    private final CustomFieldCategory category;
    /**
     * nameKey and errorKey are kept exactly as given and only returned by getters. Nothing here
     * resolves them to text.
     */
    private final String nameKey;
    private final String errorKey;
    /**
     * Returned unchanged by getValueKind, getValueUpdater and getValueHandler alike.
     */
    private final CustomFieldGroup valueKind;
    /**
     * Each function is set once per constant when the enum initialises and is shared by all
     * callers. Because the helper comes in as the first argument, the enum keeps no per-call
     * state.
     */
    private final BiFunction<RavenCustomFieldValidator, CustomFieldValueBean, OperationResult<String>> validator;
    private final BiFunction<ErrorFieldTypeHelper, ValidationErrorBean, String> errorFormatter;
    private final BiFunction<FieldTypeHelper, CustomFieldValueBean, Optional<CustomFieldValueBean>> valuePreparer;
    private final BiFunction<FieldTypeHelper, ValueRenderBean, Optional<CustomFieldValueBean>> valueRenderer;
    private final BiFunction<FieldTypeHelper, CustomFieldValueBean, Optional<Object>> externalConverter;
    private final BiFunction<FieldTypeHelper, CustomFieldValueBean, Optional<Object>> parser;
    private final BiFunction<FieldTypeHelper, CustomFieldValueBean, Optional<Object>> extractor;
    /**
     * Yields a boxed Boolean that matches unboxes to a primitive.
     */
    private final BiFunction<FieldTypeMatcher, ValueCompareBean, Boolean> matcher;
    private final BiFunction<FieldTypeHelper, CustomFieldValueBean, String> displayFormatter;
    private final BiFunction<FieldTypeHelper, CustomFieldValueBean, Optional<String>> optionalStringConverter;
    private final BiFunction<FieldTypeHelper, CustomFieldValueBean, Map<String, Object>> propertyMapper;
    private final BiFunction<FieldTypeHelper, CustomFieldBean, List<CustomFieldValueBean>> valueLister;
    /**
     * Backs toChangeLogString; it differs from displayFormatter only for USER_PICKER.
     */
    private final BiFunction<FieldTypeHelper, CustomFieldValueBean, String> searchFormatter;
    /**
     * Apart from the plain settings, this is the only stored value that works on a whole TestRun
     * rather than on a field or value bean.
     */
    private final BiFunction<FieldTypeHelper, TestRun, TestRunActivity> activityBuilder;
    /**
     * Three migration converters take a value bean. migrationFieldConverter works from the field
     * definition and yields the same MigrationTestRunCFBean type as migrationTestRunConverter.
     */
    private final BiFunction<FieldTypeHelper, CustomFieldValueBean, MigrationCustomFieldValueBean> migrationConverter;
    private final BiFunction<FieldTypeHelper, CustomFieldValueBean, MigrationTestRunCFBean> migrationTestRunConverter;
    private final BiFunction<FieldTypeHelper, CustomFieldValueBean, MigrationTestRunStepCFBean> migrationStepConverter;
    private final BiFunction<FieldTypeHelper, CustomFieldBean, MigrationTestRunCFBean> migrationFieldConverter;

    /**
     * Matches the constant name exactly and case-sensitively with StringUtils.equals, which also
     * accepts null. Null or "date" gives an empty RavenOptional, while "DATE" gives DATE. Constant
     * names are unique, so at most one constant passes the filter.
     */
    public static RavenOptional<CustomFieldType2> fromValue(String value) {
        return Stream.of(CustomFieldType2.values())
                .filter(type -> StringUtils.equals(type.name(), value))
                .findFirst()
                .map(RavenOptional::of)
                .orElseGet(RavenOptional::empty);
    }

    /**
     * Returns constants rather than names, in declaration order: the ten whose category is not
     * NATIVE.
     */
    public static List<CustomFieldType2> getOnlyCustomTypes() {
        return Stream.of(CustomFieldType2.values())
                .filter(type -> type.getCategory() != CustomFieldCategory.NATIVE)
                .collect(Collectors.toList());
    }

    /**
     * Yields TOGGLE, DATE, DATE_TIME, NUMBER, MULTI_LINE_TEXT, SINGLE_LINE_TEXT and USER_PICKER,
     * in that order, as a new list on each call.
     */
    public static List<String> getDataTypes() {
        return Stream.of(CustomFieldType2.values())
                .filter(type -> type.getCategory() == CustomFieldCategory.DATA)
                .map(CustomFieldType2::name)
                .collect(Collectors.toList());
    }

    /**
     * Selection goes by category, not value group, so MULTI_SELECT_LIST appears alongside
     * RADIO_BUTTONS and SINGLE_SELECT_LIST even though its group is MULTI.
     */
    public static List<String> getOptionTypes() {
        return Stream.of(CustomFieldType2.values())
                .filter(type -> type.getCategory() == CustomFieldCategory.OPTION)
                .map(CustomFieldType2::name)
                .collect(Collectors.toList());
    }

    /**
     * Holds all eleven names, NATIVE included, in declaration order. That order interleaves data
     * and option types rather than grouping them.
     */
    public static List<String> getAllTypes() {
        return Stream.of(CustomFieldType2.values())
                .map(CustomFieldType2::name)
                .collect(Collectors.toList());
    }

    /**
     * Enum constructors are implicitly private, so only the rows above create instances. Every
     * argument is stored without a null check, so a null function would throw a
     * NullPointerException only when its method is called.
     */
    CustomFieldType2(CustomFieldCategory category,
                     String nameKey,
                     String errorKey,
                     CustomFieldGroup valueKind,
                     BiFunction<RavenCustomFieldValidator, CustomFieldValueBean, OperationResult<String>> validator,
                     BiFunction<ErrorFieldTypeHelper, ValidationErrorBean, String> errorFormatter,
                     BiFunction<FieldTypeHelper, CustomFieldValueBean, Optional<CustomFieldValueBean>> valuePreparer,
                     BiFunction<FieldTypeHelper, ValueRenderBean, Optional<CustomFieldValueBean>> valueRenderer,
                     BiFunction<FieldTypeHelper, CustomFieldValueBean, Optional<Object>> externalConverter,
                     BiFunction<FieldTypeHelper, CustomFieldValueBean, Optional<Object>> parser,
                     BiFunction<FieldTypeHelper, CustomFieldValueBean, Optional<Object>> extractor,
                     BiFunction<FieldTypeMatcher, ValueCompareBean, Boolean> matcher,
                     BiFunction<FieldTypeHelper, CustomFieldValueBean, String> displayFormatter,
                     BiFunction<FieldTypeHelper, CustomFieldValueBean, Optional<String>> optionalStringConverter,
                     BiFunction<FieldTypeHelper, CustomFieldValueBean, Map<String, Object>> propertyMapper,
                     BiFunction<FieldTypeHelper, CustomFieldBean, List<CustomFieldValueBean>> valueLister,
                     BiFunction<FieldTypeHelper, CustomFieldValueBean, String> searchFormatter,
                     BiFunction<FieldTypeHelper, TestRun, TestRunActivity> activityBuilder,
                     BiFunction<FieldTypeHelper, CustomFieldValueBean, MigrationCustomFieldValueBean> migrationConverter,
                     BiFunction<FieldTypeHelper, CustomFieldValueBean, MigrationTestRunCFBean> migrationTestRunConverter,
                     BiFunction<FieldTypeHelper, CustomFieldValueBean, MigrationTestRunStepCFBean> migrationStepConverter,
                     BiFunction<FieldTypeHelper, CustomFieldBean, MigrationTestRunCFBean> migrationFieldConverter) {
        this.category = category;
        this.nameKey = nameKey;
        this.errorKey = errorKey;
        this.valueKind = valueKind;
        this.validator = validator;
        this.errorFormatter = errorFormatter;
        this.valuePreparer = valuePreparer;
        this.valueRenderer = valueRenderer;
        this.externalConverter = externalConverter;
        this.parser = parser;
        this.extractor = extractor;
        this.matcher = matcher;
        this.displayFormatter = displayFormatter;
        this.optionalStringConverter = optionalStringConverter;
        this.propertyMapper = propertyMapper;
        this.valueLister = valueLister;
        this.searchFormatter = searchFormatter;
        this.activityBuilder = activityBuilder;
        this.migrationConverter = migrationConverter;
        this.migrationTestRunConverter = migrationTestRunConverter;
        this.migrationStepConverter = migrationStepConverter;
        this.migrationFieldConverter = migrationFieldConverter;
    }

    public CustomFieldCategory getCategory() {
        return category;
    }

    public String getNameKey() {
        return nameKey;
    }

    public CustomFieldGroup getValueKind() {
        return valueKind;
    }

    public String getErrorKey() {
        return errorKey;
    }

    /**
     * Writes values of this type on test steps, as imports do.
     */
    public CustomFieldGroup getValueUpdater() {
        // Gives the same value as getValueKind and getValueHandler.
        return valueKind;
    }

    /**
     * Writes values of this type on the entity of their field, test step or test run.
     */
    public CustomFieldGroup getValueHandler() {
        // Gives the same value as getValueKind and getValueUpdater.
        return valueKind;
    }

    /**
     * Takes the bean first and the validator second, but the stored function receives them the
     * other way round. The result is whatever OperationResult the validator builds.
     */
    public OperationResult<String> validate(final CustomFieldValueBean customFieldValueBean,
                                            final RavenCustomFieldValidator ravenCustomFieldValidator) {
        return validator.apply(ravenCustomFieldValidator, customFieldValueBean);
    }

    /**
     * Every constant stores ErrorFieldTypeHelper::getErrorMessage, so the text depends only on the
     * helper and the error, not on the type. errorKey is not passed in here.
     */
    public String formatError(final ValidationErrorBean validation,
                              final ErrorFieldTypeHelper helper) {
        return errorFormatter.apply(helper, validation);
    }

    /**
     * NUMBER and USER_PICKER have their own preparers; all other constants use
     * prepareDefaultValue. An empty Optional from the preparer is returned as is.
     */
    public Optional<CustomFieldValueBean> preprocess(final FieldTypeHelper helper,
                                                       final CustomFieldValueBean customFieldValueBean) {
        return valuePreparer.apply(helper, customFieldValueBean);
    }

    /**
     * Works from a ValueRenderBean rather than a value bean. NUMBER, MULTI_LINE_TEXT and
     * USER_PICKER have their own renderers; the rest use renderDefaultValue.
     */
    public Optional<CustomFieldValueBean> render(final FieldTypeHelper helper,
                                                      final ValueRenderBean render) {
        return valueRenderer.apply(helper, render);
    }

    /**
     * For TOGGLE, DATE and DATE_TIME this calls the same function as extractValue. For the other
     * types the parser and extractor differ.
     */
    public Optional<Object> parseValue(final FieldTypeHelper helper,
                                       final CustomFieldValueBean customFieldValueBean) {
        return parser.apply(helper, customFieldValueBean);
    }

    /**
     * NUMBER and SINGLE_LINE_TEXT share one external converter, and the three option types share
     * another.
     */
    public Optional<Object> toExternalValue(final FieldTypeHelper helper,
                                            final CustomFieldValueBean customFieldValueBean) {
        return externalConverter.apply(helper, customFieldValueBean);
    }

    public Optional<Object> extractValue(final FieldTypeHelper helper,
                                         final CustomFieldValueBean customFieldValueBean) {
        return extractor.apply(helper, customFieldValueBean);
    }

    /**
     * The stored function's Boolean is unboxed on return, so a null result would throw a
     * NullPointerException here.
     */
    public boolean matches(final FieldTypeMatcher matcherHelper,
                           final ValueCompareBean compare) {
        return matcher.apply(matcherHelper, compare);
    }

    /**
     * Uses the same function as toChangeLogString for every type except USER_PICKER.
     */
    public String formatValue(final FieldTypeHelper helper,
                                  final CustomFieldValueBean customFieldValueBean) {
        return displayFormatter.apply(helper, customFieldValueBean);
    }

    public Optional<String> toOptionalString(final FieldTypeHelper helper,
                                             final CustomFieldValueBean customFieldValueBean) {
        return optionalStringConverter.apply(helper, customFieldValueBean);
    }

    /**
     * DATE and DATE_TIME both use toDatePropertyMap, and NUMBER shares toPlainPropertyMap with
     * SINGLE_LINE_TEXT.
     */
    public Map<String, Object> toPropertyMap(final FieldTypeHelper helper,
                                             final CustomFieldValueBean customFieldValueBean) {
        return propertyMapper.apply(helper, customFieldValueBean);
    }

    /**
     * Lists values from the field definition. Option types use listOptionValues, TOGGLE uses
     * listToggleValues and NATIVE uses listNativeValues; the rest share listDefaultValues.
     */
    public List<CustomFieldValueBean> findValues(final FieldTypeHelper helper,
                                                 final CustomFieldBean customFieldBean) {
        return valueLister.apply(helper, customFieldBean);
    }

    /**
     * For every type except USER_PICKER this uses the same function as formatValue.
     */
    public String toChangeLogString(final FieldTypeHelper helper,
                                 final CustomFieldValueBean customFieldValueBean) {
        return searchFormatter.apply(helper, customFieldValueBean);
    }

    public TestRunActivity buildActivity(final FieldTypeHelper helper,
                                         final TestRun testRun) {
        // The result depends only on the test run, the helper and this constant's builder.
        // USER_PICKER alone uses a different builder.
        return activityBuilder.apply(helper, testRun);
    }

    public MigrationCustomFieldValueBean toMigrationValue(final FieldTypeHelper helper,
                                                          final CustomFieldValueBean customFieldValueBean) {
        // Option types use single- or multi-option converters and NATIVE uses its own; data types
        // share toDefaultMigrationValue, except TOGGLE, which has its own.
        return migrationConverter.apply(helper, customFieldValueBean);
    }

    public MigrationTestRunCFBean toTestRunCFBean(final FieldTypeHelper helper,
                                                          final CustomFieldValueBean customFieldValueBean) {
        // Converts a value bean. toDefaultTestRunCFBean produces the same bean type from a field
        // definition instead.
        return migrationTestRunConverter.apply(helper, customFieldValueBean);
    }

    public MigrationTestRunStepCFBean toTestRunStepCFBean(final FieldTypeHelper helper,
                                                           final CustomFieldValueBean customFieldValueBean) {
        // Follows the same per-type split as toMigrationValue, using the step-level converter.
        return migrationStepConverter.apply(helper, customFieldValueBean);
    }

    public MigrationTestRunCFBean toDefaultTestRunCFBean(final FieldTypeHelper helper,
                                                        final CustomFieldBean customFieldBean) {
        // Only TOGGLE, MULTI_SELECT_LIST and NATIVE differ from toDefaultMigrationFieldValue here,
        // each using its own converter.
        return migrationFieldConverter.apply(helper, customFieldBean);
    }
}
