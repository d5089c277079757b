package com.soldara.raven.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.beans.testruninitalisation.TestCallValidationResult;
import com.soldara.raven.beans.testruninitalisation.TestCallValidationResult.FailingReason;
import com.soldara.raven.beans.testruninitalisation.TestRunValidationResults;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunValidationResult;
import com.soldara.raven.service.TestRunValidationResultsManager;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.apache.commons.lang3.StringUtils;

/**
 * Stores the test call validation result of a run as one entity: the status holds whether the run has
 * changes (1) or not (0), the data the name of the failing reason, empty for a success.
 */
public class TestRunValidationResultsManagerImpl implements TestRunValidationResultsManager {

    private final ActiveObjects activeObjects;

    public TestRunValidationResultsManagerImpl(final ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public TestRunValidationResults getResults(TestRun testRun) {
        final TestRunValidationResult[] stored = find(testRun);
        if (stored.length == 0) {
            return TestRunValidationResults.empty();
        }
        // Only the first stored row is read. A blank data means success; any other value must be
        // the exact name of a FailingReason constant, or valueOf throws.
        final String reason = stored[0].getData();
        final TestCallValidationResult result = StringUtils.isBlank(reason)
                ? TestCallValidationResult.success()
                : TestCallValidationResult.fail(FailingReason.valueOf(reason));
        result.setHasChanges(stored[0].getStatus() == 1);
        return TestRunValidationResults.of(result);
    }

    @Override
    public TestRunValidationResults getValidationResults(TestRun testRun) {
        return getResults(testRun);
    }

    @Override
    public void saveResults(TestRun testRun, TestRunValidationResults results) {
        final TestRunValidationResult[] stored = find(testRun);
        // Null or empty results remove the stored row instead of saving an empty one.
        if (results == null || results.isEmpty()) {
            activeObjects.delete(stored);
            return;
        }
        final TestCallValidationResult result = results.getTestCallValidationResult().get();
        // The enum name is stored so getResults can restore it with valueOf, so renaming a
        // constant breaks reading older rows.
        final String data = result.getFailReason().map(Enum::name).orElse("");
        final int status = result.hasChanges() ? 1 : 0;
        if (stored.length == 0) {
            activeObjects.create(TestRunValidationResult.class, new DBParam("TEST_RUN_ID", testRun.getID()),
                    new DBParam("STATUS", status), new DBParam("DATA", data));
            return;
        }
        // An existing row is updated in place, so a run keeps a single row.
        stored[0].setStatus(status);
        stored[0].setData(data);
        stored[0].save();
    }

    /**
     * There is one result per run, so a non-empty new result replaces the stored one.
     */
    @Override
    public void mergeResults(TestRun testRun, TestRunValidationResults results) {
        // Unlike saveResults, null or empty results leave the stored result untouched rather than
        // deleting it.
        if (results != null && !results.isEmpty()) {
            saveResults(testRun, results);
        }
    }

    private TestRunValidationResult[] find(TestRun testRun) {
        return activeObjects.find(TestRunValidationResult.class, Query.select().where("TEST_RUN_ID = ?", testRun.getID()));
    }
}
