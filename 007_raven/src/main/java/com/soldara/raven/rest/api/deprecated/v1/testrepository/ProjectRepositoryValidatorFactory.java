package com.soldara.raven.rest.api.deprecated.v1.testrepository;

import com.soldara.raven.RavenComponent;

import java.util.Optional;

/**
 * Creates the validators of the test repositories of projects.
 */
@RavenComponent
public interface ProjectRepositoryValidatorFactory {

    /**
     * The validator of the test repository of the project with the key; empty when there is no
     * such project.
     */
    Optional<RepositoryValidator> createValidator(String key);
}
