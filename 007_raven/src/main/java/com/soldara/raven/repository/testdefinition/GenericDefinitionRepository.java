package com.soldara.raven.repository.testdefinition;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.testversion.GenericDefinition;
import com.soldara.raven.model.testversion.TestVersion;

import java.util.List;
import java.util.Optional;

/**
 * The definition (path) of each generic test version.
 */
@RavenComponent
public interface GenericDefinitionRepository {

    /**
     * The hash is computed from the value here. Use createGenericDefinition to pass a hash in.
     */
    GenericDefinition create(long issueId, String value, Integer testVersionId);

    /**
     * Creates the definition with the given hash of its value.
     */
    GenericDefinition createGenericDefinition(long issueId, String value, String hash, Integer testVersionId);

    Optional<GenericDefinition> findByVersionId(Integer testVersionId);

    Optional<GenericDefinition> update(GenericDefinition definition, String value);

    void deleteByVersionId(int testVersionId);

    void deleteByTestId(long issueId);

    /**
     * The versions of the project's tests whose definition is the path.
     */
    List<TestVersion> findVersionsByPath(long projectId, String path);

    /**
     * Same selection as findVersionsByPath, reduced to the version ids.
     */
    List<Integer> findVersionIdsByPath(long projectId, String path);

    /**
     * Matches the value in every project, unlike the path lookups.
     */
    List<TestVersion> findVersionsByValue(String value);

    /**
     * Moves the definitions of the previous version to the new one.
     */
    void syncGeneric(Integer previousVersionId, Integer newVersionId);
}
