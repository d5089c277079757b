package com.soldara.raven.stepimport;

/**
 * The file formats test steps can be imported from, each with its parser.
 */
public enum ImportFormat {
    /**
     * A JSON array of steps as the REST API writes them: "fields" by field name and "attachments".
     */
    JSON(new JsonTestStepParser());

    /**
     * One parser per constant, shared by every import; the parser keeps no state between calls.
     */
    private final JsonTestStepParser parser;

    ImportFormat(JsonTestStepParser parser) {
        this.parser = parser;
    }

    /**
     * Reads the steps of the bean's file; problems are kept in the outcome's result.
     */
    public TestStepImportResult.Outcome parse(TestStepImporterParserBean bean) {
        // The steps come back even when there are errors; the outcome's isValid says whether to
        // use them.
        return parser.parse(bean);
    }
}
