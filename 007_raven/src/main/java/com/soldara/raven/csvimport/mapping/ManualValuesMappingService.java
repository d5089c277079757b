package com.soldara.raven.csvimport.mapping;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.csvimport.CsvImportConfig;

import java.util.Map;

/**
 * The values typed on the value mappings step of the file import for the distinct values of the
 * columns chosen for value mapping.
 */
@RavenComponent
public interface ManualValuesMappingService {

    /**
     * The typed values of the request, by the id the import config gave to their column and raw
     * value (the form fields are named "value_" followed by that id).
     */
    Map<Integer, String> resolveManualValues(Map<String, ?> parameters);

    /**
     * Puts each typed value in place of its raw value in the rows of the import and in the steps
     * read from them.
     */
    void applyManualValues(CsvImportConfig config, Map<Integer, String> manualValues);
}
