// Stand-in for the Structure for Jira plug-in API (com.almworks.jira.structure).
package com.almworks.jira.structure.api.generator;

import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.util.RecordingItemChangeFilter;
import com.almworks.jira.structure.api.row.StructureRow;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

/**
 * Makes part of a structure from its saved parameters.
 */
public interface StructureGenerator {

    void addParametersForSummary(Map<String, Object> savedParameters, Map<String, Object> summaryParameters);

    void addParametersToForm(Map<String, Object> savedParameters, Map<String, Object> formParameters)
            throws GeneratorUnavailableException;

    Map<String, Object> buildParametersFromForm(Map<String, Object> parameters, ErrorCollection errors)
            throws GeneratorUnavailableException;

    /**
     * The context of one generation.
     */
    interface GenerationContext {

        void addItemChangeFilter(RecordingItemChangeFilter filter);
    }

    /**
     * A generator that adds rows under the rows already in the structure.
     */
    interface Extender extends StructureGenerator {

        ExtenderFunction getExtenderFunction(Map<String, Object> parameters, GenerationContext context);

        ActionHandler.ExtenderActionHandler createActionHandler(Map<String, Object> parameters);

        /**
         * Adds the rows under a row.
         */
        interface ExtenderFunction {

            boolean isApplicableTo(StructureRow row);

            void extend(StructureRow parentRow, ItemForestBuilder forestBuilder);
        }
    }
}
