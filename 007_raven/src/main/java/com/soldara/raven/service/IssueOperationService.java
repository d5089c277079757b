package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.service.ravenissueimport.importresultbeans.TestExecutionImportBean;

import java.util.Collections;
import java.util.List;

/**
 * Issue updates that follow an import of execution results: prepared with the import, run afterwards.
 */
@RavenComponent
public interface IssueOperationService {

    /**
     * One update of one issue.
     */
    interface IssueOperation {
        /**
         * The issue this operation updates.
         */
        Issue getIssue();
    }

    /**
     * The updates prepared for one import.
     */
    final class IssueOperations {
        private final List<IssueOperation> operations;

        public IssueOperations(List<IssueOperation> operations) {
            // A null list becomes an empty one, so getOperations never returns null and callers
            // can loop without a check.
            this.operations = operations == null ? Collections.emptyList() : operations;
        }

        public List<IssueOperation> getOperations() {
            // The list as passed in, not a copy: later changes to the caller's list show here. The
            // empty default cannot be changed.
            return operations;
        }
    }

    /**
     * The outcome of an update: the errors it met, if any.
     */
    final class OperationResult {
        private final IssueOperation operation;
        private final ErrorCollection errorCollection;

        public OperationResult(IssueOperation operation, ErrorCollection errorCollection) {
            this.operation = operation;
            this.errorCollection = errorCollection;
        }

        public IssueOperation getOperation() {
            return operation;
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }
    }

    /**
     * Only prepares; nothing is updated until each operation is passed to executeOperation.
     */
    IssueOperations prepareOperations(TestExecutionImportBean importedTests);

    /**
     * Runs one operation; the result pairs it with the errors it met.
     */
    OperationResult executeOperation(IssueOperation operation);

    /**
     * Sets the summary of the issue; returns the errors of the update.
     */
    ErrorCollection updateSummary(Issue issue, String summary);
}
