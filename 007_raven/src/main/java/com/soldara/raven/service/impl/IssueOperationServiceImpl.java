package com.soldara.raven.service.impl;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.soldara.raven.service.IssueIndexService;
import com.soldara.raven.service.IssueOperationService;
import com.soldara.raven.service.ravenissueimport.importresultbeans.TestExecutionImportBean;
import com.soldara.raven.service.ravenissueimport.importresultbeans.TestIssueImportResult;
import com.soldara.raven.util.UserUtil;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * After an import, each test that was imported with success is indexed again, so that searches on its test run
 * status see the runs the import wrote. The operations run after the import has returned.
 */
public class IssueOperationServiceImpl implements IssueOperationService {

    private static final Logger LOG = LoggerFactory.getLogger(IssueOperationServiceImpl.class);

    private final IssueManager issueManager;
    private final IssueService issueService;
    private final IssueIndexService issueIndexService;

    public IssueOperationServiceImpl(final IssueManager issueManager, final IssueService issueService,
                                     final IssueIndexService issueIndexService) {
        this.issueManager = issueManager;
        this.issueService = issueService;
        this.issueIndexService = issueIndexService;
    }

    @Override
    public IssueOperations prepareOperations(final TestExecutionImportBean importedTests) {
        // No import means no operations: IssueOperations gets null here, not an empty list.
        if (importedTests == null) {
            return new IssueOperations(null);
        }
        // Tests that failed to import, or whose issue is gone, get no operation.
        List<IssueOperation> operations = importedTests.getSuccess().stream()
                .map(TestIssueImportResult::getKey)
                .filter(Objects::nonNull)
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .map(ReindexOperation::new)
                .collect(Collectors.toList());
        return new IssueOperations(operations);
    }

    @Override
    public OperationResult executeOperation(final IssueOperation operation) {
        ErrorCollection errors = new SimpleErrorCollection();
        Issue issue = operation.getIssue();
        // A failed reindex is logged and returned as an error of this one operation instead of
        // being thrown, so the result is returned for every operation.
        try {
            issueIndexService.reindexIssue(issue, false, false);
        } catch (RuntimeException e) {
            LOG.error("Could not index issue {} after the import", issue.getKey(), e);
            errors.addErrorMessage(e.getMessage());
        }
        return new OperationResult(operation, errors);
    }

    @Override
    public ErrorCollection updateSummary(final Issue issue, final String summary) {
        // The summary is changed as the logged-in user, with only the summary set in the input
        // parameters.
        ApplicationUser user = UserUtil.getLoggedInUser();
        IssueInputParameters parameters = issueService.newIssueInputParameters();
        parameters.setSummary(summary);
        IssueService.UpdateValidationResult validation = issueService.validateUpdate(user, issue.getId(), parameters);
        // Nothing is updated when validation fails; the validation errors are returned instead.
        if (!validation.isValid()) {
            return validation.getErrorCollection();
        }
        IssueService.IssueResult result = issueService.update(user, validation);
        // On a valid update the caller gets the update's own errors.
        return result.getErrorCollection();
    }

    /**
     * Indexes one issue again.
     */
    private static final class ReindexOperation implements IssueOperation {
        /**
         * Holds only the issue; reindexing is done by executeOperation, not by the operation.
         */
        private final Issue issue;

        private ReindexOperation(final Issue issue) {
            this.issue = issue;
        }

        @Override
        public Issue getIssue() {
            return issue;
        }
    }
}
