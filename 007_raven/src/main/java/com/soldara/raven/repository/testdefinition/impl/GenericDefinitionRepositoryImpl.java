package com.soldara.raven.repository.testdefinition.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.model.testversion.GenericDefinition;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.repository.testdefinition.GenericDefinitionRepository;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stores generic definitions with a SHA-1 hash of the value. Path lookups query the hash column
 * and then compare the full value.
 */
public class GenericDefinitionRepositoryImpl implements GenericDefinitionRepository {

    private final ActiveObjects activeObjects;
    private final IssueManager issueManager;

    public GenericDefinitionRepositoryImpl(ActiveObjects activeObjects, IssueManager issueManager) {
        this.activeObjects = activeObjects;
        this.issueManager = issueManager;
    }

    /**
     * A null value stays null, so a definition with no value is stored with no hash.
     */
    private static String hash(String value) {
        return value == null ? null : DigestUtils.sha1Hex(value);
    }

    @Override
    public GenericDefinition create(long issueId, String value, Integer testVersionId) {
        // The hash is always derived from the value, which keeps HASH_VALUE in step with VALUE.
        return createGenericDefinition(issueId, value, hash(value), testVersionId);
    }

    @Override
    public GenericDefinition createGenericDefinition(long issueId, String value, String hash, Integer testVersionId) {
        return activeObjects.create(GenericDefinition.class, new DBParam("ENTITY_ID", issueId),
                new DBParam("VALUE", value), new DBParam("HASH_VALUE", hash),
                new DBParam("TEST_VERSION_ID", testVersionId));
    }

    @Override
    public Optional<GenericDefinition> findByVersionId(Integer testVersionId) {
        if (testVersionId == null) {
            return Optional.empty();
        }
        return Arrays.stream(activeObjects.find(GenericDefinition.class,
                Query.select().where("TEST_VERSION_ID = ?", testVersionId).limit(1))).findFirst();
    }

    @Override
    public Optional<GenericDefinition> update(GenericDefinition definition, String value) {
        definition.setValue(value);
        // The hash has to change with the value, or findByValue would no longer find this
        // definition.
        definition.setHashValue(hash(value));
        definition.save();
        return Optional.of(definition);
    }

    @Override
    public void deleteByVersionId(int testVersionId) {
        activeObjects.deleteWithSQL(GenericDefinition.class, "TEST_VERSION_ID = ?", testVersionId);
    }

    @Override
    public void deleteByTestId(long issueId) {
        activeObjects.deleteWithSQL(GenericDefinition.class, "ENTITY_ID = ?", issueId);
    }

    /**
     * Rows are selected by hash and then compared on the full value, so two values sharing a hash
     * never give a false match.
     */
    private Stream<GenericDefinition> findByValue(String value) {
        return Arrays.stream(activeObjects.find(GenericDefinition.class,
                Query.select().where("HASH_VALUE = ?", hash(value))))
                .filter(definition -> Objects.equals(value, definition.getValue()));
    }

    private Stream<GenericDefinition> findByPath(long projectId, String path) {
        // Keeps only definitions whose issue id resolves to an issue of the given project. A null
        // issue id, an issue that is not found, or an issue in another project drops the
        // definition.
        return findByValue(path).filter(definition -> Optional.ofNullable(definition.getEntityId())
                .map(issueManager::getIssueObject)
                .map(Issue::getProjectId)
                .filter(id -> id == projectId)
                .isPresent());
    }

    @Override
    public List<TestVersion> findVersionsByPath(long projectId, String path) {
        // Definitions with no test version are left out.
        return findByPath(projectId, path).map(GenericDefinition::getTestVersion).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public List<Integer> findVersionIdsByPath(long projectId, String path) {
        return findVersionsByPath(projectId, path).stream().map(Entity::getID).collect(Collectors.toList());
    }

    @Override
    public void syncGeneric(Integer previousVersionId, Integer newVersionId) {
        // The new version is fetched once and set on every moved definition. Afterwards the
        // previous version has no generic definition.
        TestVersion newVersion = activeObjects.get(TestVersion.class, newVersionId);
        for (GenericDefinition definition : activeObjects.find(GenericDefinition.class,
                Query.select().where("TEST_VERSION_ID = ?", previousVersionId))) {
            definition.setTestVersion(newVersion);
            definition.save();
        }
    }

    @Override
    public List<TestVersion> findVersionsByValue(String value) {
        // No project filter is applied, unlike findVersionsByPath.
        return findByValue(value).map(GenericDefinition::getTestVersion).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
