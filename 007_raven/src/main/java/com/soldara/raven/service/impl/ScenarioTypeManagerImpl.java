/*
 * Classifies a test as a plain scenario or a scenario outline. A stored dataset for the test and
 * version takes precedence, and its iteration count decides the type. Without a dataset, the
 * Gherkin text of the test's cucumber definition is parsed, and any examples the GherkinManager
 * finds make it an outline. Issues that are not tests are reported as UNKNOWN.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.gherkin.GherkinManager;
import com.soldara.raven.model.ScenarioType;
import com.soldara.raven.model.testversion.CucumberDefinition;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.repository.parameterizedtests.EntityDatasetRepository;
import com.soldara.raven.repository.testdefinition.CucumberDefinitionRepository;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.ScenarioTypeManager;
import com.soldara.raven.service.testversion.TestVersionManager;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class ScenarioTypeManagerImpl implements ScenarioTypeManager {
    private final TestVersionManager testVersionManager;
    private final CucumberDefinitionRepository cucumberDefinitionRepository;
    private final EntityDatasetRepository entityDatasetRepository;
    private final GherkinManager gherkinManager;
    private final RavenIssueTypeService issueTypeService;

    public ScenarioTypeManagerImpl(TestVersionManager testVersionManager,
                                   CucumberDefinitionRepository cucumberDefinitionRepository,
                                   EntityDatasetRepository entityDatasetRepository,
                                   GherkinManager gherkinManager, RavenIssueTypeService issueTypeService) {
        this.testVersionManager = testVersionManager;
        this.cucumberDefinitionRepository = cucumberDefinitionRepository;
        this.entityDatasetRepository = entityDatasetRepository;
        this.gherkinManager = gherkinManager;
        this.issueTypeService = issueTypeService;
    }

    @Override
    public ScenarioType resolveIssueType(Issue issue) {
        // Checked first, so non-test issues never reach the version, dataset or definition
        // lookups.
        if (!issueTypeService.isTest(issue)) {
            return ScenarioType.UNKNOWN;
        }
        // This one version id keys both the dataset lookup and the fallback definition lookup.
        Integer currentTestVersionId = testVersionManager.getCurrentTestVersionId(issue.getId());
        return findDatasetType(DatasetKey.of(issue.getId(), DatasetEntityType.TEST, Long.valueOf(currentTestVersionId)))
                .orElseGet(() -> resolveTypeById(currentTestVersionId));
    }

    @Override
    public ScenarioType resolveDefinitionType(CucumberDefinition cucumberDefinition) {
        // Same precedence as resolveIssueType, but the dataset key uses the definition's own
        // entity id and test version, and the fallback parses the definition already in hand
        // instead of loading one from the repository.
        return findDatasetType(DatasetKey.of(cucumberDefinition.getEntityId(), DatasetEntityType.TEST, Long.valueOf(cucumberDefinition.getTestVersion().getID())))
                .orElseGet(() -> resolveDefinitionValueType(cucumberDefinition));
    }

    @NotNull
    private Optional<ScenarioType> findDatasetType(DatasetKey datasetKey) {
        return entityDatasetRepository.findDatasetSize(datasetKey)
                .map(x -> x.getIterationSize() > 1 ? ScenarioType.SCENARIO_OUTLINE : ScenarioType.SCENARIO);
    }

    @Override
    public ScenarioType resolveIssueTypeForIterations(Issue issue, Integer testVersionId) {
        return findDatasetType(DatasetKey.of(issue.getId(), DatasetEntityType.TEST, Long.valueOf(testVersionId)))
                .orElseGet(() -> resolveTypeById(testVersionId));
    }

    private ScenarioType resolveDefinitionValueType(CucumberDefinition cucumberDefinition) {
        // A definition whose value is null maps to SCENARIO.
        return Optional.of(cucumberDefinition)
                .map(CucumberDefinition::getValue)
                .map(this::resolveTextType)
                .orElse(ScenarioType.SCENARIO);
    }

    @Override
    public ScenarioType resolveTextType(String text) {
        // Optional.of rejects null, so text must be non-null; a null or empty result from
        // getExamples gives SCENARIO, and one or more examples give SCENARIO_OUTLINE.
        return Optional.of(text)
                .map(gherkinManager::getExamples)
                .filter(x -> x.size() > 0)
                .map(x -> ScenarioType.SCENARIO_OUTLINE)
                .orElse(ScenarioType.SCENARIO);
    }

    private ScenarioType resolveTypeById(Integer testVersionId) {
        // When no definition exists for the version, or its value is null, the test is treated as
        // a plain SCENARIO.
        return cucumberDefinitionRepository.findByTestVersionId(testVersionId)
                .map(CucumberDefinition::getValue)
                .map(this::resolveTextType)
                .orElse(ScenarioType.SCENARIO);
    }
}
