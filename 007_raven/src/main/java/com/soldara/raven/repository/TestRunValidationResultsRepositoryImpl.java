package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.TestRunValidationResult;

import java.util.Arrays;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class TestRunValidationResultsRepositoryImpl implements TestRunValidationResultsRepository {

    /**
     * Outcome of the validation of a test run, stored by its code.
     */
    public enum ValidationStatus {
        /**
         * These codes are what the STATUS column holds. Changing a code changes the meaning of
         * rows already stored.
         */
        VALID(0),
        INVALID(1);

        private final int value;

        ValidationStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Gives empty for a code that is not defined here, instead of throwing. This overloads the
         * enum's own valueOf(String).
         */
        public static Optional<ValidationStatus> valueOf(int value) {
            return Arrays.stream(values()).filter(status -> status.value == value).findFirst();
        }
    }

    private final ActiveObjects activeObjects;

    public TestRunValidationResultsRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public void updateResult(int testRunId, ValidationStatus status, String data) {
        TestRunValidationResult[] results = activeObjects.find(TestRunValidationResult.class,
                Query.select().where("TEST_RUN_ID = ?", testRunId));
        // No row yet for the run: a single row is created with the run, status code and data.
        if (results.length == 0) {
            activeObjects.create(TestRunValidationResult.class, new DBParam("TEST_RUN_ID", testRunId),
                    new DBParam("STATUS", status.getValue()), new DBParam("DATA", data));
            return;
        }
        // Every row found for the run gets the same status and data, so none keeps an older
        // result.
        for (TestRunValidationResult result : results) {
            result.setStatus(status.getValue());
            result.setData(data);
            result.save();
        }
    }
}
