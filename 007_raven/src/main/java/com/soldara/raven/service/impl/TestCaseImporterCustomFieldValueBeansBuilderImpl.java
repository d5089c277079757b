/*
 * Builds custom field values for test-step fields from a CSV import. Each header entry is reduced
 * to its first value, which names a field. The field mapping is translated through the header keys
 * with "_select" stripped, blank targets and NO_MAP_VALUE entries are dropped, and the result is
 * inverted so each field name points to the mapped names whose values the importer supplies. Only
 * project test-step fields whose untranslated name appears among the header values are converted,
 * and the first conversion failure aborts the whole build.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.project.Project;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.csvimport.CsvImporter;
import com.soldara.raven.csvimport.DateFormatConfig;
import com.soldara.raven.customfield.CustomFieldFactory;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.CustomFieldCategory;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.TestCaseImporterCustomFieldValueBeansBuilder;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TestCaseImporterCustomFieldValueBeansBuilderImpl implements
    TestCaseImporterCustomFieldValueBeansBuilder {

    /**
     * This suffix is removed from header keys before they are looked up in the field mapping.
     */
    public static final String SELECT_SUFFIX = "_select";

    /**
     * A header whose first value equals this marker is left out of the translated mapping.
     */
    private static final String NO_MAP_VALUE = "DONT_MAP_IT";

    private static final int DEFAULT_INDEX = 0;

    private static final String VALUE_SEPARATOR = ",";

    private final RavenFieldManager fieldManager;

    private final CustomFieldFactory customFieldFactory;

    public TestCaseImporterCustomFieldValueBeansBuilderImpl(
        RavenFieldManager fieldManager, CustomFieldFactory customFieldFactory) {
        this.fieldManager = fieldManager;
        this.customFieldFactory = customFieldFactory;
    }

    @Override
    public OperationResult<Multimap<Object, CustomFieldValueBean>> buildCustomFieldValues(
        CsvImporter importer, Map<String, String[]> headers, BiMap<String, String> fieldMapping,
        Project project, DateFormatConfig dateTime, String nestedFieldSeparator) {

        final Multimap<Object, CustomFieldValueBean> toReturn = ArrayListMultimap.create();

        final Map<String, String> firstValues = firstValues(headers);
        final Set<String> headerFields = new HashSet<>(firstValues.values());
        // Example: headers {"c1_select": ["Severity"]} and mapping {"c1": "colA"} translate to
        // colA → Severity. After inversion this becomes Severity → colA, so a project field named
        // Severity reads the importer's values for colA.
        final Multimap<String, String> fieldMappingInversed = invertMapping(fieldMapping, firstValues);
        final List<CustomFieldBean> matchedFields = getMatchingFields(project, headerFields);
        for (CustomFieldBean matchedField : matchedFields) {
            final OperationResult<Multimap<Object, CustomFieldValueBean>> result = convertFieldValues(matchedField,
                importer.getValuesFor(fieldMappingInversed.get(matchedField.getUntranslatedName())),
                nestedFieldSeparator, dateTime);

            // A null success value adds nothing. A failure returns only its message and discards
            // the values already collected.
            if (result.failed()) {
                return OperationResult.fail(result.getMessage());
            } else if (result.get() != null) {
                toReturn.putAll(result.get());
            }
        }
        return OperationResult.success(toReturn);
    }

    private Multimap<String, String> invertMapping(BiMap<String, String> fieldMapping, Map<String, String> firstValues) {
        final Multimap<String, String> fieldMappingInversed = HashMultimap.create();
        translateFieldMapping(fieldMapping, firstValues)
            .forEach((k, v) -> fieldMappingInversed.put(v, k));
        return fieldMappingInversed;
    }

    /**
     * Each header array needs at least one element, and a null first element becomes the text
     * "null".
     */
    private Map<String, String> firstValues(Map<String, String[]> headers) {
        return headers.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> String.valueOf(e.getValue()[0])));
    }

    private List<CustomFieldBean> getMatchingFields(Project project, Set<String> headerFields) {
        List<CustomFieldBean> matchedFields = fieldManager.listProjectFields(project, FieldEntity.TEST_STEP).stream()
            .filter(field -> headerFields.contains(field.getUntranslatedName()))
            .collect(Collectors.toList());
        return CollectionUtils.isEmpty(matchedFields) ? Collections.emptyList() : matchedFields;
    }

    private Map<String, String> translateFieldMapping(BiMap<String, String> fieldMapping,
        Map<String, String> valueMapping) {

        final Map<String, String> valuesMappingWithoutSelects = stripSelectSuffixes(valueMapping);

        final BiMap<String, String> fieldMappingWithoutBlankValues = removeBlankValues(fieldMapping);

        // Keys come from the field mapping. When two header keys translate to the same key, the
        // first one seen wins.
        final Map<String, String> translatedMapping = valuesMappingWithoutSelects.entrySet().stream()
            .collect(
                Collectors.toMap(
                    e -> fieldMappingWithoutBlankValues.get(e.getKey()),
                    Map.Entry::getValue, (o, d) -> o
                )
            );

        translatedMapping.values().removeIf(v -> v.equals(NO_MAP_VALUE));

        return translatedMapping;
    }

    /**
     * Removes blank targets from the caller's BiMap itself, not from a copy.
     */
    private BiMap<String, String> removeBlankValues(BiMap<String, String> fieldMapping) {
        fieldMapping.values().removeIf(StringUtils::isBlank);
        return fieldMapping;
    }

    /**
     * Stripping can make two keys equal, for example "c1" and "c1_select". In that case the first
     * entry met is kept.
     */
    private Map<String, String> stripSelectSuffixes(Map<String, String> valueMapping) {
        return valueMapping.entrySet().stream()
            .collect(
                Collectors.toMap(
                    e -> stripSelectSuffix(e.getKey()),
                    Map.Entry::getValue, (o, d) -> o
                )
            );
    }

    private String stripSelectSuffix(String s) {
        return StringUtils.replace(s, SELECT_SUFFIX, StringUtils.EMPTY);
    }

    private OperationResult<Multimap<Object, CustomFieldValueBean>> convertFieldValues(CustomFieldBean field,
        Set<String> values, String nestedFieldSeparator, DateFormatConfig dateTime) {

        final Multimap<Object, CustomFieldValueBean> toReturn = ArrayListMultimap.create();

        // Option fields use commas between multiple values, so the import's nested separator is
        // rewritten first. With separator "|", the value "A|B" becomes "A,B".
        for (String inValue : values) {
            String in = inValue;
            if (CustomFieldCategory.OPTION == field.getType().getCategory()) {
                in = inValue.replace(nestedFieldSeparator, VALUE_SEPARATOR);
            }

            // Date-time fields get the date-time pattern, and every other type, date or not, gets
            // the date pattern.
            String dateFormat = CustomFieldType2.DATE_TIME.equals
                (field.getType()) ? dateTime.getDateTimePattern() : dateTime.getDatePattern();

            OperationResult<CustomFieldValueBean> result = customFieldFactory.createValue(field,
                TextUtils.NO_RENDER_CONTEXT, dateFormat, CustomFieldConstants.USER_LOCALE, in);

            // The first value that cannot be converted fails the whole field. Converted values are
            // keyed by the input string after any separator rewrite.
            if (result.failed()) {
                return OperationResult.fail(result.getMessage());
            } else {
                toReturn.put(in, result.get());
            }
        }
        return OperationResult.success(toReturn);
    }

}
