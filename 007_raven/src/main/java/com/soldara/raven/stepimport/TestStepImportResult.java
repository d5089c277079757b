package com.soldara.raven.stepimport;

import com.soldara.raven.beans.InternalTestStepValueBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The problems found while reading a step import file, one message each.
 */
public class TestStepImportResult {

    /**
     * Messages are kept in the order the problems were found.
     */
    private final List<String> errorMessages = new ArrayList<>();

    /**
     * Only classes in this package add messages.
     */
    void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public List<String> getErrorMessages() {
        // A read-only view that shows messages added later.
        return Collections.unmodifiableList(errorMessages);
    }

    public boolean hasErrors() {
        return !errorMessages.isEmpty();
    }

    /**
     * A parsed file: the steps read from it and the problems found; the steps are only to be saved
     * when there are no problems.
     */
    public static class Outcome {

        private final TestStepImportResult result;
        private final List<InternalTestStepValueBean> steps;

        Outcome(TestStepImportResult result, List<InternalTestStepValueBean> steps) {
            this.result = result;
            // The steps are kept even when there are errors.
            this.steps = steps;
        }

        public boolean isValid() {
            // Valid exactly when no message was added.
            return !result.hasErrors();
        }

        public TestStepImportResult getResult() {
            return result;
        }

        /**
         * The steps in file order, without ids or indexes, so they are added after the test's
         * existing steps.
         */
        public List<InternalTestStepValueBean> getSteps() {
            return steps;
        }
    }
}
