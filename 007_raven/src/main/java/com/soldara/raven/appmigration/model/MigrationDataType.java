package com.soldara.raven.appmigration.model;

/**
 * A kind of exported migration data. The key names its files, labels and manifest entries.
 */
public enum MigrationDataType {
    SETTINGS("SETTINGS"),
    /**
     * The constant name and the key differ, and only the key appears in written names.
     */
    PARAM_TEST_LITS("PARAMETER_VALUES_LISTS"),
    TEST("TESTS"),
    DATASET("DATASETS"),
    DATASET_ROW("DATASET_ROWS"),
    TEST_RUN("TEST_RUNS"),
    ITERATIONS("ITERATIONS"),
    ITERATION_STEPS("ITERATION_STEPS"),
    TEST_RUN_ACTIVITY("TEST_RUN_ACTIVITY"),
    ISSUE_HISTORY("ISSUE_HISTORY"),
    ATTACHMENTS("ATTACHMENTS");

    private final String key;

    MigrationDataType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * A report message about one exported object of this type.
     */
    public String buildMessage(Object object, String message) {
        // With TEST and a MigrationTestRun this gives "TESTS (MigrationTestRun): message". With a
        // null object it gives "TESTS: message".
        String entity = object == null ? "" : " (" + object.getClass().getSimpleName() + ")";
        return key + entity + ": " + message;
    }
}
