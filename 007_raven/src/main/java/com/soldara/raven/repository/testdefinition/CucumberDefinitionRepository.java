package com.soldara.raven.repository.testdefinition;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.testversion.CucumberDefinition;

import java.util.Optional;

/**
 * The Cucumber scenario of each test version.
 */
@RavenComponent
public interface CucumberDefinitionRepository {

    /**
     * The definition is stored under both the test issue id and the test version id.
     */
    CucumberDefinition create(long issueId, String type, String value, Integer testVersionId);

    Optional<CucumberDefinition> findByTestVersionId(Integer testVersionId);

    Optional<CucumberDefinition> update(CucumberDefinition definition, String value);

    void deleteByVersionId(int testVersionId);

    /**
     * Removes the definitions of every version of the test, not only one version.
     */
    void deleteByTestId(long issueId);

    /**
     * Moves the definitions of the previous version to the new one.
     */
    void syncCucumber(int previousTestVersionId, int newTestVersionId);
}
