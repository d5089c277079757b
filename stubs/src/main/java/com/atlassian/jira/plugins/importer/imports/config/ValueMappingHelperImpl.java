// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.imports.config).
package com.atlassian.jira.plugins.importer.imports.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class ValueMappingHelperImpl implements ValueMappingHelper
{
    private static final String VALUE_MAPPING_PREFIX = "value.";

    private final Function<ValueMappingHelper, List<? extends ValueMappingDefinition>> definitionsProvider;
    private final Map<String, String> fieldsForValueMapping = new HashMap<>();
    private final Map<String, String> valueMappings = new HashMap<>();
    private final Map<String, Set<String>> distinctValues = new HashMap<>();
    private List<? extends ValueMappingDefinition> definitions;

    public ValueMappingHelperImpl(Function<ValueMappingHelper, List<? extends ValueMappingDefinition>> definitionsProvider)
    {
        this.definitionsProvider = definitionsProvider;
    }

    private List<? extends ValueMappingDefinition> getDefinitions()
    {
        if (definitions == null)
        {
            definitions = definitionsProvider.apply(this);
        }
        return definitions;
    }

    @Override
    public Collection<String> getFieldsForValueMapping()
    {
        return new ArrayList<>(fieldsForValueMapping.keySet());
    }

    @Override
    public void populateFieldForValueMappings(Map<String, String> fields)
    {
        fieldsForValueMapping.clear();
        fieldsForValueMapping.putAll(fields);
    }

    @Override
    public void populateValueMappings(Map<String, ?> requestParameters)
    {
        for (Map.Entry<String, ?> entry : requestParameters.entrySet())
        {
            Object value = entry.getValue();
            if (entry.getKey().startsWith(VALUE_MAPPING_PREFIX))
            {
                valueMappings.put(entry.getKey(), value instanceof String[] ? ((String[]) value)[0] : String.valueOf(value));
            }
        }
    }

    @Override
    public void initDistinctValuesCache()
    {
        distinctValues.clear();
        for (ValueMappingDefinition definition : getDefinitions())
        {
            if (fieldsForValueMapping.containsKey(definition.getExternalFieldId()))
            {
                distinctValues.put(definition.getExternalFieldId(), definition.getDistinctValues());
            }
        }
    }

    @Override
    public void copyToNewProperties(Map<String, String> properties)
    {
        properties.putAll(valueMappings);
    }

    @Override
    public void copyFromProperties(Map<String, String> properties)
    {
        valueMappings.putAll(properties);
    }
}
