/*
 * Finds or creates the Test Execution issue for an import request and can then rename it.
 * buildCreationResult uses the issue named by the request's key when one is found, and otherwise
 * creates one from the request's execution data. assembleTestExecution then updates the summary
 * only for a valid result and a non-blank name.
 */
package com.soldara.raven.service.executionresult.assembler.impl;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.rest.api.v1.imports.beans.IssueCreationResult;
import com.soldara.raven.rest.api.v1.imports.beans.ImportRequest;
import com.soldara.raven.service.IssueCreatorService;
import com.soldara.raven.service.IssueOperationService;
import com.soldara.raven.service.executionresult.assembler.TestExecutionAssemblerService;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class TestExecutionAssemblerServiceImpl implements TestExecutionAssemblerService {

    private final IssueCreatorService issueCreatorService;
    private final IssueOperationService issueOperationService;
    private final IssueManager issueManager;

    public TestExecutionAssemblerServiceImpl(final IssueCreatorService issueCreatorService,
                                             final IssueOperationService issueOperationService,
                                             final IssueManager issueManager) {
        this.issueCreatorService = issueCreatorService;
        this.issueOperationService = issueOperationService;
        this.issueManager = issueManager;
    }

    /**
     * Returns the creation result even when renaming fails. In that case the issue still exists,
     * and the result carries the extra errors.
     */
    @Override
    public IssueCreationResult assembleTestExecution(final ImportRequest importRequest,
                                                          final @Nullable String testExecutionName) {
        final IssueCreationResult executionCreationResult = buildCreationResult(importRequest);

        // Only update the summary if a name was specified
        if (executionCreationResult.isValid() && StringUtils.isNotBlank(testExecutionName)) {
            // Update the Summary field
            final ErrorCollection ec = issueOperationService.updateSummary(executionCreationResult.getIssue(), testExecutionName);
            // Errors from the summary update are merged into the result's own collection, so the
            // caller sees them there.
            executionCreationResult.getErrorCollection().addErrorCollection(ec);
        }
        return executionCreationResult;
    }

    private IssueCreationResult buildCreationResult(final ImportRequest testExecutionInfo) {
        // A key that finds no issue is handled like no key at all: the Test Execution is created
        // from the request's data.
        return Optional.ofNullable(testExecutionInfo.getTestExecutionKey())
                .map(issueManager::getIssueObject)
                .map(testExecution -> IssueCreationResult.withIssue(testExecution, testExecutionInfo.getTestExecutionData()))
                .orElseGet(() -> issueCreatorService.createIssue(testExecutionInfo.getTestExecutionData()));
    }
}
