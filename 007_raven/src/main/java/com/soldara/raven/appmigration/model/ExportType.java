package com.soldara.raven.appmigration.model;

import com.soldara.raven.service.CloudMigrationService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * The migration services in the order they export, each with the data types it writes.
 */
public enum ExportType {
    /**
     * values() returns the constants in this order. For ofClass to find a constant, its
     * serviceName must equal the simple class name of its service.
     */
    SETTINGS("SettingsMigrationService", MigrationDataType.SETTINGS),
    PARAMETER_VALUES_LIST("ParamListMigrationService", MigrationDataType.PARAM_TEST_LITS),
    TEST("TestMigrationService", MigrationDataType.TEST),
    /**
     * The only type that writes two data types.
     */
    DATASET("DatasetMigrationService", MigrationDataType.DATASET, MigrationDataType.DATASET_ROW),
    TEST_RUN("TestRunMigrationService", MigrationDataType.TEST_RUN),
    TEST_RUN_ITERATIONS("TestRunIterationMigrationService", MigrationDataType.ITERATIONS),
    TEST_RUN_ITERATION_STEPS("IterationStepMigrationService", MigrationDataType.ITERATION_STEPS),
    TEST_RUN_ACTIVITY("TestRunActivityMigrationService", MigrationDataType.TEST_RUN_ACTIVITY),
    ISSUE_HISTORY("IssueHistoryMigrationService", MigrationDataType.ISSUE_HISTORY),
    ATTACHMENT("AttachmentMigrationService", MigrationDataType.ATTACHMENTS);

    private final String serviceName;
    private final List<MigrationDataType> dataTypes;

    ExportType(String serviceName, MigrationDataType... dataTypes) {
        this.serviceName = serviceName;
        this.dataTypes = Collections.unmodifiableList(Arrays.asList(dataTypes));
    }

    public List<MigrationDataType> getDataTypes() {
        return dataTypes;
    }

    /**
     * The export type of the given migration service, by its class name.
     */
    public static Optional<ExportType> ofClass(CloudMigrationService service) {
        // Matches on the simple class name. A subclass or proxy with another name, or a renamed
        // service, gives an empty result rather than an error.
        return Arrays.stream(values())
                .filter(type -> type.serviceName.equals(service.getClass().getSimpleName()))
                .findFirst();
    }
}
