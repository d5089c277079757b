/*
 * Checks an imported steps table against its column mapping and collects the problems into one
 * result builder. First the table's cells are grouped into one wrapper per mapped column:
 * custom-field, test-call or parameter. The checks then run in a fixed order. Rows that lack both
 * a test call and the required step fields come first, and if any are found the check ends there.
 * Then come test-call keys, the cap on direct calls, parameter strings on rows that call a test,
 * and finally custom-field values by type. The test-call step must run early because it yields the
 * positions of non-blank test calls, which the parameter and required-field checks use. All
 * reported row numbers are one-based.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.IssueService.IssueResult;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.customfields.ColumnMappingBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.beans.customfields.ImportStepsTableBean;
import com.soldara.raven.beans.customfields.ImportTestCallColumn;
import com.soldara.raven.beans.customfields.StepsTableBean;
import com.soldara.raven.beans.customfields.StepsTableBean.StepValue;
import com.soldara.raven.beans.customfields.mapping.ColumnMappingValidationBean;
import com.soldara.raven.beans.customfields.mapping.InvalidCustomFieldValuesBean;
import com.soldara.raven.customfield.CustomFieldFactory;
import com.soldara.raven.customfield.service.RavenCustomFieldValidator;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.model.customfields.CustomFieldCategory;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.parameterizedtest.list.service.ParamTestListService;
import com.soldara.raven.service.ColumnMappingValidator;
import com.soldara.raven.service.FieldTypeHelper;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.modulartests.ModularTestsService;
import com.soldara.raven.service.modulartests.impl.ModularTestsServiceImpl;
import com.soldara.raven.util.UserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * Holds only its injected collaborators. All per-call state lives in the builder created inside
 * validate, so calls share no state through fields.
 */
public class ColumnMappingValidatorImpl implements ColumnMappingValidator {

    private final FieldTypeHelper fieldTypeHelper;
    private final RavenCustomFieldValidator customFieldValidator;
    private final CustomFieldFactory customFieldFactory;
    /**
     * Resolves each test-call cell as an issue key on behalf of the logged-in user. An invalid
     * result supplies the row's error messages.
     */
    private final IssueService issueService;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    /**
     * Supplies the current number of test calls on the target issue and decides whether one issue
     * may call another.
     */
    private final ModularTestsService modularTestsService;
    /**
     * Validates the parameter names and parameter values found in the parameter column.
     */
    private final ParamTestListService paramTestListService;
    private final I18nHelper i18n;
    /**
     * Lists the project's test-step fields so the required ones can be compared with the mapped
     * columns.
     */
    private final RavenFieldManager fieldManager;

    public ColumnMappingValidatorImpl(final FieldTypeHelper fieldTypeHelper,
                                      final RavenCustomFieldValidator customFieldValidator,
                                      final CustomFieldFactory customFieldFactory,
                                      final IssueService issueService,
                                      final RavenCustomFieldValueProvider customFieldValueProvider,
                                      final ModularTestsService modularTestsService,
                                      final ParamTestListService paramTestListService,
                                      final I18nHelper i18n,
                                      final RavenFieldManager fieldManager) {
        this.fieldTypeHelper = fieldTypeHelper;
        this.customFieldValidator = customFieldValidator;
        this.customFieldFactory = customFieldFactory;
        this.issueService = issueService;
        this.customFieldValueProvider = customFieldValueProvider;
        this.modularTestsService = modularTestsService;
        this.paramTestListService = paramTestListService;
        this.i18n = i18n;
        this.fieldManager = fieldManager;
    }

    /**
     * Runs the checks in dependency order and returns the built result. If any row lacks both a
     * test call and its required fields, only those row errors are returned. Otherwise the
     * non-blank test-call positions drive three things: the limit check, which rows get parameter
     * checks, and which rows are exempt from required-field emptiness errors.
     */
    @Override
    public ColumnMappingValidationBean validate(ImportStepsTableBean importStepsTableBean, Issue testIssue) {

        ColumnMappingValidationBean.Builder validationBuilder = ColumnMappingValidationBean.builder();
        // Builds one wrapper per mapped column, each holding that column's cells. A mapped column
        // with no cells gets an empty list rather than null.
        List<MappedColumn> mappedColumns = collectMappedColumns(importStepsTableBean.getColumnMappingBean(), importStepsTableBean.getStepsTable());

        // Each index is a mapped column's table column, read from any of its cells. Columns
        // without cells are dropped from these lists.
        List<Integer> customFieldColumnIndexes = requiredCustomFieldColumnIndexes(mappedColumns);
        List<Integer> testCallColumnIndexes = testCallColumnIndexes(mappedColumns);

        if (checkEmptyRequiredRows(validationBuilder, customFieldColumnIndexes, testCallColumnIndexes, importStepsTableBean.getStepsTable(), findRequiredStepFields(testIssue.getProjectObject()))){
            return validationBuilder.build();
        }

        // Zero-based positions in the test-call column whose cell is non-blank. The list is empty
        // when no test-call column is mapped.
        List<Integer> testCallRows = validateTestCallSteps(testIssue, mappedColumns, validationBuilder);
        // The number of non-blank test-call cells is what is measured against the limit.
        checkTestCallLimit(testCallRows.size(), validationBuilder, testIssue, importStepsTableBean.isReplaceSteps());

        validateParameters(mappedColumns, importStepsTableBean.getListDelimiter(), testCallRows, validationBuilder);

        // The test-call positions are passed on so that required custom fields may stay empty on
        // rows that call a test.
        validateCustomFields(importStepsTableBean, validationBuilder, mappedColumns, testCallRows);

        return validationBuilder.build();
    }

