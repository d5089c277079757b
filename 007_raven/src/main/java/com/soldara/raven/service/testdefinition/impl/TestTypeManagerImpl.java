package com.soldara.raven.service.testdefinition.impl;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.service.customtesttype.CustomTestTypeManager;
import com.soldara.raven.service.testdefinition.TestTypeDefinition;
import com.soldara.raven.service.testdefinition.TestTypeManager;
import com.soldara.raven.service.testversion.TestVersionManager;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the definition of a test type option from the option's kind: steps (manual), Gherkin (Cucumber)
 * or unstructured (generic).
 */
public class TestTypeManagerImpl implements TestTypeManager {
    private static final Logger logger = LoggerFactory.getLogger(TestTypeManagerImpl.class);

    private final CustomTestTypeManager customTestTypeManager;
    private final TestVersionManager testVersionManager;
    private final ManualDefinitionHelper manualDefinitionHelper;
    private final CucumberDefinitionHelper cucumberDefinitionHelper;
    private final GenericDefinitionHelper genericDefinitionHelper;

    public TestTypeManagerImpl(CustomTestTypeManager customTestTypeManager, TestVersionManager testVersionManager,
                               ManualDefinitionHelper manualDefinitionHelper,
                               CucumberDefinitionHelper cucumberDefinitionHelper,
                               GenericDefinitionHelper genericDefinitionHelper) {
        this.customTestTypeManager = customTestTypeManager;
        this.testVersionManager = testVersionManager;
        this.manualDefinitionHelper = manualDefinitionHelper;
        this.cucumberDefinitionHelper = cucumberDefinitionHelper;
        this.genericDefinitionHelper = genericDefinitionHelper;
    }

    @Override
    public void setTestType(Issue issue, int versionId, Long testTypeOptionId) {
        // updateTestType returns empty when the version is missing, deleted or belongs to another
        // issue. The caller only gets this warning and no error.
        if (!testVersionManager.updateTestType(issue, versionId, testTypeOptionId).isPresent()) {
            // The issue may be null here, because updateTestType then skips the owner check, so
            // the key is read only when there is an issue.
            logger.warn("Test version {} of issue {} not found: test type not set", versionId, issue == null ? null : issue.getKey());
        }
    }

    @Override
    public Optional<TestTypeDefinition> findDefinition(Long testTypeOptionId) {
        // A null option id returns empty without asking the custom test type manager.
        if (testTypeOptionId == null) {
            return Optional.empty();
        }
        // Returns empty when the option's kind cannot be resolved or is none of the three. The
        // same helper instance is returned on every call.
        return customTestTypeManager.resolveKind(testTypeOptionId).flatMap(kind -> {
            switch (kind) {
                case STEPS:
                    return Optional.<TestTypeDefinition>of(manualDefinitionHelper);
                case GHERKIN:
                    return Optional.<TestTypeDefinition>of(cucumberDefinitionHelper);
                case UNSTRUCTURED:
                    return Optional.<TestTypeDefinition>of(genericDefinitionHelper);
                default:
                    return Optional.empty();
            }
        });
    }
}
