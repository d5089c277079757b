package com.soldara.raven.repository.testdefinition.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.testversion.CucumberDefinition;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.repository.testdefinition.CucumberDefinitionRepository;

import java.util.Arrays;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Stores Cucumber definitions with Active Objects. Each row points at a test issue and a test
 * version.
 */
public class CucumberDefinitionRepositoryImpl implements CucumberDefinitionRepository {

    /**
     * The type of a definition whose scenario type is read from the issue.
     */
    public static final String ISSUE_ENTITY_TYPE = "ISSUE";

    private final ActiveObjects activeObjects;

    public CucumberDefinitionRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public CucumberDefinition create(long issueId, String type, String value, Integer testVersionId) {
        return activeObjects.create(CucumberDefinition.class, new DBParam("ENTITY_ID", issueId),
                new DBParam("TYPE", type), new DBParam("VALUE", value), new DBParam("TEST_VERSION_ID", testVersionId));
    }

    @Override
    public Optional<CucumberDefinition> findByTestVersionId(Integer testVersionId) {
        // A version with no id has no definition, so the query is skipped.
        if (testVersionId == null) {
            return Optional.empty();
        }
        // Only the first matching row is read. If a version has several definitions, the others
        // are ignored.
        return Arrays.stream(activeObjects.find(CucumberDefinition.class,
                Query.select().where("TEST_VERSION_ID = ?", testVersionId).limit(1))).findFirst();
    }

    @Override
    public Optional<CucumberDefinition> update(CucumberDefinition definition, String value) {
        // Saves the entity in place, so the result is never empty.
        definition.setValue(value);
        definition.save();
        return Optional.of(definition);
    }

    @Override
    public void deleteByVersionId(int testVersionId) {
        activeObjects.deleteWithSQL(CucumberDefinition.class, "TEST_VERSION_ID = ?", testVersionId);
    }

    @Override
    public void deleteByTestId(long issueId) {
        activeObjects.deleteWithSQL(CucumberDefinition.class, "ENTITY_ID = ?", issueId);
    }

    @Override
    public void syncCucumber(int previousTestVersionId, int newTestVersionId) {
        // Every definition of the previous version is repointed, so the previous version ends up
        // with none.
        for (CucumberDefinition definition : activeObjects.find(CucumberDefinition.class,
                Query.select().where("TEST_VERSION_ID = ?", previousTestVersionId))) {
            definition.setTestVersion(activeObjects.get(TestVersion.class,
                    newTestVersionId));
            definition.save();
        }
    }
}
