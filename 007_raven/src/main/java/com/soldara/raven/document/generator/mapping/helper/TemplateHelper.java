package com.soldara.raven.document.generator.mapping.helper;

import com.soldara.raven.document.generator.mapping.MappingField;

import java.util.List;
import java.util.Set;

/**
 * Interface that defines methods in order to help get a standardized view (regarding depth, nested fields, etc) of the
 * needed data.
 */
public interface TemplateHelper {

    /**
     * Uses the provided list of {@link String} with the fields, and organizes them in order to be used by the fields'
     * parsers.
     *
     * @param fields the list of fields
     * @return the set of fields with a better indexing structure
     */
    Set<MappingField> normalizeFields(List<String> fields);
}
