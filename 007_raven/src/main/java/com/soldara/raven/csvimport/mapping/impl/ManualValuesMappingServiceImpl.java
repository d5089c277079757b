package com.soldara.raven.csvimport.mapping.impl;

import io.atlassian.fugue.Pair;
import com.soldara.raven.csvimport.CSVTestStepValueBean;
import com.soldara.raven.csvimport.CsvImportConfig;
import com.soldara.raven.csvimport.IssueFieldValues;
import com.soldara.raven.csvimport.mapping.ManualValuesMappingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManualValuesMappingServiceImpl implements ManualValuesMappingService {

    private static final Logger logger = LoggerFactory.getLogger(ManualValuesMappingServiceImpl.class);
    private static final String VALUE_FIELD_PREFIX = "value_";

    @Override
    public Map<Integer, String> resolveManualValues(final Map<String, ?> parameters) {
        // Null parameters give an empty map, not null.
        final Map<Integer, String> manualValues = new HashMap<>();
        if (parameters == null) {
            return manualValues;
        }
        parameters.forEach((name, value) -> {
            final String id = StringUtils.removeStart(name, VALUE_FIELD_PREFIX);
            // removeStart leaves a name without the prefix as it is, so the prefix is checked
            // separately. isNumeric is false for an empty id, so a field named just "value_" is
            // skipped.
            if (!name.startsWith(VALUE_FIELD_PREFIX) || !StringUtils.isNumeric(id) || value == null) {
                return;
            }
            // Request parameters come as arrays; the first entry is the typed value.
            final String typedValue = value instanceof String[]
                    ? (((String[]) value).length > 0 ? ((String[]) value)[0] : null)
                    : value.toString();
            // An empty array gives no entry for the id.
            if (typedValue != null) {
                manualValues.put(Integer.valueOf(id), typedValue);
            }
        });
        return manualValues;
    }

    @Override
    public void applyManualValues(final CsvImportConfig config, final Map<Integer, String> manualValues) {
        // With no typed values, the rows and steps are left unchanged.
        if (config == null || manualValues == null || manualValues.isEmpty()) {
            return;
        }
        // column -> raw value -> typed value; values left as they were need no change
        final Map<String, Map<String, String>> valuesByColumn = new HashMap<>();
        manualValues.forEach((id, typedValue) -> {
            final Pair<String, String> valueKey = config.getValueKey(id);
            if (valueKey == null) {
                // An id the config does not know is logged and skipped. The other typed values are
                // still applied.
                logger.warn("No column value known for the mapped value with id {}", id);
                return;
            }
            // A typed value equal to its raw value is left out, so only real changes are applied.
            if (!StringUtils.equals(valueKey.right(), typedValue)) {
                valuesByColumn.computeIfAbsent(valueKey.left(), column -> new HashMap<>())
                        .put(valueKey.right(), typedValue);
            }
        });
        // Every typed value matched its raw value or had an unknown id.
        if (valuesByColumn.isEmpty()) {
            return;
        }
        // Every row group gets every changed column.
        for (final IssueFieldValues group : config.getImporter().getRowGroups()) {
            valuesByColumn.forEach((column, values) -> applyToGroup(config, group, column, values));
        }
    }

    private void applyToGroup(final CsvImportConfig config, final IssueFieldValues group, final String column,
                              final Map<String, String> values) {
        // Each cell is looked up once, so a typed value is never mapped again as a raw value.
        final List<String> cells = group.getValues(column);
        // replaceAll rewrites the list returned by getValues in place. With {"hi": "High"}, the
        // cells ["hi", "lo"] become ["High", "lo"].
        cells.replaceAll(cell -> values.getOrDefault(cell, cell));

        final String fieldName = config.getFieldMapping(column);
        // A column mapped to no field only has its cells rewritten. Steps are not touched.
        if (fieldName == null) {
            return;
        }
        for (final CSVTestStepValueBean step : group.getCsvStepValues()) {
            final Map<String, Object> stepValues = step.getCustomFieldsValue();
            // A step value is changed only if the field is among both its values and its replaced
            // fields, and is not yet marked mapped. The mark set below keeps a later column for
            // the same field from changing it again.
            if (stepValues == null || !stepValues.containsKey(fieldName) || step.getReplacedCustomFields() == null
                    || !step.getReplacedCustomFields().containsKey(fieldName) || step.isCustomFieldAlreadyMapped(fieldName)) {
                continue;
            }
            final Object currentValue = stepValues.get(fieldName);
            // The step value is matched as text, so a non-text value matches its String.valueOf
            // form.
            final String typedValue = values.get(String.valueOf(currentValue));
            if (typedValue != null) {
                step.updateCustomFieldValue(fieldName, currentValue, typedValue);
                step.updateCustomFieldMappingStatusToTrue(fieldName);
            }
        }
    }
}
