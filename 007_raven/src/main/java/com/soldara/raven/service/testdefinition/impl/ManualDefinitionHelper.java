package com.soldara.raven.service.testdefinition.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.service.IssueIndexService;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.TestStepManager;
import com.soldara.raven.service.testdefinition.TestTypeDefinition;
import com.soldara.raven.util.OperationResult;

/**
 * Manual-test implementation of TestTypeDefinition. The steps of each version are stored with the version,
 * so only the issue's test type fields are written when a version becomes the default.
 */
public class ManualDefinitionHelper implements TestTypeDefinition {

    private final RavenFieldService ravenFieldService;
    private final TestStepManager testStepManager;
    private final IssueManager issueManager;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    private final IssueIndexService issueIndexService;
    private final DatasetService datasetService;

    public ManualDefinitionHelper(RavenFieldService ravenFieldService, TestStepManager testStepManager,
                                  IssueManager issueManager, RavenCustomFieldValueProvider customFieldValueProvider,
                                  IssueIndexService issueIndexService, DatasetService datasetService) {
        this.ravenFieldService = ravenFieldService;
        this.testStepManager = testStepManager;
        this.issueManager = issueManager;
        this.customFieldValueProvider = customFieldValueProvider;
        this.issueIndexService = issueIndexService;
        this.datasetService = datasetService;
    }

    @Override
    public OperationResult<String> copyDefinition(final long fromProjectId, final int fromVersionId,
                                                  final int toVersionId) {
        // fromProjectId is looked up as an issue id, and the steps are copied between versions of
        // that issue.
        final Issue issue = issueManager.getIssueObject(fromProjectId);
        // Steps are copied before datasets; a failure here returns before any dataset is touched.
        final OperationResult<String> operationResult = ravenFieldService.copyStepsFromVersion(issue, fromVersionId, toVersionId);
        if (operationResult.failed()) {
            return operationResult;
        }

        // The keys differ only in the version id, so the dataset is copied between versions of the
        // same entity.
        final ErrorCollection errorCollection = datasetService.importDatasetBetween(
                DatasetKey.of(fromProjectId, DatasetEntityType.TEST, (long) fromVersionId),
                DatasetKey.of(fromProjectId, DatasetEntityType.TEST, (long) toVersionId));
        if (errorCollection.hasAnyErrors()) {
            return OperationResult.fail(errorCollection.getErrorMessages());
        }

        return OperationResult.success("");
    }

    @Override
    public void restoreDefinition(final Issue issue, final int versionId, final Option valueCustomField) {
        // Manual tests keep no path, steps text or automated type in these fields, so all three
        // are cleared before the test type is set and the issue reindexed.
        customFieldValueProvider.setTestPath(issue, null);
        customFieldValueProvider.setTestSteps(issue, (String) null);
        customFieldValueProvider.setAutomatedTestType(issue, (Long) null);
        customFieldValueProvider.setTestType(issue, valueCustomField);
        issueIndexService.reindex(issue, false, false);
    }

    @Override
    public void deleteDefinition(final Issue issue, final int versionId) {
        // Removes the steps stored for this version of the issue.
        testStepManager.deleteSteps(issue, versionId);
    }

    @Override
    public void persistCustomFieldValue(final Issue issue, final int versionId) {
        // The steps are stored per version when they are edited: no custom field holds them.
    }
}