    /**
     * Keeps only the project's test-step fields marked required. Their count is compared with the
     * number of required mapped columns to decide whether field values alone can satisfy a row.
     */
    private List<CustomFieldBean> findRequiredStepFields(Project project) {
        return fieldManager.listProjectFields(project, FieldEntity.TEST_STEP).stream()
                .filter(CustomFieldBean::getRequired)
                .collect(Collectors.toList());
    }

    // Flags every row that has neither a filled test call nor all required step fields filled.
    private boolean checkEmptyRequiredRows(ColumnMappingValidationBean.Builder validationBuilder,
                                        List<Integer> customFieldColumnIndexes,
                                        List<Integer> testCallColumnIndexes,
                                        StepsTableBean stepsTableBean,
                                        List<CustomFieldBean> customFieldBeans) {
        // Set once any row is flagged, which makes validate return straight away with only these
        // row errors. A row passes if at least one test-call column is mapped and none of its
        // test-call cells is blank. Failing that, it passes if at least one required field column
        // is mapped, none of those cells is blank, and the counts of required project fields and
        // required mapped columns are equal. With neither kind of column mapped, every present row
        // is flagged.
        boolean allRowsEmpty = false;
        for (int i = 0; i < stepsTableBean.getRowSize(); i++) {
            // A position with no row array is skipped and never flagged.
            Optional<String[]> row = stepsTableBean.getRow(i);
            if (row.isPresent()){
                String[] rowValue = row.get();
                // True when at least one mapped test-call cell in this row is blank. Each column
                // index is used directly as a position in the row array.
                boolean allColumnsEmpty = testCallColumnIndexes.stream().anyMatch(index -> StringUtils.isBlank(rowValue[index]));
                if (testCallColumnIndexes.size() > 0 && !allColumnsEmpty) {
                    continue;
                } else {
                     boolean columnsEmpty = customFieldColumnIndexes.stream().anyMatch(index -> StringUtils.isBlank(rowValue[index]));
                     // Example: the project has two required step fields and both are mapped, so a
                     // row filling both passes. If only one is mapped, the sizes 2 and 1 differ
                     // and the row is flagged even when that cell is filled.
                     if(customFieldColumnIndexes.size() > 0 && !columnsEmpty && customFieldBeans.size() == customFieldColumnIndexes.size()) {
                         continue;
                     } else {
                         // Rows are reported one-based, so table position 0 appears as row 1.
                         validationBuilder.addErrorMessages(i + 1, Collections.singletonList(i18n.getText("raven-modular-tests.call-test-or-required-field.empty")));
                         allRowsEmpty = true;
                     }
                }
            }
        }
        return allRowsEmpty;
    }

