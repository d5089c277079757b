/*
 * Turns one CSV row, keyed by custom field id, into importer custom-field values for Jira.
 * toCustomFieldValues passes each column to toCustomFieldValue. Select and cascading-select values
 * are first checked against the options of the field's configuration scheme for this mapper's
 * project, or the global scheme if there is none, and unknown values are dropped and logged. What
 * is left is then formatted by field type: dates are parsed with the shared DateFormatConfig,
 * multi-settable values may become a parent/child map, and others pass through. The "<<!clear!>>"
 * marker skips both steps.
 */
package com.soldara.raven.csvimport.mapping;

import io.atlassian.fugue.Either;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.MultipleCustomFieldType;
import com.atlassian.jira.issue.customfields.MultipleSettableCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.plugins.importer.external.beans.ExternalCustomFieldValue;
import com.atlassian.jira.plugins.importer.imports.importer.ImportLogger;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.soldara.raven.csvimport.DateFormatConfig;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CustomFieldValueMapper
{

    private final DateFormatConfig valueParser;
    private final DateFieldFormat dateFieldFormat;
    private final DateTimeFormatter dateTimeFormatter;
    private final CustomFieldManager customFieldManager;
    private final I18nHelper i18nHelper;
    private final OptionsManager optionsManager;
    private final Long projectId;

    public CustomFieldValueMapper(DateFormatConfig valueParser, DateFieldFormat dateFieldFormat,
            DateTimeFormatter dateTimeFormatter, CustomFieldManager customFieldManager, I18nHelper i18nHelper,
            OptionsManager optionsManager, Long projectId)
    {
        this.valueParser = valueParser;
        this.dateFieldFormat = dateFieldFormat;
        // The formatter is fixed here to the logged-in user and the date-time-picker style, so
        // every datetime value from this mapper is rendered the same way.
        this.dateTimeFormatter = dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.DATE_TIME_PICKER);
        this.customFieldManager = customFieldManager;
        this.i18nHelper = i18nHelper;
        this.optionsManager = optionsManager;
        this.projectId = projectId;
    }

    public List<ExternalCustomFieldValue> toCustomFieldValues(Multimap<String, String> row, ImportLogger importLogger)
    {
        // Each column yields at most one value; columns whose id names no custom field come back
        // null and are filtered out, so the list can be shorter than the row's key count.
        return row.asMap()
                .entrySet()
                .stream()
                .map(data -> toCustomFieldValue(data.getKey(), data.getValue(), importLogger))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private ExternalCustomFieldValue toCustomFieldValue(String fieldId, Collection<String> values,
            ImportLogger importLogger)
    {
        CustomField customField = customFieldManager.getCustomFieldObject(fieldId);

        // A column id that is not a custom field is skipped by returning null.
        if (customField == null)
            return null;

        String fieldType = customField.getCustomFieldType().getKey();
        // When the clear marker is among the values, the option checks are skipped so the marker
        // reaches formatValues unchanged.
        values = values.contains("<<!clear!>>") ? values : convertValues(customField, values, importLogger);
        Object value = formatValues(fieldType, values, importLogger);
        // The searcher key is looked up again from the id and may be null; a date that failed to
        // parse gives a null value here, but the entry is still created.
        return new ExternalCustomFieldValue(customField.getName(), fieldType, getSearcherKey(fieldId), value);
    }


    private Object formatValues(String fieldType, Collection<String> values, ImportLogger logger)
    {
        // The marker wins over any other values in the column and is returned as a single string,
        // not a collection.
        if (values.contains("<<!clear!>>"))
        {
            return "<<!clear!>>";
        }

        if ("com.atlassian.jira.plugin.system.customfieldtypes:date".equals(fieldType))
        {
            // Date types use only the first value of the column; a parse failure is logged and
            // yields null.
            return parseFirstValue(logger, values, date -> dateFieldFormat.format(valueParser.parseDate(date)));
        }
        if ("com.atlassian.jira.plugin.system.customfieldtypes:datepicker".equals(fieldType))
        {
            return parseFirstValue(logger, values, date -> dateFieldFormat.formatDatePicker(valueParser.parseDate(date)));
        }
        if ("com.atlassian.jira.plugin.system.customfieldtypes:datetime".equals(fieldType))
        {
            return parseFirstValue(logger, values, date -> dateTimeFormatter.format(valueParser.parseDateTime(date)));
        }

        // For multi-settable types, resolved from the type key, a single value is turned into a
        // parent/child map.
        if (isMultiSettableType(fieldType))
        {
            return splitCascadingValue(values);
        }

        return values;
    }

    private Collection<String> convertValues(CustomField customField, Collection<String> values, ImportLogger logger)
    {
        CustomFieldType fieldType = customField.getCustomFieldType();
        // The cascading check comes first, so a cascading field always gets the parent/child
        // validation and never the flat one below.
        if (fieldType instanceof CascadingSelectCFType)
        {
            return resolveCascadingValues(customField, values, logger);
        }
        else if (fieldType instanceof MultipleCustomFieldType)
        {
            return resolveMultiSelectValues(customField, values, logger);
        }
        return values;
    }

    private Collection<String> resolveMultiSelectValues(CustomField customField, Collection<String> values,
            ImportLogger importLogger)
    {
        // If no project or global scheme is found, or it gives no options, every value is dropped
        // without a warning.
        return findOptions(customField)
                .map(options -> filterValidOptions(customField, values, importLogger, options))
                .orElseGet(Collections::emptySet);
    }

    private Collection<String> filterValidOptions(CustomField customField, Collection<String> values, ImportLogger importLogger,
            Options options)
    {
        // Example: with options {A, B} and values [A, C], A is kept in its original position and
        // one warning names C.
        Set<String> parentOptions = options.stream().map(Option::getValue).collect(Collectors.toSet());
        List<String> valuesExistingOnJira = values.stream()
                .filter(parentOptions::contains)
                .collect(Collectors.toList());

        Collection<String> invalidValues = CollectionUtils.subtract(values, parentOptions);
        if (CollectionUtils.isNotEmpty(invalidValues))
        {
            importLogger.warn(i18nHelper.getText("custom-field.test-case-importer.values-cannot-be-added", String.join(",", invalidValues), customField.getName()));
        }

        return valuesExistingOnJira;
    }

    private Collection<String> resolveCascadingValues(CustomField customField, Collection<String> values,
            ImportLogger importLogger)
    {
        return findOptions(customField)
                .map(options -> resolveCascadingOptions(customField, values, importLogger, options))
                .orElseGet(Collections::emptySet);
    }

    private Collection<String> resolveCascadingOptions(CustomField customField, Collection<String> values, ImportLogger importLogger,
            Options options)
    {
        ArrayListMultimap<String, String> cascadingOptions = ArrayListMultimap.create();
        // Parents map to their child values. A parent without children gets a single null child,
        // because putAll with an empty list adds no key, and containsKey would then reject a valid
        // parent-only value.
        options.forEach(o -> {
            if (!cascadingOptions.putAll(o.getValue(), getChildValues(o)))
            {
                cascadingOptions.put(o.getValue(), null);
            }
        });

        // Values are collected into sets, so duplicates collapse and input order is lost; a value
        // that classifyValue returns null for disappears without a warning.
        Map<String, Set<String>> validatedValues = values.stream()
                .map(value -> classifyValue(value, cascadingOptions))
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(either -> either.isLeft() ? "valid" : "invalid",
                        Collectors.mapping(either -> either.isLeft() ? either.left().get() : either.right().get(),
                                Collectors.toSet())));

        validatedValues.getOrDefault("invalid", Collections.emptySet())
                .stream()
                .filter(Objects::nonNull)
                .forEach(value -> {
                    importLogger.warn(i18nHelper.getText("custom-field.test-case-importer.values-cannot-be-added", value, customField.getName()));
                });

        // Valid values are returned as the original strings, for example "Colour -> Red"; they are
        // split into levels later, in formatValues.
        return validatedValues.getOrDefault("valid", Collections.emptySet())
                .stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private List<String> getChildValues(Option option)
    {
        return option.getChildOptions().stream().map(Option::getValue).collect(Collectors.toList());
    }

    // Left holds a value that matches an existing option, Right one that does not
    private Either<String, String> classifyValue(String value, Multimap<String, String> optionsMap)
    {
        // Example: "Colour -> Red" splits into ["Colour", "Red"] and is valid only if Red is a
        // child of Colour, while "Colour" alone needs only the parent. Levels after the second are
        // not checked. A value of exactly " -> " splits into an empty array and gets null.
        String[] parentChildValue = value.split(" -> ");
        if (parentChildValue.length > 1)
        {
            if (optionsMap.containsEntry(parentChildValue[0], parentChildValue[1]))
            {
                return Either.left(value);
            }
            return Either.right(value);
        }
        else if (parentChildValue.length == 1)
        {
            if (optionsMap.containsKey(parentChildValue[0]))
            {
                return Either.left(value);
            }
            return Either.right(value);
        }

        return null;
    }

    private Optional<Options> findOptions(CustomField customField)
    {
        // A scheme tied to this mapper's project takes precedence; only when there is none is the
        // first scheme with no associated projects used.
        Optional<FieldConfigScheme> projectScheme = findProjectScheme(customField);
        if (projectScheme.isPresent())
        {
            return projectScheme.map(FieldConfigScheme::getOneAndOnlyConfig).map(optionsManager::getOptions);
        }

        return findGlobalScheme(customField).map(FieldConfigScheme::getOneAndOnlyConfig)
                .map(optionsManager::getOptions);
    }

    private Optional<FieldConfigScheme> findGlobalScheme(CustomField customField)
    {
        return customField.getConfigurationSchemes().stream()
                .filter(scheme -> scheme.getAssociatedProjectIds().size() == 0)
                .findFirst();
    }

    private Optional<FieldConfigScheme> findProjectScheme(CustomField customField)
    {
        return customField.getConfigurationSchemes().stream()
                        .filter(scheme -> scheme.getAssociatedProjectIds().contains(projectId))
                        .findFirst();
    }

    /**
     * Lets the date branches share parseFirstValue even though their lambdas throw the checked
     * ParseException.
     */
    private interface DateValueParser
    {
        Object parse(String value) throws ParseException;
    }

    private Object parseFirstValue(ImportLogger logger, Collection<String> dates, DateValueParser valueParser)
    {
        // An empty column gives null here, and that null is passed to the parser.
        final String date = Iterables.getFirst(dates, null);
        try
        {
            return valueParser.parse(date);
        }
        catch (ParseException e)
        {
            // The warning shows the configured pattern, read from the field rather than from the
            // lambda parameter of the same name.
            logger.warn("Unable to parse datetime: %s using the date format pattern: %s", date, this.valueParser.getDatePattern());
            return null;
        }
    }

    private boolean isMultiSettableType(String fieldType)
    {
        if (StringUtils.isEmpty(fieldType))
            return false;
        return customFieldManager.getCustomFieldType(fieldType) instanceof MultipleSettableCustomFieldType;
    }

    private Object splitCascadingValue(Collection<String> values)
    {
        // Zero or several values are passed through unchanged; only a single value is split.
        if (values.size() > 1 || values.isEmpty())
        {
            return values;
        }

        String firstValue = values.iterator().next();

        // the parent value goes under the null key, each child level under its index
        Map<String, Object> fieldValue = new HashMap<String, Object>();
        int index = 0;
        // Splitting on "->" with trimming and no empty parts turns "Colour -> Red" into {null:
        // "Colour", "1": "Red"}, and "Colour" alone into {null: "Colour"}.
        for (String value : Lists.newArrayList(Splitter.on("->").trimResults().omitEmptyStrings().split(firstValue)))
        {
            fieldValue.put(index == 0 ? null : String.valueOf(index), value);
            index++;
        }

        return fieldValue;
    }

    private String getSearcherKey(String fieldId)
    {
        // Gives the complete module key of the field searcher's descriptor, or null when the
        // field, its searcher or the descriptor is missing.
        return Optional.ofNullable(customFieldManager.getCustomFieldObject(fieldId))
                .filter(field -> null != field.getCustomFieldSearcher())
                .filter(field -> null != field.getCustomFieldSearcher().getDescriptor())
                .map(field -> field.getCustomFieldSearcher().getDescriptor().getCompleteKey())
                .orElse(null);
    }

}
