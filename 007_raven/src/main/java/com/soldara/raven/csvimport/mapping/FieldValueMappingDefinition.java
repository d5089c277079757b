/*
 * Describes one external CSV column for the importer's value-mapping step. Its distinct values
 * come from the CsvImporter's row groups, and the offered targets are Jira's navigable fields,
 * each given as a name/id entry. Values may not be blank or custom but may be imported as they
 * are, and mapping is optional. No Jira field id or target values are given.
 */
package com.soldara.raven.csvimport.mapping;

import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.plugins.importer.imports.config.ValueMappingDefinition;
import com.atlassian.jira.plugins.importer.imports.config.ValueMappingEntry;
import com.google.common.collect.Sets;
import com.soldara.raven.csvimport.CsvImporter;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldValueMappingDefinition implements ValueMappingDefinition
{

    private static final Logger logger = LoggerFactory.getLogger(FieldValueMappingDefinition.class);

    private final CsvImporter valueMappingSource;
    private final FieldManager fieldManager;
    private final String externalFieldId;
    private final String description;

    public FieldValueMappingDefinition(CsvImporter fieldMapppingSource, FieldManager fieldManager, String externalFieldId, String description)
    {
        this.valueMappingSource = fieldMapppingSource;
        this.fieldManager = fieldManager;
        this.externalFieldId = externalFieldId;
        this.description = description;
    }

    public String getExternalFieldId()
    {
        return this.externalFieldId;
    }

    @Nullable
    public String getDescription()
    {
        return this.description;
    }

    @Nonnull
    public Set<String> getDistinctValues()
    {
        // findAny takes one row group that holds the column, and only that group's values are
        // used; with no such group the result is an empty set.
        return valueMappingSource.getRowGroups().stream().filter(csvRowGroup -> csvRowGroup.getFieldNames().contains(externalFieldId))
                .findAny().map(csvRowGroup -> Sets.newHashSet(csvRowGroup.getValuesMap().get(externalFieldId))).orElse(Sets.newHashSet());
    }

    @Nullable
    public String getJiraFieldId()
    {
        return null;
    }

    @Nullable
    public Collection<ValueMappingEntry> getTargetValues()
    {
        return null;
    }

    @Nonnull
    public Collection<ValueMappingEntry> getDefaultValues()
    {
        try
        {
            // Any failure while listing navigable fields is logged and yields an empty set instead
            // of an exception.
            return fieldManager.getAllAvailableNavigableFields().stream()
                    .map(field -> new ValueMappingEntry(field.getName(), field.getId()))
                    .collect(Collectors.toSet());
        }
        catch (Exception e)
        {
            logger.error("Error while retrieving default values", e);
        }

        return Collections.emptySet();
    }

    public boolean canBeBlank()
    {
        return false;
    }

    public boolean canBeImportedAsIs()
    {
        return true;
    }

    public boolean canBeCustom()
    {
        return false;
    }

    public boolean isMandatory()
    {
        return false;
    }
}