    /**
     * Table column index of each mapped test-call column that has at least one cell. Parameter
     * columns are a separate subclass and are not included.
     */
    private List<Integer> testCallColumnIndexes(List<MappedColumn> allColumns) {
        return allColumns.stream()
                .filter(this::isTestCallColumn)
                .map(this::firstStepColumnIndex)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
    /**
     * Cells were grouped by column index, so all cells of a column share one index and any cell
     * gives it. Null means the column has no cells.
     */
    private Integer firstStepColumnIndex(MappedColumn step) {
        return step.getStepValues().stream().findAny().map(StepValue::getColumnIndex).orElse(null);
    }

    /**
     * Same as for test calls, but only for custom-field columns whose field is marked required.
     */
    private List<Integer> requiredCustomFieldColumnIndexes(List<MappedColumn> allColumns) {
        return allColumns.stream()
                .filter(this::isRequiredCustomFieldColumn)
                .map(this::firstStepColumnIndex)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private boolean isTestCallColumn(MappedColumn mappedColumn) {
        return mappedColumn instanceof ColumnMappingValidatorImpl.TestCallColumn;
    }

    private boolean isRequiredCustomFieldColumn(MappedColumn mappedColumn) {
        return mappedColumn instanceof ColumnMappingValidatorImpl.CustomFieldColumn && ((CustomFieldColumn) mappedColumn).getCustomField().getRequired();
    }

    /**
     * Adds a table-level error, with a null row, when the resulting number of direct test calls
     * would exceed the service's maximum. When steps are replaced, existing calls do not count;
     * otherwise they are added. Example: 3 existing calls and 4 new ones give 7 when appending but
     * 4 when replacing.
     */
    private void checkTestCallLimit(int newTestCallDirectCallsQuantity,
                                    ColumnMappingValidationBean.Builder validationBuilder,
                                    Issue testIssue,
                                    boolean replaceSteps) {
        int existingTestCallDirectCallsQuantity = modularTestsService.countTestCalls(testIssue.getId());
        int totalQuantity = replaceSteps ? newTestCallDirectCallsQuantity : existingTestCallDirectCallsQuantity + newTestCallDirectCallsQuantity;
        if (totalQuantity > ModularTestsServiceImpl.MAX_DIRECT_CALL_STEPS) {
            validationBuilder.addErrorMessages(null, Collections.singletonList(i18n.getText("raven.modular-tests.test-call.more-than-100-direct-call-test-steps.error", ModularTestsServiceImpl.MAX_DIRECT_CALL_STEPS)));
        }
    }

    /**
     * The last argument holds zero-based test-call positions, not table column indexes.
     * Type-specific checks run first and report which field types they covered. Columns of those
     * types are then left out of the generic option, data and native checks, so each such column
     * is checked only once.
     */
    private void validateCustomFields(ImportStepsTableBean importStepsTableBean,
                                      ColumnMappingValidationBean.Builder validationBuilder,
                                      List<MappedColumn> mappedColumns,
                                      List<Integer> testCallColumnIndexes) {
        // Includes optional fields, which are still type-checked when their cells hold values.
        List<CustomFieldColumn> customFieldColumns = mappedColumns.stream()
                .filter(m -> m instanceof ColumnMappingValidatorImpl.CustomFieldColumn)
                .map(CustomFieldColumn.class::cast)
                .collect(Collectors.toList());

        addEmptyRequiredValueErrors(customFieldColumns, testCallColumnIndexes, validationBuilder);

        Set<CustomFieldType2> validatedTypes = validateTypedValues(importStepsTableBean, customFieldColumns, validationBuilder);

        addOptionAndValueErrors(importStepsTableBean,
                customFieldColumns.stream()
                        .filter(m -> !validatedTypes.contains(m.getCustomField().getType()))
                        .collect(Collectors.toList()), validationBuilder);
    }

    /**
     * Checks the remaining columns by category. Option fields are matched against their configured
     * options, data fields are parsed without a format, and native fields are built without a
     * render context. Data and native failures both go to the invalid-values list.
     */
    private void addOptionAndValueErrors(ImportStepsTableBean importStepsTableBean,
                                         List<CustomFieldColumn> customFieldColumns,
                                         ColumnMappingValidationBean.Builder validationBuilder) {

        // A missing list delimiter falls back to a semicolon, the same default the parameter check
        // uses.
        List<InvalidCustomFieldValuesBean> invalidOptions = invalidOptionValues(customFieldColumns,
                Optional.ofNullable(importStepsTableBean.getListDelimiter()).orElse(";"));
        List<InvalidCustomFieldValuesBean> invalidValues = invalidDataValues(customFieldColumns);
        List<InvalidCustomFieldValuesBean> invalidSimpleValues = invalidNativeValues(customFieldColumns);

        validationBuilder
                .addCustomFieldsWithInvalidOptions(invalidOptions)
                .addCustomFieldsWithInvalidValues(invalidValues)
                .addCustomFieldsWithInvalidValues(invalidSimpleValues);
    }

    /**
     * Checks date, date-time, number and user-picker columns and returns those four types. The set
     * always holds all four, even when no column of a type is mapped, so columns of these types
     * never reach the generic checks.
     */
    private Set<CustomFieldType2> validateTypedValues(ImportStepsTableBean importStepsTableBean,
                                                       List<CustomFieldColumn> customFieldColumns,
                                                       ColumnMappingValidationBean.Builder validationBuilder) {
        Set<CustomFieldType2> validated = new HashSet<>();
        // Without a configured format, dates are parsed as day/month/year with a four-digit year.
        List<InvalidCustomFieldValuesBean> invalidDates = invalidDateValues(customFieldColumns, Optional.ofNullable(importStepsTableBean.getDateFormat()).orElse("dd/MM/yyyy"));
        validated.add(CustomFieldType2.DATE);
        // Date-times default to the same day/month/year pattern followed by 24-hour hours and
        // minutes.
        List<InvalidCustomFieldValuesBean> invalidDateTimes = invalidDateTimeValues(customFieldColumns, Optional.ofNullable(importStepsTableBean.getDateTimeFormat()).orElse("dd/MM/yyyy HH:mm"));
        validated.add(CustomFieldType2.DATE_TIME);
        // Numbers and users are parsed with no format string.
        List<InvalidCustomFieldValuesBean> invalidNumbers = invalidNumberValues(customFieldColumns);
        validated.add(CustomFieldType2.NUMBER);
        List<InvalidCustomFieldValuesBean> invalidUsers = invalidUserValues(customFieldColumns);
        validated.add(CustomFieldType2.USER_PICKER);

        validationBuilder
                .addCustomFieldsWithInvalidDates(invalidDates)
                .addCustomFieldsWithInvalidDateTimes(invalidDateTimes)
                .addCustomFieldsWithInvalidNumbers(invalidNumbers)
                .addCustomFieldsWithInvalidUsers(invalidUsers);
        return validated;
    }

    /**
     * Native-category fields are checked by building a value without an issue render context.
     */
    private List<InvalidCustomFieldValuesBean> invalidNativeValues(List<CustomFieldColumn> customFieldColumns) {
        return customFieldColumns.stream()
                .filter(m -> isNativeField(m.getCustomField()))
                .map(m -> invalidSimpleValues(m.getCustomField(), m.getStepValues()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Data-category fields are parsed the same way as numbers and users, with no format.
     */
    private List<InvalidCustomFieldValuesBean> invalidDataValues(List<CustomFieldColumn> customFieldColumns) {
        return customFieldColumns.stream()
                .filter(m -> isDataField(m.getCustomField()))
                .map(m -> invalidTypedValues(m.getCustomField(), m.getStepValues()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Each of these helpers keeps one field type or category and yields at most one result per
     * column. Columns with no bad cells are omitted.
     */
    private List<InvalidCustomFieldValuesBean> invalidDateValues(List<CustomFieldColumn> customFieldColumns, String stepFormat) {
        return customFieldColumns.stream()
                .filter(m -> isDateField(m.getCustomField()))
                .map(m -> invalidFormattedValues(m.getCustomField(), m.getStepValues(),stepFormat))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * The parameter here is the date-time format, passed through as the parse pattern.
     */
    private List<InvalidCustomFieldValuesBean> invalidDateTimeValues(List<CustomFieldColumn> customFieldColumns, String values) {
        return customFieldColumns.stream()
                .filter(m -> isDateTimeField(m.getCustomField()))
                .map(m -> invalidFormattedValues(m.getCustomField(), m.getStepValues(),values))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    private List<InvalidCustomFieldValuesBean> invalidNumberValues(List<CustomFieldColumn> mappedColumns) {
        return mappedColumns.stream()
                .filter(m -> isNumberField(m.getCustomField()))
                .map(m -> invalidTypedValues(m.getCustomField(), m.getStepValues()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    private List<InvalidCustomFieldValuesBean> invalidUserValues(List<CustomFieldColumn> mappedColumns) {
        return mappedColumns.stream()
                .filter(m -> isUserPickerField(m.getCustomField()))
                .map(m -> invalidTypedValues(m.getCustomField(), m.getStepValues()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Option-category columns receive the list delimiter, though only multi-select fields split on
     * it.
     */
    private List<InvalidCustomFieldValuesBean> invalidOptionValues(List<CustomFieldColumn> customFieldColumns, String listDelimiter) {
        return customFieldColumns.stream()
                .filter(m -> isOptionField(m.getCustomField()))
                .map(m -> invalidOptionMatches(m.getCustomField(), m.getStepValues(), listDelimiter))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Only the first test-call column in mapping order is checked. The result lists positions
     * within that column's cells whose value is non-blank.
     */
    private List<Integer> validateTestCallSteps(Issue testIssue, List<MappedColumn> validatedColumns, ColumnMappingValidationBean.Builder validationBuilder) {
        return validatedColumns.stream()
                .filter(m -> m instanceof TestCallColumn)
                .map(TestCallColumn.class::cast)
                .findFirst()
                .map(m -> validateTestCalls(testIssue, m.getStepValues(), validationBuilder))
                .orElse(Collections.emptyList());
    }

    /**
     * Each non-blank cell is checked as it is collected and reported as position plus one. The
     * collect step consumes every element, so the peek runs for each kept position. Example: cells
     * blank, key, key yield positions 1 and 2, with any errors reported on rows 2 and 3.
     */
    private List<Integer> validateTestCalls(Issue testIssue, List<StepValue> testCalls, ColumnMappingValidationBean.Builder validationBuilder) {
        return IntStream.range(0, testCalls.size())
                .filter(i -> StringUtils.isNotBlank(testCalls.get(i).getValue()))
                .peek(row -> validateTestCallKey(row + 1, testIssue, testCalls.get(row).getValue(), validationBuilder))
                .boxed()
                .collect(Collectors.toList());
    }

    /**
     * Three checks run in order, and each stops at its first failure. The key must resolve for the
     * logged-in user, and the issue must be a manual test. Finally, validateCall must accept the
     * resolved issue's id with the target test's id and false. Error messages are copied onto the
     * row unchanged.
     */
    private void validateTestCallKey(Integer rowIndex, Issue testIssue, String testCallValue, ColumnMappingValidationBean.Builder validationBuilder) {
        IssueResult issueResult = issueService.getIssue(UserUtil.getLoggedInUser(), testCallValue);
        if (! issueResult.isValid()) {
            validationBuilder.addErrorMessages(rowIndex, issueResult.getErrorCollection().getErrorMessages());
            return;
        }
        if (! customFieldValueProvider.isManualTest(issueResult.getIssue())) {
            // The message names the resolved issue's key, not the raw cell text.
            validationBuilder.addErrorMessages(rowIndex, Collections.singletonList(i18n.getText("view-issue-test-section.steps.notManualOrFound", issueResult.getIssue().getKey())));
            return;
        }
        ServiceResultBean result = modularTestsService.validateCall(issueResult.getIssue().getId(), testIssue.getId(), false);
        if (result.hasErrors()){
            validationBuilder.addErrorMessages(rowIndex, result.getErrorCollection().getErrorMessages());
        }
    }

    /**
     * Only the first parameter column in mapping order is checked.
     */
    private void validateParameters(List<MappedColumn> validatedColumns,
                                    String listDelimiter,
                                    List<Integer> testCallRows,
                                    ColumnMappingValidationBean.Builder validationBuilder) {
        validatedColumns.stream()
                .filter(m -> m instanceof ColumnMappingValidatorImpl.ParameterColumn)
                .map(ParameterColumn.class::cast)
                .findFirst()
                .ifPresent(p -> validateParameterRows(p.getStepValues(), listDelimiter, testCallRows, validationBuilder));
    }

    /**
     * Checks a parameter cell only at positions that also hold a non-blank test call. Positions
     * are compared between the two columns' cell lists, which line up with table rows when each
     * column has a cell for every row in order.
     */
    private void validateParameterRows(List<StepsTableBean.StepValue> stepValues,
                                       String listDelimiter,
                                       List<Integer> testCalls,
                                       ColumnMappingValidationBean.Builder validationBuilder) {
        IntStream.range(0, stepValues.size())
                .filter(testCalls::contains)
                .forEach(i -> validateParameterSet(i + 1, stepValues.get(i).getValue(), listDelimiter, validationBuilder));
    }

    /**
     * Several errors can be added for the same row, because none of the checks after the blank
     * test returns early. Example with ';': 'a=1;b=x=y;a=2' gives three entries with names a, b,
     * a, so the duplicate error is added, and the values 1, x=y and 2 are each validated.
     */
    private void validateParameterSet(Integer rowIndex, String stepValue, String listDelimiter, ColumnMappingValidationBean.Builder validationBuilder) {
        if (StringUtils.isBlank(stepValue))
            return;

        // The list delimiter is split on as its literal text, so a delimiter such as "|" or "." works too.
        final List<String> params = Arrays.stream(stepValue.split(Pattern.quote(Optional.ofNullable(listDelimiter).orElse(";")))).collect(Collectors.toList());
        // More than 20 entries is an error. String.split drops trailing empty pieces, so 'a=1;'
        // counts as one entry.
        int maxParametersNumber = 20;
        if (params.size() > maxParametersNumber) {
            validationBuilder.addErrorMessages(rowIndex, Collections.singletonList(i18n.getText("import-export-resource.error.max-num-parameters-allowed", maxParametersNumber)));
        }

        // Each entry must be a name=value pair; the import cannot read an entry without "=".
        if (params.stream().anyMatch(param -> !param.contains("="))) {
            validationBuilder.addErrorMessages(rowIndex, Collections.singletonList(i18n.getText("common.error.invalid-parameters")));
        }

        // A name is the text before the first '='; an entry without '=' becomes a name by itself.
        // Names are compared exactly, so 'a' and 'A' are distinct.
        Set<String> parametersSet = new HashSet<>(extractColumn(params, 0));
        // A set smaller than the entry list means at least one name repeats.
        if(params.size() > parametersSet.size()) {
            validationBuilder.addErrorMessages(rowIndex, Collections.singletonList(i18n.getText("raven-parameterized-tests.dataset-dialog.import.csv.duplicated-columns")));
        }
        // Only distinct names are validated, so a repeated bad name yields its messages once.
        parametersSet.stream().map(paramTestListService::validateListName).filter(ErrorCollection::hasAnyErrors).map(ErrorCollection::getErrorMessages).forEach(errorMessages -> validationBuilder.addErrorMessages(rowIndex, errorMessages));
        
        // Values keep every entry, duplicates included. An entry without '=' contributes an empty
        // value.
        List<String> valuesList = extractColumn(params, 1);
        valuesList.stream().map(paramTestListService::validateOptionValue).filter(ErrorCollection::hasAnyErrors).map(ErrorCollection::getErrorMessages).forEach(errorMessages -> validationBuilder.addErrorMessages(rowIndex, errorMessages));
    }

    /**
     * Splits each entry at the first '=' only, so later '=' signs stay in the value. Column 0
     * gives names and column 1 gives values, and a missing part becomes an empty string. Example:
     * 'k=' and 'k' both give name 'k' and value ''.
     */
    private List<String> extractColumn(final List<String> list, final int column) {
        return list
                .stream()
                .map(s -> s.split("=", 2))
                .map(s -> column < s.length ? s[column] : "")
                .collect(Collectors.toList());
    }

    /**
     * Parses each non-blank cell with the given pattern and keeps the cells whose parsed value
     * fails the field type's validation.
     */
    private Optional<InvalidCustomFieldValuesBean> invalidFormattedValues(CustomFieldBean field, List<StepValue> stepValues, String formatToParse) {
        return toInvalidValues(
                field,
                stepValues.stream()
                        .filter(v -> StringUtils.isNotBlank(v.getValue()))
                        .map(v -> pairWithFormattedValue(field, v, formatToParse))
                        .filter(p -> isInvalidValue(field, p.getRight()))
                        .map(Pair::getKey)
                        .collect(Collectors.toList())
        );
    }

    /**
     * The field type's own validate call decides validity; this method only reads whether it
     * failed.
     */
    private boolean isInvalidValue(CustomFieldBean field, CustomFieldValueBean value) {
        return field.getType().validate(value, customFieldValidator).failed();
    }

    /**
     * Configured option values are uppercased into a set, so cells can be matched
     * case-insensitively after trimming. A field with no options yields an empty set, which makes
     * every non-blank cell fail.
     */
    private Optional<InvalidCustomFieldValuesBean> invalidOptionMatches(CustomFieldBean field, List<StepValue> stepValues, String listDelim) {
        final Set<String> options = CustomFieldCategory.OPTION.listOptions(fieldTypeHelper, field)
                .mapToOptional()
                .orElseGet(Collections::emptyList).stream()
                .map(FieldOptionBean::getValue)
                .map(StringUtils::upperCase)
                .collect(Collectors.toSet());

        // Only the multi-select type splits a cell into several options; every other option type
        // compares the whole cell.
        if (CustomFieldType2.MULTI_SELECT_LIST.equals(field.getType()))
            return invalidMultiSelectValues(options, field, stepValues, listDelim);
        else
            return invalidSelectValues(options, field, stepValues);
    }

    /**
     * A row is reported once however many of its parts are bad, and the bad parts are kept in
     * their original, untrimmed spelling. Example with options RED and BLUE and ';': ' red;Green'
     * accepts ' red' but reports 'Green' for that row.
     */
    private Optional<InvalidCustomFieldValuesBean> invalidMultiSelectValues(Set<String> options,
                                                                            CustomFieldBean field,
                                                                            List<StepValue> stepValues,
                                                                            String listDelim) {
        List<String> invalidOptions = new ArrayList<>();
        List<Integer> invalidRows = new ArrayList<>();
        for(StepValue value : stepValues) {
            // Only null or zero-length cells are skipped here. A whitespace-only cell is split and
            // its parts are checked.
            if (StringUtils.isEmpty(value.getValue())) {
                continue;
            }
            // The delimiter is matched literally. Within one row, a repeated bad part is kept once
            // because of the set.
            Set<String> invalidValues = Stream.of(value.getValue().split(Pattern.quote(listDelim)))
                    .filter(v -> !options.contains(normalizeOption(v)))
                    .collect(Collectors.toSet());
            // Across rows, the same bad part can appear more than once in this list.
            invalidOptions.addAll(invalidValues);
            if (!invalidValues.isEmpty()) {
                invalidRows.add(value.getRowIndex() + 1);
            }
        }
        return invalidRows.isEmpty() ?
                Optional.empty() :
                Optional.of(
                        new InvalidCustomFieldValuesBean(
                                field,
                                invalidRows,
                                invalidOptions
                        )
                );
    }

    /**
     * Non-blank cells whose trimmed, uppercased text is not an option are reported with their raw
     * text and one-based row.
     */
    private Optional<InvalidCustomFieldValuesBean> invalidSelectValues(Set<String> options, CustomFieldBean field, List<StepValue> stepValues) {

        final List<StepValue> invalidStepValues = stepValues.stream()
                .filter(v -> StringUtils.isNotBlank(v.getValue()))
                .filter(v -> !options.contains(normalizeOption(v.getValue())))
                .collect(Collectors.toList());

        final List<String> invalidOptions = invalidStepValues
                .stream()
                .map(StepValue::getValue)
                .collect(Collectors.toList());
        final List<Integer> invalidRows = invalidStepValues.stream().map(StepValue::getRowIndex)
                .map(v -> v + 1)
                .collect(Collectors.toList());

        return invalidRows.isEmpty() ?
                Optional.empty() :
                Optional.of(
                        new InvalidCustomFieldValuesBean(
                                field,
                                invalidRows,
                                invalidOptions
                        )
                );
    }

    /**
     * Trims before uppercasing so surrounding spaces in a cell do not prevent a match. Option
     * values themselves are uppercased but not trimmed.
     */
    private String normalizeOption(String s) {
        return StringUtils.upperCase(s.trim());
    }

    /**
     * Parses each non-blank cell with no format and the user locale, keeping the cells whose
     * parsed value fails validation.
     */
    private Optional<InvalidCustomFieldValuesBean> invalidTypedValues(CustomFieldBean field, List<StepValue> stepValues) {
        return toInvalidValues(
                field,
                stepValues.stream()
                        .filter(v -> StringUtils.isNotBlank(v.getValue()))
                        .map(v -> pairWithValue(field, v))
                        .filter(p -> isInvalidValue(field, p.getValue()))
                        .map(Pair::getKey)
                        .collect(Collectors.toList())
        );
    }

    /**
     * Uses the same filter as the parsed checks, but each cell is turned into a native value with
     * no render context.
     */
    private Optional<InvalidCustomFieldValuesBean> invalidSimpleValues(CustomFieldBean field, List<StepValue> stepValues) {
        return toInvalidValues(
                field,
                stepValues.stream()
                        .filter(v -> StringUtils.isNotBlank(v.getValue()))
                        .map(v -> pairWithDefaultValue(field, v))
                        .filter(p -> isInvalidValue(field, p.getValue()))
                        .map(Pair::getKey)
                        .collect(Collectors.toList())
        );
    }

    /**
     * Only required fields are checked, and the test-call positions exempt rows that call a test.
     */
    private void addEmptyRequiredValueErrors(List<CustomFieldColumn> customFieldColumns, List<Integer> testCallColumns, ColumnMappingValidationBean.Builder validationBuilder) {
        validationBuilder.addCustomFieldsWithEmptyRequiredValues(
                customFieldColumns.stream()
                        .filter(c ->  c.getCustomField().getRequired())
                        .map(c -> findEmptyRequiredRows(c.getCustomField(), c.getStepValues(), testCallColumns))
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .collect(Collectors.toList())
        );
    }

    /**
     * A required column with no cells at all is reported with an empty row list, so the field is
     * still named. Positions in testCallColumns are skipped, and the remaining blank cells are
     * reported by their own row index plus one. Example: cells blank, blank, 'x' with row indexes
     * 0 to 2 and a test call at position 0 report only row 2.
     */
    private Optional<InvalidCustomFieldValuesBean> findEmptyRequiredRows(CustomFieldBean field,
                                                                         List<StepValue> stepValues,
                                                                         List<Integer> testCallColumns) {
        if (CollectionUtils.isEmpty(stepValues)) {
            return Optional.of(new InvalidCustomFieldValuesBean(field, Collections.emptyList()));
        }

        List<Integer> emptyRows = IntStream.range(0, stepValues.size())
                .filter(i -> !testCallColumns.contains(i))
                .mapToObj(stepValues::get)
                .filter(v -> StringUtils.isBlank(v.getValue()))
                .map(stepValue -> stepValue.getRowIndex() + 1)
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(emptyRows)) {
            return Optional.empty();
        }
        return Optional.of(new InvalidCustomFieldValuesBean(field, emptyRows));
    }

    /**
     * Builds parallel lists of one-based rows and raw cell values from the failing cells. No
     * failing cells means no result for the field.
     */
    private Optional<InvalidCustomFieldValuesBean> toInvalidValues(CustomFieldBean field, List<StepValue> values) {
        List<Integer> rows = values.stream()
                .map(StepValue::getRowIndex)
                .map(v -> v + 1)
                .collect(Collectors.toList());
        List<String> values2 = values.stream()
                .map(StepValue::getValue)
                .collect(Collectors.toList());
        return rows.isEmpty() ?
                Optional.empty() :
                Optional.of(new InvalidCustomFieldValuesBean(
                        field,
                        rows,
                        values2
                ));
    }

    /**
     * The four tests from here compare the exact type; the three after them compare the type's
     * category instead.
     */
    private boolean isDateTimeField(CustomFieldBean field) {
        return CustomFieldType2.DATE_TIME == field.getType();
    }

    private boolean isDateField(CustomFieldBean field) {
        return CustomFieldType2.DATE == field.getType();
    }

    private boolean isNumberField(CustomFieldBean field) {
        return CustomFieldType2.NUMBER == field.getType();
    }

    private boolean isUserPickerField(CustomFieldBean field) {
        return CustomFieldType2.USER_PICKER == field.getType();
    }

    private boolean isOptionField(CustomFieldBean field) {
        return CustomFieldCategory.OPTION == field.getType().getCategory();
    }

    private boolean isDataField(CustomFieldBean field) {
        return CustomFieldCategory.DATA == field.getType().getCategory();
    }

    private boolean isNativeField(CustomFieldBean field) {
        return CustomFieldCategory.NATIVE == field.getType().getCategory();
    }

    /**
     * Each pair keeps the original cell, so its row and raw text can be reported after the parsed
     * value fails.
     */
    private Pair<StepValue, CustomFieldValueBean> pairWithFormattedValue(CustomFieldBean customField, StepValue value, String format) {
        return Pair.of(value, renderValue(customField, value.getValue(), format));
    }

    private Pair<StepValue, CustomFieldValueBean> pairWithValue(CustomFieldBean customField, StepValue value) {
        return Pair.of(value, renderValue(customField, value.getValue(), null));
    }

    private Pair<StepValue, CustomFieldValueBean> pairWithDefaultValue(CustomFieldBean customField, StepValue value) {
        return Pair.of(value, renderValueWithoutContext(customField, value.getValue()));
    }

    /**
     * Parsing always uses the user-locale constant, whatever format is passed.
     */
    private CustomFieldValueBean renderValue(CustomFieldBean customFieldBean, String value, String formatToParse) {
        return customFieldFactory.parseDataValue(customFieldBean, value, formatToParse, CustomFieldConstants.USER_LOCALE);
    }

    /**
     * The cast selects the overload that takes a render context, passing null for it.
     */
    private CustomFieldValueBean renderValueWithoutContext(CustomFieldBean customFieldBean, String value) {
        return customFieldFactory.createNativeValue(customFieldBean, value, (IssueRenderContext) null);
    }

    /**
     * Custom-field columns come first, then test-call and parameter columns in the mapping's key
     * order. The first-found lookups for test-call and parameter columns depend on that order.
     */
    private List<MappedColumn> collectMappedColumns(@Nonnull ColumnMappingBean mapping, @Nonnull StepsTableBean table) {
        final List<CustomFieldColumn> customFields = collectCustomFieldColumns(mapping, table);
        final List<MappedColumn> testCalls = collectTestCallColumns(mapping, table);

        return Stream.concat(customFields.stream(), testCalls.stream()).collect(Collectors.toList());
    }

    @NotNull
    private List<MappedColumn> collectTestCallColumns(@NotNull ColumnMappingBean mapping, @NotNull StepsTableBean table) {
        // Cells of columns mapped to a test call, grouped by their column index.
        final Map<Integer, List<StepValue>> fieldRowsByColumnIndex = table.getStepFieldValues()
                .stream()
                .filter(f -> mapping.columnIndexIsMappedToATestCall(f.getColumnIndex()))
                .collect(Collectors.groupingBy(StepsTableBean.StepValue::getColumnIndex));

        // One wrapper per mapped index, even when the table has no cells for it.
        return mapping.getMappedTestCallsByColumnIndex().keySet().stream()
                .map(columnIndex -> createMappedColumn(mapping, fieldRowsByColumnIndex, columnIndex))
                .collect(Collectors.toList());
    }

    private List<CustomFieldColumn> collectCustomFieldColumns(@NotNull ColumnMappingBean mapping, @NotNull StepsTableBean table) {
        final Map<Integer, List<StepValue>> fieldRowsByColumnIndex = table.getStepFieldValues()
                .stream()
                .filter(f -> mapping.columnIndexIsMappedToACustomField(f.getColumnIndex()))
                .collect(Collectors.groupingBy(StepsTableBean.StepValue::getColumnIndex));


        // One wrapper per mapped custom field. A mapped index with no cells gets an empty list
        // through the factory method below.
        return mapping.getMappedCustomFieldsByColumnIndex().entrySet().stream()
                .map(entry -> newCustomFieldColumn(entry.getValue(), fieldRowsByColumnIndex.get(entry.getKey())))
                .collect(Collectors.toList());
    }

    @NotNull
    private MappedColumn createMappedColumn(@NotNull ColumnMappingBean mapping, Map<Integer, List<StepsTableBean.StepValue>> fieldRowsByColumnIndex, Integer columnIndex) {
        // Any mapping other than TEST_CALL becomes a parameter column.
        if (mapping.getMappedTestCall(columnIndex) == ImportTestCallColumn.TEST_CALL)
            return newTestCallColumn(fieldRowsByColumnIndex.get(columnIndex));
        else
            return newParameterColumn(fieldRowsByColumnIndex.get(columnIndex));
    }

    /**
     * A missing map entry arrives as null and is replaced with an empty list, as in the two
     * factories below, so later streams need no null checks.
     */
    private CustomFieldColumn newCustomFieldColumn(CustomFieldBean customField, List<StepsTableBean.StepValue> fields) {
        return new ColumnMappingValidatorImpl.CustomFieldColumn(customField, Optional.ofNullable(fields).orElse(Collections.emptyList()));
    }

    private TestCallColumn newTestCallColumn(List<StepsTableBean.StepValue> fields) {
        return new ColumnMappingValidatorImpl.TestCallColumn(Optional.ofNullable(fields).orElse(Collections.emptyList()));
    }

    private ParameterColumn newParameterColumn(List<StepsTableBean.StepValue> fields) {
        return new ColumnMappingValidatorImpl.ParameterColumn(Optional.ofNullable(fields).orElse(Collections.emptyList()));
    }

    /**
     * Wraps the cells of one mapped column in the order they appear in the table's step values.
     * Subclasses mark the kind of mapping, which the checks test with instanceof.
     */
    private class MappedColumn {
        private final List<StepsTableBean.StepValue> stepValues;

        private MappedColumn(List<StepsTableBean.StepValue> stepValues) {
            this.stepValues = stepValues;
        }

        protected List<StepsTableBean.StepValue> getStepValues() {
            return stepValues;
        }
    }

    /**
     * Marks a column whose cells hold parameter strings.
     */
    private class ParameterColumn extends MappedColumn {
        private ParameterColumn(List<StepsTableBean.StepValue> stepValues) {
            super(stepValues);
        }
    }

    /**
     * Marks a column whose cells hold keys of tests to call.
     */
    private class TestCallColumn extends MappedColumn {
        private TestCallColumn(List<StepsTableBean.StepValue> stepValues) {
            super(stepValues);
        }
    }

    /**
     * Carries the field definition, whose type, category and required flag drive the checks.
     */
    private class CustomFieldColumn extends MappedColumn {
        private final CustomFieldBean customField;

        private CustomFieldColumn(CustomFieldBean customField, List<StepsTableBean.StepValue> stepValues) {
            super(stepValues);
            this.customField = customField;
        }

        private CustomFieldBean getCustomField() {
            return customField;
        }
    }
}
