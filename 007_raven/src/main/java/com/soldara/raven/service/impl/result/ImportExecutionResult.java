package com.soldara.raven.service.impl.result;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.SimpleWarningCollection;
import com.atlassian.jira.util.WarningCollection;
import com.soldara.raven.service.IssueOperationService;
import com.soldara.raven.service.ravenissueimport.importresultbeans.ExecutionImportResults;
import com.soldara.raven.service.ravenissueimport.importresultbeans.TestExecutionImportBean;
import com.soldara.raven.service.ravenissueimport.importresultbeans.TestImportError;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * The outcome of an import of execution results: either the errors that stopped it, or the test
 * execution with the tests and runs written, the issue updates queued after it and the messages met
 * on the way.
 */
public class ImportExecutionResult {
    private final ErrorCollection errorCollection;
    private final Issue testExecution;
    private final TestExecutionImportBean testExecutionImport;
    private final ExecutionImportResults testRunImport;
    private final IssueOperationService.IssueOperations issueOperations;
    private final List<String> infoMessages;

    /**
     * An import stopped by the given errors: nothing was written.
     */
    public ImportExecutionResult(ErrorCollection errorCollection) {
        // All import data stays null. The info messages are set to an empty list, so
        // getInfoMessages never returns null.
        this.errorCollection = errorCollection;
        this.testExecution = null;
        this.testExecutionImport = null;
        this.testRunImport = null;
        this.issueOperations = null;
        this.infoMessages = Collections.emptyList();
    }

    /**
     * An import that went through; the messages are those the import met without stopping.
     */
    public ImportExecutionResult(Issue testExecution, TestExecutionImportBean testExecutionImport,
            ExecutionImportResults testRunImport, IssueOperationService.IssueOperations issueOperations,
            List<String> infoMessages) {
        // An empty error collection, so hasErrors is false for an import that went through.
        this.errorCollection = new SimpleErrorCollection();
        this.testExecution = testExecution;
        this.testExecutionImport = testExecutionImport;
        this.testRunImport = testRunImport;
        this.issueOperations = issueOperations;
        // A null list of messages is replaced by an empty one, as in the failure constructor.
        this.infoMessages = infoMessages == null ? Collections.emptyList() : infoMessages;
    }

    public ErrorCollection getErrorCollection() {
        return errorCollection;
    }

    public boolean hasErrors() {
        return errorCollection.hasAnyErrors();
    }

    public boolean hasWarnings() {
        // Warnings come only from the run import, so a failed import never has any.
        return testRunImport != null && testRunImport.hasWarnings();
    }

    public WarningCollection getWarningCollection() {
        // A fresh empty collection rather than null when there was no run import.
        return testRunImport == null ? new SimpleWarningCollection() : testRunImport.getWarningCollection();
    }

    public Issue getTestExecution() {
        return testExecution;
    }

    public Optional<TestExecutionImportBean> getTestExecutionImport() {
        return Optional.ofNullable(testExecutionImport);
    }

    public ExecutionImportResults getTestRunImport() {
        return testRunImport;
    }

    public List<String> getInfoMessages() {
        return infoMessages;
    }

    /**
     * The errors of the tests that could not be imported, gathered in one result; empty when the
     * import wrote no tests.
     */
    public Optional<IssueOperationService.OperationResult> getTestImportResult() {
        // A failed import wrote no tests, so there is nothing to gather.
        if (testExecutionImport == null) {
            return Optional.empty();
        }
        ErrorCollection testErrors = new SimpleErrorCollection();
        for (TestImportError error : testExecutionImport.getError()) {
            // A message gets its test key as a prefix when there is one: key TEST-1 with message
            // "bad step" gives "TEST-1: bad step". Without a key, the message keeps its text.
            String prefix = error.getTestKey() == null ? "" : error.getTestKey() + ": ";
            error.getErrors().forEach(message -> testErrors.addErrorMessage(prefix + message));
        }
        // The result carries no issue, only the gathered errors. It is present even when no test
        // failed, and then holds an empty collection.
        return Optional.of(new IssueOperationService.OperationResult(null, testErrors));
    }
}
