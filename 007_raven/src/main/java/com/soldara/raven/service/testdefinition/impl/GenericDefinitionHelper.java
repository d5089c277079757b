/*
 * Hooks for generic tests, whose definition is one text value stored per test version and mirrored
 * into the issue's test path field. A copy chains the definition service's copy with a dataset
 * import between the two versions. A restore reads a version's stored value back into the issue
 * fields and reindexes. A persist goes the other way, storing the issue's current test path as a
 * version's definition.
 */
package com.soldara.raven.service.testdefinition.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.model.testversion.GenericDefinition;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.repository.testdefinition.GenericDefinitionRepository;
import com.soldara.raven.service.IssueIndexService;
import com.soldara.raven.service.testdefinition.GenericDefinitionService;
import com.soldara.raven.service.testdefinition.TestTypeDefinition;
import com.soldara.raven.util.OperationResult;

import org.apache.commons.lang3.StringUtils;

public class GenericDefinitionHelper implements TestTypeDefinition {

    private final GenericDefinitionService definitionService;
    private final GenericDefinitionRepository definitionRepository;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    private final IssueIndexService issueIndexService;
    private final DatasetService datasetService;

    public GenericDefinitionHelper(GenericDefinitionService definitionService,
                                   GenericDefinitionRepository definitionRepository,
                                   RavenCustomFieldValueProvider customFieldValueProvider,
                                   IssueIndexService issueIndexService,
                                   DatasetService datasetService) {
        this.definitionService = definitionService;
        this.definitionRepository = definitionRepository;
        this.customFieldValueProvider = customFieldValueProvider;
        this.issueIndexService = issueIndexService;
        this.datasetService = datasetService;
    }

    @Override
    public OperationResult<String> copyDefinition(final long fromProjectId, final int fromVersionId,
                                                  final int toVersionId) {
        // The service result is mapped to an empty-string success so that every exit returns
        // OperationResult<String>; a failure returns here, before any dataset is touched.
        final OperationResult<String> operationResult = definitionService.copyDefinition(fromProjectId, fromVersionId, toVersionId).flatMap(__ -> OperationResult.success(""));
        if (operationResult.failed()) {
            return operationResult;
        }

        // The version's dataset is copied along with its definition
        final ErrorCollection errorCollection = datasetService.importDatasetBetween(
                DatasetKey.of(fromProjectId, DatasetEntityType.TEST, (long) fromVersionId),
                DatasetKey.of(fromProjectId, DatasetEntityType.TEST, (long) toVersionId));
        // Both dataset keys use fromProjectId and the TEST entity type and differ only in version
        // id. Any dataset error fails the call with all its messages, although the definition copy
        // has already been made by then.
        if (errorCollection.hasAnyErrors()) {
            return OperationResult.fail(errorCollection.getErrorMessages());
        }

        return OperationResult.success("");
    }

    /**
     * Puts the issue fields into the generic state of a version. The test path gets the stored
     * value, or null when the version has none. Steps and automated test type are cleared, and the
     * test type is set to the given option. The reindex follows the writes so that it sees the new
     * values.
     */
    @Override
    public void restoreDefinition(final Issue issue, final int versionId, final Option valueCustomField) {
        String value = definitionRepository.findByVersionId(versionId)
                .map(GenericDefinition::getValue)
                .orElse(null);
        customFieldValueProvider.setTestPath(issue, value);
        customFieldValueProvider.setTestSteps(issue, (String)null);
        customFieldValueProvider.setAutomatedTestType(issue, (Long)null);
        customFieldValueProvider.setTestType(issue, valueCustomField);
        issueIndexService.reindex(issue, false, false);
    }

    /**
     * Removes only the stored definition row; the issue's custom fields keep their values.
     */
    @Override
    public void deleteDefinition(final Issue issue, final int versionId) {
        definitionRepository.deleteByVersionId(versionId);
    }

    /**
     * Null, empty or whitespace-only test paths are not stored, so a path of spaces creates no
     * row. Any other value is passed to create without looking for an existing row for the
     * version.
     */
    @Override
    public void persistCustomFieldValue(final Issue issue, final int versionId) {
        String value = customFieldValueProvider.getTestPath(issue);
        if (StringUtils.isNotBlank(value)) {
            definitionRepository.create(issue.getId(), value, versionId);
        }
    }
}
