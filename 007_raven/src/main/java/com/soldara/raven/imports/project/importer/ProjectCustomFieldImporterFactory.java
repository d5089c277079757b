package com.soldara.raven.imports.project.importer;

import com.atlassian.jira.imports.project.customfield.ProjectCustomFieldImporter;

/**
 * Project importers of Raven's calculated custom fields. Their values are worked out from Raven's
 * own data, which the Active Objects handlers import, so the stored field values are not mapped.
 */
public final class ProjectCustomFieldImporterFactory {

    private ProjectCustomFieldImporterFactory() {
    }

    /**
     * Each call gives a new importer.
     */
    public static ProjectCustomFieldImporter create() {
        return new CalculatedFieldImporter();
    }

    /**
     * Declares no members, so every method comes from the interface's defaults.
     */
    private static final class CalculatedFieldImporter implements ProjectCustomFieldImporter {
    }
}
