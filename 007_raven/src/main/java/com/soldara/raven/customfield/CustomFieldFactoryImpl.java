/*
 * Builds custom field value beans for test steps and test runs from raw input objects or strings,
 * picking the bean kind by the field's category: native wiki text (kept raw and rendered to HTML),
 * selectable options, or data values such as dates, numbers, users and toggles. createValue
 * dispatches to buildNativeValue, buildOptionsValue or createDataValue. buildMultimapWithContext
 * runs it for each named input and keys each result by its raw value; flattenValues later turns
 * that multimap into a list, rebuilding option entries from their keys. Option values are matched
 * against the field's options read from RavenFieldManager on every call. Most problems come back
 * as failed OperationResults with translated messages; an unknown category throws.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.soldara.raven.exception.IssueIdNotFoundException;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.DataCustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.beans.customfields.FieldOptionValueBean;
import com.soldara.raven.beans.customfields.NativeCustomFieldValueBean;
import com.soldara.raven.beans.customfields.OptionsValueBean;
import com.soldara.raven.beans.customfields.rest.OptionProjectCustomFieldBean;
import com.soldara.raven.beans.customfields.rest.ProjectCustomFieldBean;
import com.soldara.raven.beans.customfields.rest.ProjectCustomFieldBuilder;
import com.soldara.raven.beans.execution.UpdateTestRunCustomFields;
import com.soldara.raven.model.customfields.CustomFieldCategory;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.model.customfields.CustomFieldGroup;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.service.NumberValueFormatter;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.util.BooleanUtils;
import com.soldara.raven.util.DateUtil;
import com.soldara.raven.util.NumberUtils;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.TextUtils;
import com.soldara.raven.util.UserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomFieldFactoryImpl implements CustomFieldFactory {

    // Custom field options multi value separator
    private static final String SEPARATOR = ",";
    /**
     * Source of every translated error message, and also passed into the service context for the
     * time zone lookup in parseDataValue.
     */
    private final I18nHelper i18nHelper;
    /**
     * Queried for a field's configured options each time they are needed; nothing is cached here.
     */
    private final RavenFieldManager ravenFieldManager;
    private final ProjectCustomFieldBuilder projectCustomFieldBuilder;
    private final NumberValueFormatter numberValueFormatter;
    /**
     * Used only for DATE_TIME values in parseDataValue, to read the logged-in user's time zone.
     */
    private final TimeZoneService timeZoneService;

    private static final Logger logger = LoggerFactory.getLogger(CustomFieldFactoryImpl.class);

    public CustomFieldFactoryImpl(I18nHelper i18nHelper,
                                  RavenFieldManager ravenFieldManager,
                                  ProjectCustomFieldBuilder projectCustomFieldBuilder,
                                  NumberValueFormatter numberValueFormatter,
                                  TimeZoneService timeZoneService) {
        this.i18nHelper = i18nHelper;
        this.ravenFieldManager = ravenFieldManager;
        this.projectCustomFieldBuilder = projectCustomFieldBuilder;
        this.numberValueFormatter = numberValueFormatter;
        this.timeZoneService = timeZoneService;
    }

    /**
     * Build an OPTIONS based field
     *
     * @param customField custom field to build the values of
     * @param obj object from which the values will be derived
     * @return operation result with the optionsvalue if the field values could be extracted from the object.
     * Otherwise an operation failure is returned
     */
    @Override
    public OperationResult<CustomFieldValueBean> buildOptionsValue(CustomFieldBean customField, Object obj) {
        final OperationResult<List<String>> optionValueResult = getOptionValues(customField, obj);
        final List<String> optionValues = optionValueResult.get();

        if (optionValueResult.failed()) {
            return OperationResult.fail(optionValueResult.getMessage());
        }

        // Every value becomes a selected FieldOptionValueBean with id -1, without checking that
        // the field actually has that option. For example, "high" against options High and Low is
        // stored as "High", and "mid" is kept as "mid".
        return OperationResult.success(new OptionsValueBean(-1, customField, toSelectedOptions(optionValues)));
    }

    @Override
    public OperationResult<CustomFieldValueBean> parseOptionsValue(CustomFieldBean customField, String separator,
                                                                   String value) {
        // Example: a multi select with separator ";" and value "a;b" gives ["a","b"]. Any type
        // other than the three select types gives an empty list and therefore the incorrectData
        // failure below.
        final List<String> options = splitValues(customField, separator, value);

        if (CollectionUtils.isEmpty(options)) {
            return OperationResult.fail(i18nHelper.getText("view-issue-test-section.steps.error.incorrectData", customField.getName()));
        } else {
            return OperationResult.success(new OptionsValueBean(-1, customField, toSelectedOptions(options)));
        }
    }

    /**
     * Create a DATA based field
     *
     * @param customField custom field to build the values of
     * @param obj object from which the values will be derived
     * @return operation result with the datafieldvalue if the value from the object could be converted.
     * Otherwise an operation failure is returned
     */
    @Override
    public OperationResult<CustomFieldValueBean> createDataValue(CustomFieldBean customField, Object obj, String dateFormat, CustomFieldConstants constants) {
        // A null value or an empty Optional becomes "", so a missing value still yields a bean
        // rather than a failure.
        OperationResult<String> operationResult = toStringValue(obj, customField);

        if (operationResult.failed()) {
            return OperationResult.fail(operationResult.getMessage());
        }
        CustomFieldValueBean resultValue;
        // A blank DATE or DATE_TIME skips conversion. Because no later branch matches those types,
        // the blank string is stored as it is.
        if ((CustomFieldType2.DATE == customField.getType() || CustomFieldType2.DATE_TIME == customField.getType())
                && StringUtils.isNotBlank(operationResult.get())) { //Convert Date to millis format
            // The date text is parsed with the caller's format and stored as a millisecond
            // timestamp written as a string.
            final long parseToUTCTimestamp = DateUtil.parseToUTCTimestamp(operationResult.get(), dateFormat);
            resultValue = new DataCustomFieldValueBean(-1, customField, String.valueOf(parseToUTCTimestamp));
        } else if(CustomFieldType2.NUMBER == customField.getType()) { //Transform number fields on the user format to the stored format
            // constants decides how a number typed in the user's format is rewritten for storage.
            // The value only gets here after toStringValue has accepted it.
            final String numberValue = constants.formatNumber(numberValueFormatter, operationResult.get());
            resultValue = new DataCustomFieldValueBean(-1, customField, numberValue);
        }else if(CustomFieldType2.USER_PICKER == customField.getType()) {
            // Stores the user key in place of the user name. A blank name becomes "", and an
            // unknown name becomes a fixed marker string.
            String resolvedUserKey = resolveUserKey(operationResult.get());
            resultValue = new DataCustomFieldValueBean(-1, customField, resolvedUserKey);
        } else {
            resultValue = new DataCustomFieldValueBean(-1, customField, operationResult.get());
        }

        return OperationResult.success(resultValue);
    }

    @Override
    public CustomFieldValueBean parseDataValue(CustomFieldBean customField, String value, String dateFormat, CustomFieldConstants constants) {
        // Unlike createDataValue, the string skips toStringValue's checks. A DATE_TIME value is
        // also read in the user's time zone instead of being parsed directly.
        if (CustomFieldType2.DATE_TIME == customField.getType()) {
            ErrorCollection errors = new SimpleErrorCollection();
            // With nobody logged in, a null user goes into the context, and the time zone service
            // decides what zone to return.
            JiraServiceContextImpl jiraServiceContext = new JiraServiceContextImpl(UserUtil.getLoggedInUserOpt().orElse(null), errors, i18nHelper);
            TimeZone timezone =
                timeZoneService.getUserTimeZoneInfo(jiraServiceContext)
                    .toTimeZone();
            // Lookup problems are collected in errors rather than thrown. The zone is then nulled,
            // and DateUtil receives null instead of the user's zone.
            if (errors.hasAnyErrors()) {
                logger.error("Error retrieving the user timezome. The date returned will not be converted to UTC: {}",
                    errors);
                timezone = null;
            }
            final long parseToUTCTimestamp = DateUtil.parseFromUserTimezoneToUTCTimestamp(value, dateFormat, timezone);
            return new DataCustomFieldValueBean(-1, customField, String.valueOf(parseToUTCTimestamp));
        } else if (CustomFieldType2.DATE == customField.getType()) {
            // Plain dates ignore the user's time zone and go through the same parse as
            // createDataValue.
            final long parseToUTCTimestamp = DateUtil.parseToUTCTimestamp(value, dateFormat);
            return new DataCustomFieldValueBean(-1, customField, String.valueOf(parseToUTCTimestamp));
        } else if(CustomFieldType2.NUMBER == customField.getType()) { //Transform number fields on the user format to the stored format
            final String numberValue = constants.formatNumber(numberValueFormatter, value);
            return new DataCustomFieldValueBean(-1, customField, numberValue);
        } else if (CustomFieldType2.USER_PICKER == customField.getType()){
            String resolvedUserKey = resolveUserKey(value);
            return new DataCustomFieldValueBean(-1, customField, resolvedUserKey);
        } else {
            // For toggles, BooleanUtils turns the text into a boolean string. If it cannot, the
            // raw text is kept unchanged.
            String toggleValue =
                customField.getType() == CustomFieldType2.TOGGLE ? BooleanUtils.convertToBooleanString(value).orElse(value) : value;
            return new DataCustomFieldValueBean(-1, customField, toggleValue);
        }
    }

    /**
     * Builds NATIVE Custom Field using an input object
     *
     * @param customField custom field to build the values of
     * @param obj object from which the values will be derived
     * @param renderContext object contains info and settings for rendering a value to a specific context
     *
     * @return operation result with the nativefieldvalue if the value from the object could be converted.
     *         Otherwise an operation failure is returned
     */
    @Override
    public OperationResult<CustomFieldValueBean> buildNativeValue(CustomFieldBean customField, Object obj, IssueRenderContext renderContext) {
        // Uses the same string conversion as data values, so the toggle conversion and the
        // "Action" rule in toStringValue apply here as well.
        final OperationResult<String> operationResult = toStringValue(obj, customField);
        if (operationResult.failed()) {
            return OperationResult.fail(operationResult.getMessage());
        }

        // The WikiFieldBean keeps both the raw text and its HTML rendering in the given context.
        return OperationResult.success(new NativeCustomFieldValueBean(-1, customField, renderWikiField(operationResult.get(), renderContext)));
    }

    @Override
    public CustomFieldValueBean createNativeValue(CustomFieldBean customField, String value,
            IssueRenderContext renderContext) {
        // This takes a ready string and skips toStringValue, so an empty "Action" value stays
        // empty here and does not become "undefined".
        final String nativeValue =
            customField.getType() == CustomFieldType2.TOGGLE ? BooleanUtils.convertToBooleanString(value).orElse(value) : value;
        return new NativeCustomFieldValueBean(-1, customField, renderWikiField(nativeValue, renderContext));
    }

    /**
     * Gets the values for an OPTIONS based custom field
     *
     * Extracts the values with <i>extractValues</i> and replaces each one by the field option that matches it
     * ignoring case, if there is one.
     * If the values cannot be extracted, an operation failure is returned with an information message.
     *
     * @return Operation result with the list of options.
     */
    @Override
    public OperationResult<List<String>> getOptionValues(CustomFieldBean customField, Object obj) {
        // Extraction fails for field types outside the three select types, and for object types
        // those types do not accept.
        final Optional<List<String>> optValues = extractValues(customField, obj);

        if (!optValues.isPresent()) {
            return OperationResult.fail(i18nHelper.getText("view-issue-test-section.steps.error.incorrectData", customField.getName()));
        }

        final List<String> normalizedValues = normalizeValues(customField, optValues.get());

        // normalizedValues has one entry per extracted value, so it is empty only when extraction
        // gave an empty list; in that case both branches return an empty list.
        return normalizedValues.isEmpty() ?
                OperationResult.success(optValues.get()) :
                OperationResult.success(normalizedValues);
    }

    private List<String> normalizeValues(CustomFieldBean customField, List<String> optValues) {
        // The options are fetched once for the whole list. If the lookup fails, the list is empty
        // and every value is returned unchanged.
        final List<String> fieldOptions = fetchOptionValues(customField);

        return optValues
                .stream()
                .map(v -> matchOption(v, fieldOptions))
                .collect(Collectors.toList());
    }

    private List<String> fetchOptionValues(CustomFieldBean customField) {
        return ravenFieldManager.listFieldOptions(customField)
                .mapToOptional()
                .orElseGet(Collections::emptyList)
                .stream()
                .map(FieldOptionBean::getValue)
                .collect(Collectors.toList());
    }

    /**
     * The first option equal ignoring case wins. For example, "HIGH" against ["High","Low"] gives
     * "High"; a value with no match is returned unchanged.
     */
    private String matchOption(String value, List<String> fieldOptions) {
        return fieldOptions.stream()
                .filter(option -> option.equalsIgnoreCase(value))
                .findFirst()
                .orElse(value);
    }

    @Override
    public List<FieldOptionValueBean> toFieldOptionValues(CustomFieldBean customField, List<String> values) {
        // The result follows the field's option order, with one entry per option. Values that are
        // not options are dropped.
        final List<FieldOptionValueBean> fieldValues = new ArrayList<>();

        ravenFieldManager.listFieldOptions(customField)
                .mapToOptional()
                .orElseGet(Collections::emptyList)
                .forEach(fieldOption -> addFieldOption(values, fieldValues, fieldOption));

        return fieldValues;
    }

    private void addFieldOption(List<String> values, List<FieldOptionValueBean> fieldValues, FieldOptionBean fieldOption) {
        // List.contains is case-sensitive, so "high" does not mark the option "High" as checked.
        final boolean checked = values.contains(fieldOption.getValue());

        fieldValues.add(new FieldOptionValueBean(fieldOption.getId(), fieldOption.getValue(), checked));
    }

    /**
     * Converts an object to a String.
     *
     * @return Operation result with the string if the object can be converted and is valid.
     *         An operation failure otherwise.
     */
    @Override
    public OperationResult<String> toStringValue(Object obj, CustomFieldBean customField) {
        // The checks run in order: null, empty Optional, number, String. For example, Integer 5 on
        // a NUMBER field gives "5", while Integer 5 on a text field reaches the failure at the
        // end.
        if(obj == null)
            return OperationResult.success("");
        else if (obj instanceof Optional && !((Optional<?>)obj).isPresent()){
            return OperationResult.success("");
        }else if(customField.getType() == CustomFieldType2.NUMBER && NumberUtils.isDouble(String.valueOf(obj))){
            return OperationResult.success(String.valueOf(obj));
        }

        if (obj instanceof String) {
            final String rawValue = (String) obj;
            final String valueToTest =
                customField.getType() == CustomFieldType2.TOGGLE ? BooleanUtils.convertToBooleanString(rawValue).orElse(rawValue) : rawValue;
            // The untranslated name is compared, so the rule holds in any language. An empty
            // "Action" value, checked after any toggle conversion, becomes the text "undefined".
            if (customField.getUntranslatedName().equals("Action") && valueToTest.isEmpty()) {
                return OperationResult.success("undefined");
            } else {
                return OperationResult.success(valueToTest);
            }
        }

        // Any other object, including a present Optional or a List, is rejected with the
        // incorrectData message.
        return OperationResult.fail( i18nHelper.getText("view-issue-test-section.steps.error.incorrectData", customField.getName()));
    }

    /**
     * Converts a multimap of Objects and CustomFields to a list of CustomFieldBeans walking through all the values of
     * the multimap.
     *
     * Entries of OPTION fields are rebuilt as options values: the option values are derived from the entry key
     * and mapped to the options of the field, marking the given ones as selected.
     * All other entries are added as they are.
     *
     * @param customFieldAndValues multimap with the fields (complete with all the information) and the object values
     *                             that are holding the values
     * @return a List with all the CustomFields from the multimap
     */
    @Override
    public List<CustomFieldValueBean> flattenValues(Multimap<Object, CustomFieldValueBean> customFieldAndValues) {
        List<CustomFieldValueBean> resultFields = new ArrayList<>();

        // entries() gives every key/value pair, so the list has one element per pair, including
        // pairs that share a key.
        for(Map.Entry<Object, CustomFieldValueBean> valueEntry : customFieldAndValues.entries()) {
            if (isOptionEntry(valueEntry)) {
                resultFields.add(entryToOptionsValue(valueEntry));
            } else {
                resultFields.add(valueEntry.getValue());
            }
        }

        return resultFields;
    }

    private OptionsValueBean entryToOptionsValue(Map.Entry<Object, CustomFieldValueBean> valueEntry) {
        final CustomFieldBean customField = valueEntry.getValue().getCustomField();
        // The key holds the input value, with null replaced by a default, so options are extracted
        // and case-matched again from it.
        final List<String> options = getOptionValues(customField, valueEntry.getKey()).get();
        // Unlike buildOptionsValue, the rebuilt bean lists every option of the field with its
        // checked flag, not only the chosen values.
        final List<FieldOptionValueBean> fieldOptions = toFieldOptionValues(customField, options);

        return new OptionsValueBean(-1, customField, fieldOptions);
    }

    private boolean isOptionEntry(Map.Entry<Object, CustomFieldValueBean> valueEntry) {
        return valueEntry.getValue().getCustomField().getType().getCategory() == CustomFieldCategory.OPTION;
    }

    private List<FieldOptionValueBean> toSelectedOptions(List<String> optionValues) {
        return optionValues
                .stream()
                .map(id -> new FieldOptionValueBean(-1, id, true))
                .collect(Collectors.toList());
    }

    private WikiFieldBean renderWikiField(String value, IssueRenderContext renderContext) {
        String renderedValue = TextUtils.renderWikiFieldToHTML(value, renderContext);
        return new WikiFieldBean(value, renderedValue);
    }

    private Optional<List<String>> extractValues(CustomFieldBean customField, Object data) {
        // A null value means no selection. It gives an empty list for any field type, so it never
        // fails.
        if (data == null) {
            return Optional.of(Collections.emptyList());
        }

        switch (customField.getType()) {
            case MULTI_SELECT_LIST:
                // A List is cast without checking its elements, and a String is split on commas.
                // Any other object falls through into the single-select case, fails there too, and
                // reaches default.
                if (data instanceof List) {
                    return Optional.of((List<String>)data);
                } else if (data instanceof String) {
                    return Optional.of(splitByComma((String)data));
                }

            case SINGLE_SELECT_LIST:
            case RADIO_BUTTONS:
                // Single selects accept a List only with zero or one element. ["a","b"] falls
                // through to default and ends as the incorrectData failure.
                if (data instanceof List && isSingleOrEmpty((List<String>)data)) {
                    return Optional.of((List<String>)data);
                } else if (data instanceof String) {
                    return Optional.of(Collections.singletonList((String)data));
                }
            // Reached by non-select types and by fall-through from the cases above when the object
            // type is not accepted.
            default:
                return Optional.empty();
        }
    }

    private boolean isSingleOrEmpty(List<String> data) {
        return data.isEmpty() || data.size() == 1;
    }

    /**
     * Unlike extractValues, the separator is supplied by the caller and is split on as its literal
     * text. A single select keeps the whole string, even if it contains the
     * separator, and other types give an empty list, which parseOptionsValue reports as a failure.
     */
    private List<String> splitValues(CustomFieldBean customField, String separator, String value) {
        switch (customField.getType()) {
            case MULTI_SELECT_LIST:
                // Pattern.quote makes regex characters literal, so "a|b" with separator "|" gives
                // ["a","b"]. String.split drops trailing empty pieces ("a;b;" gives ["a","b"]),
                // while "" gives one empty element.
                return Arrays.asList(value.split(Pattern.quote(separator)));
            case SINGLE_SELECT_LIST:
            case RADIO_BUTTONS:
                return Collections.singletonList(value);
            default:
                return Collections.emptyList();
        }
    }

    private List<String> splitByComma(String str) {
        // There is no trimming: "a, b" gives "a" and " b". The second piece only matches an option
        // whose text starts with that space.
        return Arrays.asList(str.split(SEPARATOR));
    }

    @Override
    public OperationResult<CustomFieldValueBean> createValue(CustomFieldBean customField,
                                                             IssueRenderContext context,
                                                             String dateFormat,
                                                             com.soldara.raven.model.customfields.CustomFieldConstants customFieldConstants,
                                                             Object value) {
        // dateFormat and the constants are used only by DATA fields, and the render context only
        // by NATIVE fields.
        switch (customField.getType().getCategory()) {
            case NATIVE:
                return buildNativeValue(customField, value, context);
            case OPTION:
                return buildOptionsValue(customField, value);
            case DATA:
                return createDataValue(customField, value, dateFormat, customFieldConstants);
            default:
                // Any category other than these three throws instead of returning a failed result.
                throw new IssueIdNotFoundException(i18nHelper.getText("view-issue-test-section.steps.error.createCustomFieldBean",
                        customField.getType().getCategory().toString(), customField.getName()));
        }
    }

    @Override
    public OperationResult<Map<String, Object>> mapRunFieldsToNames(List<UpdateTestRunCustomFields<?>> customFieldInput, List<CustomFieldBean> customFields, Project project) {

        // LinkedHashMap keeps the input order. If two ids resolve to the same field name, the
        // later value replaces the earlier one.
        Map<String, Object> mapIdsToNames = new LinkedHashMap<>();

        for (UpdateTestRunCustomFields field : customFieldInput) {
            Optional<String> fieldName = findFieldNameById(field.getId(), customFields);

            if (fieldName.isPresent()) {
                mapIdsToNames.put(fieldName.get(), field.getValue());
            } else {
                // The first id with no matching field aborts the whole mapping.
                return OperationResult.fail(i18nHelper.getText("public-rest-api.testrun.error.testRunCFNotFound", Integer.toString(field.getId())));
            }

        }

        return OperationResult.success(mapIdsToNames);
    }

    private Optional<String> findFieldNameById(int id, List<CustomFieldBean> customFields) {
        // Null entries are skipped, and the id is compared as text: 12 matches "12" but not "012".
        return customFields.stream()
                .filter(Objects::nonNull)
                .filter(customFieldBean -> customFieldBean.getId().equals(Integer.toString(id)))
                .findFirst()
                .map(CustomFieldBean::getName);
    }

    /**
     * Uses input data to create the multimap with all the fields, both customFieldBean and the customFieldValueBean
     * The relation ship between CustomfieldValueBean and the Values is built
     *
     * @param customFieldValues the values by field name
     * @param fields the list of fields that are available for calculating values
     * @param dateFormat format used for DATE fields
     * @param dateTimeFormat format used for all other fields
     * @param customFieldConstants
     * @return multimap with each value corresponding to each customfieldbean
     */
    @Override
    public OperationResult<Multimap<Object, CustomFieldValueBean>> buildMultimap(Map<String, Object> customFieldValues,
                                                                                 List<CustomFieldBean> fields,
                                                                                 String dateFormat,
                                                                                 String dateTimeFormat,
                                                                                 com.soldara.raven.model.customfields.CustomFieldConstants customFieldConstants) {
        // Without a caller context, native fields are rendered with TextUtils.NO_RENDER_CONTEXT.
        return buildMultimapWithContext(customFieldValues, fields, dateFormat, dateTimeFormat, customFieldConstants, TextUtils.NO_RENDER_CONTEXT);
    }

    @Override
    public OperationResult<Multimap<Object, CustomFieldValueBean>> buildMultimapWithContext(Map<String, Object> customFieldValues,
                                                                                            List<CustomFieldBean> fields,
                                                                                            String dateFormat,
                                                                                            String dateTimeFormat,
                                                                                            CustomFieldConstants customFieldConstants,
                                                                                            @Nullable IssueRenderContext context) {
        // ArrayListMultimap keeps duplicate keys, so two fields whose inputs are both null (both
        // keyed "") each keep their own entry.
        Multimap<Object, CustomFieldValueBean> customFieldAndValues = ArrayListMultimap.create();
        for (Map.Entry<String, Object> field : customFieldValues.entrySet()) {

            // The key is matched against either the untranslated or the display name, ignoring
            // case. The first field in list order wins.
            Optional<CustomFieldBean> customField = findFieldByName(fields, field.getKey());
            if (!customField.isPresent()) {
                return OperationResult.fail(i18nHelper.getText("view-issue-test-section.steps.error.stepField", field.getKey()));
            }
            // Only DATE fields get dateFormat. DATE_TIME and all other types get dateTimeFormat,
            // which only data fields actually read.
            String format = dateTimeFormat;

            if (CustomFieldType2.DATE.equals(customField.get().getType())) {
                format = dateFormat;
            }

            final OperationResult<CustomFieldValueBean> operationResult = createValue(customField.get(), context, format,
                customFieldConstants, field.getValue());
            Optional<CustomFieldValueBean> fieldValue = operationResult.mapToOptional();

            // Processing stops at the first failed field, and none of the values built so far are
            // returned.
            if (!fieldValue.isPresent()) {
                return OperationResult.fail(operationResult.getMessage());
            } else {
                // createValue received the raw value, but the key gets a default for null. This
                // lets flattenValues re-read option entries from the key, with a null select value
                // becoming an empty list.
                customFieldAndValues.put(
                    applyDefaultValue(fieldValue.get().getCustomField().getType().getValueKind(), field.getValue()),
                    operationResult.get());
            }
        }
        return OperationResult.success(customFieldAndValues);
    }

    /**
     * Example: null on a DATA field becomes "", and null on a MULTI field becomes []. Non-null
     * values, and null under any other value kind, are returned unchanged.
     */
    private Object applyDefaultValue(CustomFieldGroup valueKind, Object value) {
        Object result = value;
        if ((valueKind == CustomFieldGroup.DATA || valueKind == CustomFieldGroup.NATIVE) && value == null) {
            result = "";
        }else if ((valueKind == CustomFieldGroup.MULTI || valueKind == CustomFieldGroup.SINGLE) && value == null) {
            result = Collections.emptyList();
        }
        return result;
    }


    private Optional<CustomFieldBean> findFieldByName(List<CustomFieldBean> fields, String name) {
        return fields
                .stream()
                .filter(f -> matchesFieldName(name, f))
                .findFirst();
    }

    private boolean matchesFieldName(String name, CustomFieldBean f) {
        return StringUtils.equalsIgnoreCase(f.getUntranslatedName(), name) ||
                StringUtils.equalsIgnoreCase(f.getName(), name);
    }

    @Override
    public List<ProjectCustomFieldBean> toProjectFields(List<CustomFieldBean> customFields) {
        // A null or empty input gives an empty list.
        if (CollectionUtils.isEmpty(customFields)) {
            return Collections.emptyList();
        }

        return customFields.stream()
                           .map(this::toProjectField)
                           .collect(Collectors.toList());
    }

    private ProjectCustomFieldBean toProjectField(CustomFieldBean customField) {
        // Fields whose values are one or many options carry their option texts. All other fields
        // use the plain builder.
        if(customField.getType().getValueKind() == CustomFieldGroup.MULTI || customField.getType().getValueKind() == CustomFieldGroup.SINGLE) {
            return toOptionProjectField(customField);
        } else {
            return projectCustomFieldBuilder.buildProjectCustomFieldBean(customField);
        }
    }

    private OptionProjectCustomFieldBean toOptionProjectField(CustomFieldBean customField) {
        // A null or empty option list is replaced by an empty list before the texts are collected.
        List<FieldOptionBean> fieldOptions = ravenFieldManager.listFieldOptions(customField).get();
        if(CollectionUtils.isEmpty(fieldOptions)) {
            fieldOptions = Collections.emptyList();
        }

        List<String> options = fieldOptions.stream()
                .map(FieldOptionBean::getValue)
                .collect(Collectors.toList());

        return projectCustomFieldBuilder.buildOptionProjectCustomFieldBean(customField, options);
    }

    private String resolveUserKey(String userName) {
        // The name is trimmed before the lookup. Non-blank input always yields a non-empty string:
        // either the user's key or the fixed marker string used when no user has that name.
        return StringUtils.isBlank(userName) ?
            "" :
            UserUtil.getUserByName(userName.trim()).map(ApplicationUser::getKey).orElse("   Xray_Raven_Invalid_External_User_Key   ");
    }
}
