package com.soldara.raven.service.ravenissueimport.importresultbeans;

import com.atlassian.jira.util.SimpleWarningCollection;
import com.atlassian.jira.util.WarningCollection;
import com.soldara.raven.model.TestRunAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The test runs written by an execution import.
 */
public class ExecutionImportResults {
    /**
     * Results keep the order they were added in, and every getter below keeps that order.
     */
    private final List<TestRunImportResult> testRunImportResults = new ArrayList<>();

    public void addResult(TestRunImportResult result) {
        testRunImportResults.add(result);
    }

    public List<TestRunImportResult> getTestRunImportResults() {
        // This is a read-only view: callers see later additions but cannot change the list.
        return Collections.unmodifiableList(testRunImportResults);
    }

    public List<TestRunAdapter> getTestRunAdapters() {
        return testRunImportResults.stream().map(TestRunImportResult::getTestRunAdapter).collect(Collectors.toList());
    }

    public boolean hasWarnings() {
        return testRunImportResults.stream().anyMatch(TestRunImportResult::hasWarnings);
    }

    /**
     * All warnings of all runs in one collection.
     */
    public WarningCollection getWarningCollection() {
        // A new collection is built on each call, so adding to it does not change the collections
        // of the runs.
        WarningCollection warnings = new SimpleWarningCollection();
        testRunImportResults.forEach(r -> r.getWarningCollection().getWarnings().forEach(warnings::addWarning));
        return warnings;
    }
}
