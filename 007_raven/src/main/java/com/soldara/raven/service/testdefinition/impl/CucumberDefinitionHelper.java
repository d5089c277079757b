package com.soldara.raven.service.testdefinition.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.model.testversion.CucumberDefinition;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.repository.testdefinition.CucumberDefinitionRepository;
import com.soldara.raven.service.IssueIndexService;
import com.soldara.raven.service.ScenarioTypeManager;
import com.soldara.raven.service.testdefinition.CucumberDefinitionManager;
import com.soldara.raven.service.testdefinition.CucumberDefinitionService;
import com.soldara.raven.service.testdefinition.TestTypeDefinition;
import com.soldara.raven.util.OperationResult;

import org.apache.commons.lang3.StringUtils;

/**
 * Cucumber-test implementation of TestTypeDefinition. The scenario of each version is stored by
 * CucumberDefinitionRepository and mirrored into the issue's custom fields.
 */
public class CucumberDefinitionHelper implements TestTypeDefinition {

    private final CucumberDefinitionService definitionService;
    private final CucumberDefinitionManager definitionManager;
    private final CucumberDefinitionRepository definitionRepository;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    private final IssueIndexService issueIndexService;
    private final DatasetService datasetService;
    private final ScenarioTypeManager scenarioTypeManager;

    public CucumberDefinitionHelper(CucumberDefinitionService definitionService,
                                    CucumberDefinitionManager definitionManager,
                                    CucumberDefinitionRepository definitionRepository,
                                    RavenCustomFieldValueProvider customFieldValueProvider,
                                    IssueIndexService issueIndexService,
                                    DatasetService datasetService,
                                    ScenarioTypeManager scenarioTypeManager) {
        this.definitionService = definitionService;
        this.definitionManager = definitionManager;
        this.definitionRepository = definitionRepository;
        this.customFieldValueProvider = customFieldValueProvider;
        this.issueIndexService = issueIndexService;
        this.datasetService = datasetService;
        this.scenarioTypeManager = scenarioTypeManager;
    }

    /**
     * The scenario is copied first, then the datasets. A failed scenario copy returns before any
     * dataset is touched, but a dataset failure leaves the scenario already copied.
     */
    @Override
    public OperationResult<String> copyDefinition(final long fromProjectId, final int fromVersionId,
                                                  final int toVersionId) {
        final OperationResult<String> operationResult = definitionService.copyDefinition(fromProjectId, fromVersionId, toVersionId);
        if (operationResult.failed()) {
            return operationResult;
        }

        // Both keys use fromProjectId as entity id and differ only in the version, so datasets
        // move between versions of the same entity.
        final ErrorCollection errorCollection = datasetService.importDatasetBetween(
                DatasetKey.of(fromProjectId, DatasetEntityType.TEST, (long) fromVersionId),
                DatasetKey.of(fromProjectId, DatasetEntityType.TEST, (long) toVersionId));
        if (errorCollection.hasAnyErrors()) {
            return OperationResult.fail(errorCollection.getErrorMessages());
        }

        // Success carries an empty message.
        return OperationResult.success("");
    }

    @Override
    public void restoreDefinition(final Issue issue, final int versionId, final Option valueCustomField) {
        // A version without a stored scenario writes null, which clears the steps field.
        String value = definitionRepository.findByTestVersionId(versionId)
                .map(CucumberDefinition::getValue)
                .orElse(null);
        // The path is cleared and the steps and test type are written before the automated type is
        // recomputed and the issue reindexed, so the index sees the final field values.
        customFieldValueProvider.setTestPath(issue, null);
        customFieldValueProvider.setTestSteps(issue, value);
        customFieldValueProvider.setTestType(issue, valueCustomField);
        definitionManager.updateAutomatedTestType(issue, versionId);
        issueIndexService.reindex(issue, false, false);
    }

    @Override
    public void deleteDefinition(final Issue issue, final int versionId) {
        // The issue is not used here; the version id alone selects what is removed.
        definitionRepository.deleteByVersionId(versionId);
    }

    @Override
    public void persistCustomFieldValue(final Issue issue, final int versionId) {
        String value = customFieldValueProvider.getTestSteps(issue);
        // The field is copied into the repository at most once per version: a stored scenario is
        // never overwritten, and a blank field creates nothing.
        if (StringUtils.isNotBlank(value) && !definitionRepository.findByTestVersionId(versionId).isPresent()) {
            // The scenario type name comes from the issue's current type.
            definitionRepository.create(issue.getId(), scenarioTypeManager.resolveIssueType(issue).getName(), value, versionId);
        }
    }
}
